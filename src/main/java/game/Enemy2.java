/*
 * An enemy actor whose behaviour depends on kind: start sets up per-kind state, update runs each
 * tick against the player plane, and onCollide reacts to Enemy4 objects. Enemy4 hits lower hits
 * (or set phase for kind 5) and set engaged; update then reads these fields to shake, regenerate,
 * end the level state or break apart. When kinds 7 and 9 run out of hits they spawn kind-16
 * objects, clear nearby solid tiles, stop and record themselves in world.stage.spawned. Kind 22
 * writes door fields on the player while overlapping it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends MovingSprite {

    /**
     * Only kind 5 acts on it in update: phase 1, set from onCollide, shows frame 1, zeroes player
     * health and sets gameState 20.
     */
    int phase; // Used by enemy kinds 4, 5

    // Spawner position
    int targetX;
    /**
     * Kind 22 stores tile coordinates from data, later shifted by 4 into pixels; kinds 7 and 9
     * store the fixed-point start position that shaking snaps back to.
     */
    int targetY;

    /**
     * Starts at 4 for kind 5, 3 for kind 7 and 9 for kind 9; onCollide lowers it.
     */
    int hits; // Remaining hits before death
    /**
     * Counts shaking ticks in update; each hit in onCollide restarts it at 0.
     */
    int blinkTimer; // Blink timer between hits
    int direction; // Flip flags of current frame
    /**
     * Kind 9 only: counts ticks while not engaged, driving regeneration.
     */
    int stepTimer; // Hit regeneration timer

    /**
     * Kinds 4 and 12 never clear it once set; kinds 7 and 9 clear it after their shake ends.
     */
    boolean engaged; // Set on player contact or when hit

    GameCore world;

    public Enemy2(int kind, SpriteDef def, GameCore world) {
        super(kind, def);
        this.world = world;
    }

    public final boolean start(int frameIdx, int posXCoord, int posYCoord,
            byte[] data, boolean collected) {
        // A collected record is refused before super.start, so the sprite stays uninitialised.
        if (collected) {
            return false;
        }
        super.start(frameIdx, posXCoord, posYCoord, data, collected);
        blinkTimer = 0;
        engaged = false;
        switch (kind) {
        case 22:
            // Data bytes 0 and 1 are copied to player.doorX/doorY after a shift by 4.
            targetX = data[0];
            targetY = data[1];
            break;
        // No break: kind 5 falls into kind 4 so phase is reset as well.
        case 5:
            hits = 4;
        case 4:
            phase = 0;
            break;
        case 9:
        case 7:
            // The targets keep the fixed-point start position that update returns to while shaking
            // and after breaking.
            hits = (kind == 7) ? 3 : 9;
            targetX = posX;
            targetY = posY;
            break;
        case 19:
            // Kind 19 takes its frame from data[0] and ignores the frameIdx argument.
            frameIdx = data[0];
            setFrame(frameIdx);
            break;
        }
        return true;
    }

    public final void update() {
        Plane player = world.plane;
        // Keeping only the flip bits lets later setFrame(direction | n) calls preserve mirroring.
        direction = frameFlags & 0xff000000;

        switch (kind) {
        case 22: {
            if (overlaps(player)) {
                player.atDoor = true;
                player.door = this;
                player.doorX = targetX << 4;
                player.doorY = targetY << 4;
                return;
            } else if (player.door == this) {
                player.atDoor = false;
                player.door = null;
                return;
            }
            return;
        }
        case 19:
            return;

        case 4: {
            if (overlaps(player)) {
                engaged = true;
            }

            // Once engaged, gameState 19 follows on any tick where player flag bit 0 is set, even
            // after contact ends.
            if (engaged && (player.flags & 1) != 0) {
                world.gameState = 19;
                return;
            }
            return;
        }

        case 12: {
            // Kind 12 does nothing, and render draws nothing, until world.bossReady is set.
            if (!world.bossReady) {
                return;
            }
            if (overlaps(player)) {
                engaged = true;
            }

            if (engaged && (player.flags & 1) != 0) {
                this.stop();
                world.gameState = 19;
                return;
            }
            return;
        }

        case 5: {
            if (phase == 1) {
                setFrame(direction | 1);
                player.health = 0;
                world.gameState = 20;
                return;
            }
            if (engaged) {
                if ((player.flags & 1) != 0) {
                    // 490000 in 10-bit fixed point is pixel row 478 (490000 >> 10).
                    if (player.posY > 490000) {
                        world.gameState = 19;
                        return;
                    }
                }
                return;
            }
            if (world.spawnOpen && world.spawnDelay <= 0
                    && world.lockTimer <= 0) {
                engaged = true;
                return;
            }
            int f = frameFlags & 0x00ffffff;
            int dir = frameFlags & 0xff000000;
            // Frame 1 is the hit frame set by onCollide; once it has run its length the sprite
            // returns to frame 0 with the same flip.
            if (f == 1) {
                if (isFinished()) {
                    setFrame(dir | 0);
                }
            }
            return;
        }

        case 9:
            // Frame follows the remaining hits
            if (hits < 4) {
                setFrame(2);
            } else if (hits < 7) {
                setFrame(1);
            } else {
                setFrame(0);
            }
            // falls through
        case 7: {
            if (hits > 0) {
                if (engaged) {
                    stepTimer = 0;
                    // While engaged posX alternates between targetX and targetX plus 2 pixels;
                    // blinkTimer++ > 5 first holds when it was 6, so the shake lasts seven ticks.
                    if (posX == targetX) {
                        posX += 2 << 10;
                    } else {
                        posX = targetX;
                    }
                    if (blinkTimer++ > 5) {
                        engaged = false;
                        blinkTimer = 0;
                        posX = targetX;
                    }
                } else if (kind == 9) {
                    // The check first holds on the 42nd idle tick; hits 1 to 3 become 6 and 4 to 6
                    // become 9, healing one frame band at a time.
                    if (stepTimer++ > 40) {
                        if (hits < 4 && hits > 0) {
                            hits = 6;
                        } else if (hits < 7) {
                            hits = 9;
                        }
                        stepTimer = 0;
                    }
                }
                return;
            } else {
                boolean shouldSpawn = false;
                if (kind == 9) {
                    int pixelX = posX >> 10;
                    // On level 7 past pixel column 1720 breaking waits for player flag bit 0 and
                    // also sets pendingState 11 and gameState 19; elsewhere it happens at once.
                    if (world.levelId == 7 && pixelX > 1720) {
                        if ((world.plane.flags & 1) != 0) {
                            shouldSpawn = true;
                            world.pendingState = 11;
                            world.gameState = 19;
                        }
                    } else {
                        shouldSpawn = true;
                    }
                } else {
                    shouldSpawn = true;
                }
                if (!shouldSpawn) {
                    return;
                }

                if (kind == 9) {
                    // Offsets are pixels shifted into fixed point; kind 9 spawns three objects
                    // spread above it, kind 7 one.
                    world.spawn(16, 0, 0, posX, posY - (5 << 10), 2);
                    world.spawn(16, 0, 0, posX - (10 << 10),
                            posY - (20 << 10), 2);
                    world.spawn(16, 0, 0, posX + (5 << 10),
                            posY - (10 << 10), 2);
                } else {
                    world.spawn(16, 0, 1, posX, posY - (5 << 10), 2);
                }

                posX = targetX;
                posY = targetY;

                // Shifting by 14 is 10 bits to pixels plus 4 for 16-pixel tiles; the loop walks
                // left while tiles are solid (1), so tileX + 1 is the leftmost solid column,
                // cleared upward 2 or 3 rows.
                int tileX = (posX) >> 14;
                int tileY = (posY - (5 << 10)) >> 14;
                while (world.tileMap.tileAt(--tileX, tileY, true) == 1) {
                }
                int hideHeight = (kind == 7) ? 2 : 3;
                for (int i = 0; i < hideHeight; i++) {
                    world.tileMap.clearTile(tileX + 1, tileY - i);
                }
                this.stop();
                world.spawnOpen = false;
                world.stage.spawned[recordIndex] = true;
                GameCore.playSound(5, 1, 220);
                return;
            }
        }

        }
    }

    public final void render(Graphics g, int posXCoord, int posYCoord) {
        if (kind == 12 && !world.bossReady) {
            return;
        }
        super.render(g, posXCoord, posYCoord);
    }

    /**
     * Kind 21 counts only while its frame index is 0; it is then pushed 8 pixels along its travel,
     * halted and set to frame 1, so one object scores one hit. Kinds 15 and 20 remove 3 hits:
     * three of them break a full-health kind 9.
     */
    public final void onCollide(Enemy4 other) {
        switch (kind) {
        case 7:
        case 9: {
            switch (other.kind) {
            case 21:
                if ((other.frameFlags & 0x00ffffff) == 0) {
                    engaged = true;
                    blinkTimer = 0;
                    hits -= 1;
                    if (other.speedX > 0) {
                        other.posX += 8 << 10;
                    } else if (other.speedX < 0) {
                        other.posX -= 8 << 10;
                    }
                    other.speedX = 0;
                    other.setFrame(1);
                }
                return;
            case 10:
                engaged = true;
                blinkTimer = 0;
                hits -= 1;
                return;
            case 15:
            case 20:
                engaged = true;
                blinkTimer = 0;
                world.spawn(16, 0, 0, other.posX, other.posY, 2);
                other.stop();
                hits -= 3;
                GameCore.playSound(5, 1, 220);
                return;
            default:
                break;
            }
            break;
        }
        case 5: {
            switch (other.kind) {
            case 15:
            case 20:
                // For kind 5 a kind 15 or 20 object ends it at once; kind 21 removes one of its 4
                // hits, so the fourth sets phase 1, and earlier ones show hit frame 1.
                world.spawn(16, 0, 0, other.posX, other.posY + (8 << 10),
                        2);
                other.stop();
                phase = 1;
                GameCore.playSound(5, 1, 220);
                return;
            case 21:
                int sf = other.frameFlags & 0x00ffffff;
                if (sf == 0) {
                    other.stop();
                    hits -= 1;
                    if (hits <= 0) {
                        phase = 1;
                        GameCore.playSound(4, 1, 200);
                        return;
                    }
                    setFrame(direction | 1);
                }
                return;
            default:
                break;
            }
            break;
        }
        }
    }
}
