/*
 * Runs a player sprite's movement, tile collision, climbing, jumping and shooting on a tile map.
 * update reads the frame, lets decideAction advance the animation state machine, then has
 * handleCommands turn world.keyState into actions; step integrates speeds into deltaX and deltaY,
 * corrects them with the floor, wall and ladder checks, adds them to the position and steers the
 * world's scroll. Positions and speeds use 1024 units per pixel and tiles are 16 pixels, so >> 10
 * gives pixels and >> 14 a tile index. flags bit 1 marks standing and bit 8192 climbing, while
 * frame values carry the state in the low 24 bits and facing in the top byte. Game mode 4 swaps
 * walking for a ride along the scroll, handled by handleScrollingInput.
 */
package game;

/**
 * Movement for one step is held in deltaX and deltaY until step adds them to posX and posY. The
 * collision helpers therefore correct those deltas, and sometimes speeds, rather than the position
 * itself, and they must run between the speed update and that add.
 */
public final class Plane extends MovingSprite {

    /**
     * Lands the sprite on solid tiles (value 1) using two foot samples 5 px left and right of the
     * next x, on the row that holds the next y. With both samples solid, vertical speed stops and
     * deltaY ends the step exactly on that row's top edge. With one sample solid, facing, overlap,
     * animState and the standing bit decide between landing with x snapped beside the edge and
     * being pushed off it. Returns true only on landing; otherwise it sets gravity and returns
     * false, and step then calls setGrounded or fallOff.
     */
    public final boolean collideFloor(TileMap tm) {

        int tileY = 0;
        int overlap = 0;
        int collisionScore = 0;
        // A rising sprite never lands, and the method returns before gravity is touched.
        if (this.deltaY < 0) {
            return false;
        }

        // The row holding the next y, at 16384 units (16 px of 1024) per tile. Example: posY +
        // deltaY = 170000 gives row 10, whose top is 163840.
        tileY = (this.posY + this.deltaY) >> 14;
        int leftTile = (((this.posX + this.deltaX) >> 10) - 5) >> 4;
        int rightTile = (((this.posX + this.deltaX) >> 10) + 5) >> 4;
        // Bit 1 records the left sample on solid ground and bit 2 the right one, so collisionScore
        // is 0 to 3.
        if (tm.tileAt(leftTile, tileY, true) == 1) {
            collisionScore |= 1;
        }
        if (tm.tileAt(rightTile, tileY, true) == 1) {
            collisionScore |= 2;
        }

        if ((collisionScore & 3) == 3) {
            this.speedY = 0;
            // Dropping posY's sub-pixel part does not move where the step ends, because deltaY is
            // recomputed from it: posY + deltaY is tileY << 14 either way.
            this.posY &= -1024;
            this.deltaY = (tileY << 14) - this.posY;
            return true;
        }

        // A left-facing sprite with exactly one solid sample: which sample is solid decides
        // between landing and being shoved sideways off the tile.
        if (this.facing != 0 && collisionScore != 0) {
            if (collisionScore == 1) {
                // The overlap in pixels between the left sample and the solid tile, 1..16. A foot
                // on the tile by more than 6 px, or by at least 4 px in states 3 and 4, lands.
                // Otherwise deltaX moves the sample past the tile's right edge: leftTile 10 gives
                // x = 185 px, sample at 180.
                overlap = (leftTile << 4) + 16 - (((this.posX + this.deltaX) >> 10) - 5);
                // Horizontal motion stops whether or not the sprite lands.
                this.speedX = 0;
                if (overlap > 6 || overlap >= 4 && (this.animState == 4 || this.animState == 3)) {
                    this.speedY = 0;
                    // Lands with x 7 px into the left tile, so the right sample (x + 5, at 12 px
                    // into it) is inside that tile too.
                    this.deltaX = ((leftTile << 4) + 7 << 10) - this.posX;
                    this.deltaY = (tileY << 14) - this.posY;
                    return true;
                }
                this.deltaX = ((leftTile << 4) + 25 << 10) - this.posX;
            } else if ((this.flags & 1) == 0) {
                // The distance from the left sample to the solid tile's left edge. Under 7 px
                // lands with x at rightTile*16+7; otherwise x is pushed to 9 px short of the tile.
                overlap = (rightTile << 4) - (((this.posX + this.deltaX) >> 10) - 5);
                // Both outcomes of this branch stop horizontal motion.
                this.speedX = 0;
                if (overlap < 7) {
                    this.speedY = 0;
                    // Lands with x 7 px into rightTile: rightTile 10 gives 167 px, putting both
                    // samples, at 162 and 172 px, on tile 10.
                    this.deltaX = ((rightTile << 4) + 7 << 10) - this.posX;
                    this.deltaY = (tileY << 14) - this.posY;
                    return true;
                }
                // Pushes x back so the right sample sits 4 px short of the tile: rightTile 10
                // gives x = 151 px, with samples at 146 and 156 px.
                this.deltaX = ((rightTile << 4) - 9 << 10) - this.posX;
            } else {
                // Already standing with only the right sample solid: no sideways correction, and
                // this step's vertical move is set to 2 px (2048 units).
                this.deltaY = 2048;
            }
        } else if (this.facing == 0 && collisionScore != 0) {
            // Mirror for a right-facing sprite, where the right sample alone on solid ground is
            // the edge it leads with.
            if (collisionScore == 2) {
                // Pixels by which the right sample reaches into rightTile, 0 to 15: a sample at
                // 165 px over rightTile 10 gives 5.
                overlap = (((this.posX + this.deltaX) >> 10) + 5) - (rightTile << 4);
                this.speedX = 0;
                // Same landing rule as the left-facing case: more than 6 px on the tile, or at
                // least 4 px in states 3 and 4.
                if (overlap > 6 || overlap >= 4 && (this.animState == 4 || this.animState == 3)) {
                    this.speedY = 0;
                    // Lands with x at rightTile*16 + 7 px, so both samples fall inside rightTile.
                    this.deltaX = ((rightTile << 4) + 7 << 10) - this.posX;
                    this.deltaY = (tileY << 14) - this.posY;
                    return true;
                }
                // Otherwise shoves x back to rightTile*16 - 9 px, leaving the right sample 4 px
                // left of the tile.
                this.deltaX = ((rightTile << 4) - 9 << 10) - this.posX;
            } else if ((this.flags & 1) == 0) {
                // With only the left sample solid the two samples lie in different tiles, so the
                // right sample's reach past the boundary into rightTile is 0 to 9 px.
                overlap = (((this.posX + this.deltaX) >> 10) + 5) - (rightTile << 4);
                this.speedX = 0;
                // Under 7 px lands with x at leftTile*16 + 9 px, placing both samples inside
                // leftTile at 4 and 14 px.
                if (overlap < 7) {
                    this.speedY = 0;
                    this.deltaX = ((leftTile << 4) + 9 << 10) - this.posX;
                    this.deltaY = (tileY << 14) - this.posY;
                    return true;
                }
                // Otherwise x moves to leftTile*16 + 25 px, putting the left sample 4 px past the
                // tile's right edge.
                this.deltaX = ((leftTile << 4) + 25 << 10) - this.posX;
            } else {
                // Standing while facing right with only the left sample solid gets the same fixed
                // 2 px move as the left-facing case.
                this.deltaY = 2048;
            }
        }

        // No landing: gravity of 4 px per step per step (4096 units) applies from the next speed
        // update in step.
        this.accelY = 4096;
        return false;
    }

    /**
     * Returns true when any of three rows in the column of the next x is solid: the row holding
     * the point 10 px above posY and the two rows below it. A rising sprite is never blocked.
     * decideAction uses it to refuse a ledge move (groundKind 2) when the sprite's own column is
     * filled at body height.
     */
    public final boolean isBlockedAhead(TileMap tm) {

        int tileX = 0;
        if (this.deltaY < 0) {
            return false;
        }

        // check three tiles of the column at the next x position
        tileX = (this.posX + this.deltaX) >> 14;
        // 10240 units is 10 px.
        int topRow = (this.posY - 10240) >> 14;

        for (int i = 0; i < 3; i++) {
            if (tm.tileAt(tileX, topRow + i, true) == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes one tile 2 px ahead of posX on the facing side, 34 px above posY, and returns true
     * when it is solid. Example: posY at 200 px gives row (200 - 34) >> 4 = 10. Callers keep a
     * sprite in state 5 and ignore its walk and jump keys while this returns true.
     */
    public final boolean hitsWallAhead(TileMap tm) {

        int tileX = 0;
        if (this.facingLeft) {
            tileX = (this.posX - 2048) >> 14;
        } else {
            tileX = (this.posX + 2048) >> 14;
        }
        int tileY = ((this.posY >> 10) - 34) >> 4;
        if (tm.tileAt(tileX, tileY, true) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks for a ladder tile (value 2) in the columns covering posX ± 3 px. With above set it
     * probes 30 px above posY.
     * While climbing it probes the next y, otherwise 20 px below the next y. On a hit, posX is
     * centred on that column: n = 10 gives (10*16+8) px = 172032. Horizontal motion stops and it
     * returns true.
     */
    public final boolean alignToLadder(TileMap tm, boolean above) {

        int n = 0;
        int tileY = 0;
        if (above) {
            // Probe 30 px (30720 units) above posY, the height used for reaching up to a climbable
            // tile.
            tileY = (this.posY - 30720) >> 14;
        } else if ((this.flags & 8192) != 0) {
            // While climbing the probe follows the next y directly; otherwise it looks 20 px
            // lower.
            tileY = (this.posY + this.deltaY) >> 14;
        } else {
            tileY = (this.posY + this.deltaY + 20480) >> 14;
        }
        // Columns covering posX - 3 px to posX + 3 px: one column normally, two when posX is
        // within 3 px of a tile edge. The scan runs left to right, so the left column wins when
        // both are climbable.
        int leftTile = (this.posX >> 10) - 3 >> 4;
        int rightTile = (this.posX >> 10) + 3 >> 4;
        for (n = leftTile; n <= rightTile; n++) {
            if (tm.tileAt(n, tileY, true) == 2) {
                this.posX = (n << 4) + 8 << 10;
                this.deltaX = 0;
                this.speedX = 0;
                return true;
            }
        }

        // while climbing, snap vertically to the tile row
        if ((this.flags & 8192) != 0) {
            if (above) {
                // With above set it moves to the row below the probed one and stands 10 px into it.
                tileY++;
                this.posY = (tileY << 14) + 10240;
            } else {
                // Without above, the sprite stops on the top edge of the probed row.
                this.posY = tileY << 14;
            }
            // Vertical speed is zeroed in both cases, so the climber stays at the snapped row
            // until a key sets speedY again.
            this.speedY = 0;
        }
        return false;
    }

    /**
     * world must refer to the running GameCore before step, update or any handler runs, since they
     * read its tile map, keys, mode and state through it.
     */
    public Plane(int id, SpriteDef fd, GameCore main) {
        super(id, fd);
        world = main;
    }

    /**
     * Fresh spawn: 10 health, gravity of 4 px per step per step, flags reduced to the standing bit
     * alone, and no door or target. Always returns true.
     */
    public final boolean start(int frame, int x, int y, byte[] params, boolean collected) {
        super.start(frame, x, y, params, collected);
        this.health = 10;
        this.timer = 0;
        this.door = null;
        this.target = null;
        this.accelY = 0x1000;
        this.flags = 1;
        return true;
    }

    /**
     * In mode 4 only the standing bit is cleared and the other flag bits stay; elsewhere flags
     * become just the standing bit. Pose 18 is the first of the climbing cycle 18, 24, 25, 26.
     */
    public final void reset() {
        if (world.gameMode == 4) {
            this.flags &= -2;
        } else {
            this.flags = 1;
        }
        this.health = 10;
        this.subState = 0;
        this.grounded = true;
        this.atDoor = false;
        this.pose = 18;
        this.door = null;
        this.counter = 0;
        this.timer = 0;
        // Gravity and vertical speed start at zero; collideFloor sets gravity again on the first
        // step without a landing.
        this.accelY = 0;
        this.speedY = 0;
    }

    /**
     * Advances one frame of motion. Speeds feed this step's deltas before acceleration is applied,
     * so a new acceleration shows up in movement one step later. Only game states 10, 14 and 19
     * move the sprite, and only state 10 checks tiles and steers the scroll.
     */
    public final void step() {

        // The frame value packs the state in the low 24 bits and the facing in the top byte, where
        // 0x80000000 means facing left.
        this.animState = this.frameFlags & 0xffffff;
        this.facing = this.frameFlags & 0xff000000;


        // cooldown counts down every step; takeDamage accepts a hit only once it is at or below
        // zero.
        this.cooldown--;
        animate();
        this.deltaX = this.speedX;
        this.deltaY = this.speedY;
        this.speedX += this.accelX;
        // maxSpeedX limits the side the acceleration pushes toward: a ceiling when accelX is
        // positive, a floor when it is negative. With accelX zero, speedX is left as it is.
        if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
            this.speedX = this.maxSpeedX;
        }
        if (this.accelX < 0 && this.speedX < this.maxSpeedX) {
            this.speedX = this.maxSpeedX;
        }
        // Same clamp for vertical speed. A fall started by fallOff at 10 px per step reaches 14 px
        // after one update and is clamped back to 12 px (12288).
        this.speedY += this.accelY;
        if (this.accelY > 0 && this.speedY > this.maxSpeedY) {
            this.speedY = this.maxSpeedY;
        }
        if (this.accelY < 0 && this.speedY < this.maxSpeedY) {
            this.speedY = this.maxSpeedY;
        }
        switch(world.gameState) {
            case 10: {
                int viewWidth = GameCore.viewWidth;
                // Mode 4 skips tile collisions and vertical motion. introCounter is compared
                // before its decrement in the first test and after it in the next: an old value
                // above 25 holds still, a new value from 13 up moves right at 10 px per step, and
                // from 12 down the scroll runs at 8 px per step.
                if (world.gameMode == 4) {
                    if (world.introCounter-- > 25) {
                        this.speedX = 0;
                    } else if (world.introCounter > 12) {
                        this.speedX = 10240;
                    } else if (world.introCounter <= 12) {
                        world.scrollSpeedX = 8192;
                    }
                    // When the leader is enabled and overlaps target, speedX is cut to the scroll
                    // speed if it would carry target toward the leader: target left of it and
                    // faster than the scroll, or right of it and slower. target is read only when
                    // the leader is enabled, and must be set by then because start clears it.
                    if (world.leader.enabled && this.target.overlaps(world.leader) && (this.target.posX < world.leader.posX && this.speedX > world.scrollSpeedX || this.target.posX > world.leader.posX && this.speedX < world.scrollSpeedX)) {
                        this.speedX = world.scrollSpeedX;
                        this.deltaX = world.scrollSpeedX;
                    }
                    this.posX += this.deltaX;
                    // While scrolling, x stays between 20 px from the camera's left edge and 20 px
                    // from the view's right edge; viewWidth is in the same 1024-per-pixel units as
                    // posX.
                    if (world.scrollSpeedX > 0) {
                        if (this.posX < world.cameraX + 20480) {
                            this.posX = world.cameraX + 20480;
                            break;
                        }
                        if (this.posX - world.cameraX > viewWidth - 20480) {
                            this.posX = world.cameraX + viewWidth - 20480;
                            break;
                        }
                    }
                    break;
                }
                // Tile checks run only when not climbing; climbing movement is bounded by
                // alignToLadder calls from handleCommands instead.
                if ((this.flags & 8192) == 0) {
                    if (collideCeiling(world.tileMap)) {

                        // After collideCeiling reports a hit, no floor starts a fall at 5 px per
                        // step through fallOff, while a floor switches to frame 5.
                        if (!collideFloor(world.tileMap))
                        {
                            this.speedY = 5120;
                            fallOff();
                        } else
                        {
                            setFrame(5 | this.facing);
                        }
                    } else {

                        boolean hitSide = false;

                        // Only the wall on the facing side is checked, with recess 0, and the
                        // helper snaps deltaX itself. A standing sprite that hits it in a state
                        // other than 19, 0 or 5 drops to frame 0 with its facing.
                        if (this.facing != 0) {
                            hitSide = hitsLeftWall(world.tileMap, 0);
                            if (hitSide && (this.flags & 1) != 0 && this.animState != 19 && this.animState != 0 && this.animState != 5) {
                                setFrame(0 | this.facing);
                            }
                        } else {
                            hitSide = hitsRightWall(world.tileMap, 0);
                            if (hitSide && (this.flags & 1) != 0 && this.animState != 19 && this.animState != 0 && this.animState != 5) {
                                setFrame(0x00000000 | this.facing);
                            }
                        }


                        // Landing calls setGrounded, which acts only on the first landing after
                        // the standing bit was cleared; no landing calls fallOff.
                        if (collideFloor(world.tileMap)) {
                            setGrounded();
                        } else
                        {
                            fallOff();
                        }
                    }
                    // In states 3, 4 and 17, while airborne and not drifting in subState 5, a
                    // climbable tile 30 px above catches the sprite: alignToLadder centres x, then
                    // climbing starts with all motion stopped and pose 18.
                    if ((this.animState == 3 || this.animState == 4 || this.animState == 17) && (this.flags & 1) == 0 && this.subState != 5) {
                        if (alignToLadder(world.tileMap, true)) {
                            this.animState = 18;
                            this.flags |= 8192;
                            this.timer = 0;
                            this.speedX = 0;
                            this.speedY = 0;
                            setFrame(18 | this.facing);
                        }
                    }
                }
                // The deltas, as corrected by the checks above, are applied here.
                this.posX += this.deltaX;
                this.posY += this.deltaY;
                // Standing idle or walking rounds x to the 8 px grid when it sits between 2 and 6
                // px off it, exclusive; within 2 px it is left alone. Example: 21 px has remainder
                // 5 px and moves up to 24 px, while 20 px has remainder exactly 4 px and moves
                // down to 16 px. A negative posX gives a negative remainder and is never rounded.
                if ((this.flags & 1) != 0 && (this.animState == 2 || this.animState == 0)) {
                    int rem = this.posX % 8192;
                    if (rem > 2048 && rem < 6144) {
                        if (rem > 4096) {
                            this.posX += 8192 - rem;
                        } else
                        {
                            this.posX -= rem;
                        }

                    }
                }

                // Scroll steering runs when the camera is unlocked, and always in modes 7 and 2.
                // Facing right beyond one fifth of the screen width, the scroll leads the sprite's
                // speed by 14 px per step; facing left it does the same unless the sprite is
                // within one fifth of the screen width of the map's right end, where scrolling
                // stops.
                if (!world.cameraLocked || world.gameMode == 7 || world.gameMode == 2) {
                    if (this.facing == 0) {
                        if (this.posX > (GameCore.screenWidth / 5) << 10) {
                            world.scrollSpeedX = this.speedX + 14336;
                        } else {
                            world.scrollSpeedX = 0;
                        }
                    } else if (this.posX < world.tileMap.getWidth() - (GameCore.screenWidth / 5) << 10) {
                        world.scrollSpeedX = this.speedX - 14336;
                    } else {
                        world.scrollSpeedX = 0;
                    }
                    // The vertical scroll is set to -4 px per step whenever steering runs.
                    world.scrollSpeedY = -4096;
                    break;
                }
                // With the camera locked outside modes 7 and 2, x is held 10 px inside each view
                // edge and horizontal speed stops at the edge.
                if (this.posX < world.cameraX + 10240) {
                    this.posX = world.cameraX + 10240;
                    this.speedX = 0;

                    break;
                }
                if (this.posX > world.cameraX + viewWidth - 10240) {
                    this.posX = world.cameraX + viewWidth - 10240;
                    this.speedX = 0;

                }
            } break;

            // States 14 and 19 apply the deltas with no collision or scroll handling.
            case 14:
            case 19: {
                this.posX += this.deltaX;
                this.posY += this.deltaY;
            }
        }
    }

    /**
     * One input update: decideAction advances the state machine from the last known state,
     * animState is re-read so handleCommands sees any frame decideAction set, and health at or
     * below zero then forces the hit frame 23 unless the sprite is already in 23, 15 or 16.
     */
    public final void update() {
        // facingLeft is taken from the frame's top byte at the start of each update.
        this.facingLeft = (this.frameFlags & 0xff000000) != 0;
        decideAction();
        this.animState = this.frameFlags & 0xffffff;
        handleCommands();
        if (this.health <= 0 && this.animState != 23 && this.animState != 15 && this.animState != 16) {
            setFrame(23 | this.facing);
        }
    }

    /**
     * Switches on the state read by the last step or update and moves to the next frame when an
     * animation finishes or a counter runs out. States that time themselves share counter, which
     * counts updates and is reset by the code entering or leaving them.
     */
    public final void decideAction() {
        switch (this.animState) {

            // The hit state resolves only when standing or in mode 4: no health left goes to 15
            // with sound 4, otherwise back to frame 0. An airborne hit keeps 23 until landing, and
            // setGrounded leaves 23 in place.
            case 23: {
                if (world.gameMode == 4 || (this.flags & 1) != 0) {
                    if (this.health <= 0) {
                        setFrame(15 | this.facing);
                        GameCore.playSound(4, 1, 200);
                    } else {
                        setFrame(0 | this.facing);
                    }
                }
            } break;

            case 1:
            case 28: {
                if (isFinished()) {
                    // Refills ammoCount for the current weapon when the animation ends. Frame
                    // 28 is the state-5 variant of frame 1, so it returns to 5.
                    reload();
                    // The state before the frame change picks the return: 1 goes to 0 and 28 goes
                    // to 5.
                    if (this.animState == 1) {
                        setFrame(0x00000000 | this.facing);
                    } else
                    {
                        setFrame(5 | this.facing);
                    }
                }
            } break;


            // State 3 with subState 0 checks the column ahead. A kind 2 obstacle while grounded is
            // set places the sprite 10 px back from landX and 36 px below landY, then continues in
            // subState 3 with frame 22.
            case 3: {
                switch(this.subState) {
                    case 0: {
                        scanGround(world.tileMap);
                        if (this.groundKind == 2 && this.grounded) {
                            this.posX = this.facingLeft ? this.landX + 10240 : this.landX - 10240;
                            this.posY = this.landY + 36864;
                            this.subState = 3;
                            setFrame(22 | this.facing);
                            break;
                        }
                        // Once speedY is above -3120, under about 3 px per step upward, frame 4
                        // replaces 3.
                        if (this.speedY > -3120) {
                            setFrame(4 | this.facing);
                        }
                    } break;

                    // subState 1 ends as soon as the standing bit is back: gravity off, horizontal
                    // motion stopped, frame 0.
                    case 1: {
                        if ((this.flags & 1) != 0) {
                            this.accelY = 0;
                            this.speedX = 0;
                            setFrame(0 | this.facing);
                        }
                    } break;

                    case 3: {
                        scanGround(world.tileMap);
                        if (this.groundKind == 2 && this.grounded) {
                            this.posX = this.facingLeft ? this.landX + 10240 : this.landX - 10240;
                            this.posY = this.landY + 36864;
                            setFrame(22 | this.facing);
                        }
                    } break;

                    // subState 4 switches to frame 17 once falling faster than 3120 units per
                    // step.
                    case 4: {
                        if (this.speedY > 3120) {
                            setFrame(17 | this.facing);
                        }
                    }
                }
            } break;

            // State 4: subState 0 goes to frame 17 once the fall passes 3120 units per step.
            // subStates 2 and 3, set from scanGround's kinds 2 and 3, wait until the sprite is
            // above landY, then carry it forward at 4 or 8 px per step and switch to 17.
            case 4: {
                switch(this.subState) {
                    case 0: {
                        if (this.speedY > 3120) {
                            setFrame(17 | this.facing);
                        }
                    } break;

                    case 2:
                    case 3: {
                        if (this.posY < this.landY) {
                            if (this.subState == 3) {
                                this.speedX = this.facingLeft ? -8192 : 8192;
                            } else
                            {
                                this.speedX = this.facingLeft ? -4096 : 4096;
                            }
                            setFrame(17 | this.facing);
                        }
                    }
                }
            } break;

            // Frames 6, 8 and 29 return to frame 0 when their animation ends; 7 passes through 8
            // first.
            case 6:
            case 8:
            case 29: {
                if (isFinished()) {
                    setFrame(0x00000000 | this.facing);
                }
            } break;

            case 7: {
                if (isFinished()) {
                    setFrame(8 | this.facing);
                }
            } break;


            // Frames 9, 11 and 30 are entered from state 5 and return to 5 when done; 10 passes
            // through 11 first.
            case 9:
            case 11:
            case 30: {
                if (isFinished()) {
                    setFrame(5 | this.facing);
                }
            } break;

            case 10: {
                if (isFinished()) {
                    setFrame(11 | this.facing);
                }
            } break;

            // Frame 13, entered from a door, sets gameState 20, and handleCommands acts only in
            // gameState 10.
            case 13: {
                world.gameState = 20;
            } break;

            // Starting from counter 0 as takeDamage leaves it, 15 lasts four updates (counter 0 to
            // 3) and hands over to 16 with counter 4; 16 then takes two more updates (4, then 5)
            // before setting gameState 20 with counter back at 0.
            case 15: {
                if (this.counter++ > 2) {
                    setFrame(16 | this.facing);
                }
            } break;

            case 16: {

                if ((this.counter++ > 4)) {
                    this.counter = 0;
                    world.gameState = 20;
                }
            } break;


            // State 17: subState 0 turns into 6 when a kind 2 obstacle is ahead, the sprite's own
            // column is free and grounded is set; otherwise it falls through to the landing check
            // shared with 2, 3 and 4.
            case 17: {
                switch (this.subState) {
                    case 0: {
                        scanGround(world.tileMap);
                        if (this.groundKind == 2 && !isBlockedAhead(world.tileMap) && this.grounded) {
                            this.subState = 6;

                            break;
                        }
                    }
                    // fall through

                    case 2:
                    // Landing in these subStates stops horizontal drift and shows frame 0.
                    case 3:
                    case 4: {
                        if ((this.flags & 1) != 0) {
                            this.speedX = 0;
                            setFrame(0 | this.facing);
                        }
                    } break;
                    // The sideways drift set up by fallOff or by leaving a climb lasts two
                    // updates: counter 0 passes, counter 1 stops it and returns to subState 0.
                    case 5: {

                        if (this.counter++ > 0) {
                            this.counter = 0;
                            this.speedX = 0;
                            this.subState = 0;
                        }
                    } break;

                    // Places the sprite beside the obstacle found in subState 0, gives it 4 px per
                    // step of upward speed and continues in subState 3 with frame 22.
                    case 6: {

                        this.posX = this.facingLeft ? this.landX + 10240 : this.landX - 10240;
                        this.posY = this.landY + 36864;
                        this.speedY = -4096;
                        this.subState = 3;
                        setFrame(22 | this.facing);
                    } break;
                }
            } break;


            case 18:
            case 24:
            case 25:
            case 26: {
                // climbPressed is set by an up or down input while climbing. Each input advances the
                // pose 18 → 24 → 25 → 26 → 18.
                if (this.climbPressed) {
                    switch(this.pose) {
                        case 18: {
                            this.pose = 24;

                        } break;
                        case 24: {
                            this.pose = 25;

                        } break;

                        case 25: {
                            this.pose = 26;

                        } break;

                        case 26: {
                            this.pose = 18;
                        } break;
                    }


                    // The press is consumed, so each input advances the pose once.
                    this.climbPressed = false;
                    if ((this.frameFlags & 0xffffff) != 23) {
                        setFrame(this.pose | this.facing);
                    }
                }
            } break;


            // State 19 lasts seven updates (counter 0 to 6), then stops horizontal motion and ends
            // in state 5 when the tile 34 px up ahead is solid, else in frame 0. lastMode and
            // attempts reset, so a down press right afterwards cannot start another 19.
            case 19: {
                if (this.counter++ > 5) {
                    if (hitsWallAhead(world.tileMap)) {
                        setFrame(5 | this.facing);
                    } else
                    {
                        setFrame(0 | this.facing);
                    }
                    this.timer = 0;
                    this.counter = 0;
                    this.speedX = 0;
                    this.lastMode = 0;
                    this.attempts = 0;
                }
            } break;

            // 20 and 21 each last three updates (counter 0, 1, then 2 passes), then 21 returns to
            // frame 0.
            case 20: {
                if (this.counter++ > 1) {
                    this.counter = 0;
                    setFrame(21 | this.facing);
                }
            } break;

            case 21: {
                if (this.counter++ > 1) {
                    this.counter = 0;
                    setFrame(0 | this.facing);
                }
            } break;

            // Leaves frame 22 in subStates 2 and 3: airborne with gravity, 4 px per step forward,
            // and in subState 3 also 15 px per step upward.
            case 22: {
                if (this.subState == 2 || this.subState == 3) {
                    this.grounded = false;
                    this.accelY = 4096;
                    this.speedX = this.facingLeft ? -4096 : 4096;
                    if (this.subState == 3) {
                        this.speedY = -15360;
                    }
                    setFrame(4 | this.facing);
                }
            } break;

            // Frame 27 either begins a climb down from the top (climbOffTop false, set by a down
            // press) by moving to pose 24, or finishes climbing out at the top (climbOffTop true):
            // 25 px up, gravity back, climbing bit cleared, frame 0.
            case 27: {
                if (!this.climbOffTop) {
                    this.pose = 24;
                    setFrame(this.pose | this.facing);

                } else
                {
                    this.accelY = 4096;
                    this.posY -= 25600;
                    // -8193 is ~8192, so only the climbing bit is cleared.
                    this.flags &= -8193;
                    setFrame(0 | this.facing);
                }
                this.climbPressed = false;
            } break;
        }

    }

    /**
     * Turns world.keyState into actions for one update. keyState is compared with ==, so only a
     * lone bit matches a branch; any combination, like no key, lands in the final branch, which
     * counts idle updates in attempts. Several actions require attempts above 0 or 1, so a press
     * after a pause and a held key behave differently.
     */
    public final void handleCommands() {

        // Input is ignored outside gameState 10.
        if (world.gameState != 10) {
            return;
        }

        if (this.animState == 23) {
            return;
        }

        // Input is taken only in states 0, 5, 2, 1 and 28, or in any state while climbing; jumps,
        // falls and attack animations run to completion first.
        if (this.animState == 0 || this.animState == 5 || this.animState == 2 || this.animState == 1 || this.animState == 28 || (this.flags & 8192) != 0) {
            if (world.gameMode == 4) {
                handleScrollingInput();

            } else {

                // Each update starts a climber with no vertical speed or gravity, so it moves only
                // while a key sets speedY again.
                if ((this.flags & 8192) != 0) {
                    this.speedY = 0;
                    this.accelY = 0;
                }
                // Up while standing, outside a climb and away from a door: with no climbable tile
                // 30 px above, bit 4 is cleared. After at least one idle update it is replaced by
                // the jump key for the facing side, which the 64 and 128 branches handle in this
                // same update; with none, the cleared key falls to the idle branch.
                if (world.keyState == 4 && this.animState != 5 && !this.atDoor && (this.flags & 8192) == 0) {
                    if (!alignToLadder(world.tileMap, true)) {
                        world.keyState &= -5;
                        if (this.attempts > 0) {
                            if (this.facingLeft) {
                                world.keyState = 64;
                            } else
                            {
                                world.keyState = 128;
                            }
                        }
                    }
                }
                // Left while standing starts a walk only from a non-walking state, and a
                // right-facing sprite first turns, using up that update. The walk is refused in
                // state 5 with the space ahead blocked, or when hitsLeftWall finds a wall with
                // recess 2.
                if (world.keyState == 1) {
                    if ((this.flags & 1) != 0) {
                        if (this.animState != 2) {
                            if (this.facingLeft) {
                                if (this.animState == 5 && hitsWallAhead(world.tileMap)) {
                                    return;
                                }
                                if (!hitsLeftWall(world.tileMap, 2)) {
                                    walkLeft();
                                }
                            } else
                            {
                                // Turning keeps the current state and sets the left bit.
                                setFrame(this.animState | 0x80000000);
                            }
                        }
                    } else if ((this.flags & 8192) != 0) {
                        // Leaving a climb: with a climbable tile at the next y, the sprite jumps
                        // off at 8 px sideways and 10 px down in subState 5. Otherwise it steps
                        // off with a 4 px nudge.
                        if (!hitsLeftWall(world.tileMap, 14)) {
                            if (alignToLadder(world.tileMap, false)) {
                                this.counter = 0;
                                this.timer = 1;
                                this.speedY = 10240;
                                this.speedX = -8192;
                                this.subState = 5;
                                setFrame(17 | 0x80000000);

                            } else
                            {
                                // Integer.MIN_VALUE is frame 0 with the left bit.
                                this.deltaY = 4096;
                                setFrame(Integer.MIN_VALUE);
                            }
                            // The climbing bit is cleared only when no wall is found with recess
                            // 14; with one there the sprite stays on the climb.
                            this.flags &= -8193;
                        }

                    }
                    // lastMode remembers the last direction key handled here; a down press reads
                    // it to detect a repeated press.
                    this.lastMode = 1;

                } else if (world.keyState == 2) {
                    // Right mirrors the left branch, using hitsRightWall and walkRight and frames
                    // without the left bit.
                    if ((this.flags & 1) != 0) {
                        if (this.animState != 2) {
                            if (!this.facingLeft) {
                                if (this.animState == 5 && hitsWallAhead(world.tileMap)) {
                                    return;
                                }
                                if (!hitsRightWall(world.tileMap, 2)) {
                                    walkRight();
                                }
                            } else
                            {
                                setFrame(this.animState);
                            }
                        }
                    } else if ((this.flags & 8192) != 0) {
                        if (!hitsRightWall(world.tileMap, 14)) {
                            if (alignToLadder(world.tileMap, false)) {
                                this.counter = 0;
                                this.timer = 1;
                                this.speedY = 10240;
                                this.speedX = 8192;
                                this.subState = 5;
                                setFrame(17);

                            } else
                            {
                                this.deltaY = 4096;
                                // setFrame(0) is frame 0 facing right.
                                setFrame(0);
                            }
                            this.flags &= -8193;
                        }

                    }
                    this.lastMode = 2;

                } else if (world.keyState == 4) {
                    // atDoor with a door present enters state 13, which ends the level state in
                    // decideAction.
                    if (this.atDoor && (this.flags & 1) != 0) {
                        if (this.door != null) {
                            setFrame(13 | this.facing);
                        }
                    } else if (this.animState == 5) {
                        if (!hitsWallAhead(world.tileMap)) {
                            setFrame(0 | this.facing);
                        }
                    } else if (alignToLadder(world.tileMap, true)) {
                        this.climbPressed = true;
                        this.flags &= -2;
                        this.flags |= 8192;
                        this.speedY = -5120;
                        this.timer = 0;
                        setFrame(this.pose | this.facing);
                    } else if ((this.flags & 8192) != 0) {
                        this.climbOffTop = true;
                        setFrame(27 | this.facing);
                    }
                    this.lastMode = 4;
                    this.attempts = 0;
                } else if (world.keyState == 8) {
                    // Down stops horizontal motion first, even when nothing else follows.
                    this.speedX = 0;
                    // Entering a climb downward moves the sprite 30 px down and starts frame 27
                    // with climbOffTop false. Every accepted press then slides 5 px per step and
                    // advances the pose.
                    if (alignToLadder(world.tileMap, false)) {
                        if ((this.flags & 8192) == 0) {
                            this.flags &= -2;
                            this.flags |= 8192;
                            this.timer = 0;
                            this.climbOffTop = false;
                            this.posY += 30720;
                            setFrame(27 | this.facing);
                        } else
                        {
                            setFrame(this.pose | this.facing);
                        }
                        // 5 px per step downward, cleared again at the start of the next update.
                        this.speedY = 5120;
                        this.climbPressed = true;
                    } else if ((this.flags & 8192) != 0) {
                        this.flags &= -8193;
                        this.deltaY = 4096;
                        setFrame(0 | this.facing);

                    } else if ((this.flags & 1) != 0 && (this.attempts > 0 && this.attempts < 3 && this.lastMode == 8 || (this.animState == 5 && this.attempts > 0))) {
                        this.timer = 1;
                        this.speedX = !this.facingLeft ? 8192 : -8192;
                        setFrame(19 | this.facing);
                    } else if ((this.flags & 1) != 0 && this.attempts > 0) {
                        setFrame(5 | this.facing);
                    }
                    this.lastMode = 8;
                    this.attempts = 0;
                } else if (world.keyState == 64) {
                    // Jump left while standing: refused in state 5 with solid space ahead, and a
                    // right-facing sprite only turns. Otherwise scanGround classifies what lies 16
                    // px ahead and its kind becomes subState, which picks the horizontal speed,
                    // the upward speed and, through jumpLeft, the frame.
                    if ((this.flags & 1) != 0) {
                        if (this.animState == 5 && hitsWallAhead(world.tileMap)) {
                            return;
                        }
                        if (!this.facingLeft) {
                            setFrame(this.animState | 0x80000000);
                            return;
                        }
                        // Deltas are zeroed so scanGround measures from the current position.
                        this.deltaY = 0;
                        this.deltaX = 0;
                        if (scanGround(world.tileMap)) {
                            this.subState = this.groundKind;
                            switch(this.subState) {
                                // Kind 4 becomes a forward jump at 8 px per step in subState 0
                                // when no left wall is found with recess 2; with one, it stays
                                // subState 4 and gets no forward speed here. Kind 1 moves forward
                                // at 4 px per step. Both rise at 10 px per step.
                                case 1:
                                case 4: {
                                    if (this.subState == 4) {
                                        if (!hitsLeftWall(world.tileMap, 2)) {
                                            this.subState = 0;
                                            this.speedX = -8192;
                                        }
                                    } else if (this.subState == 1) {
                                        this.speedX = -4096;
                                    }
                                    jumpLeft(-10240);
                                } break;
                                // Kind 2 uses the strongest jump, 15 px per step, and jumpLeft
                                // places the sprite 12 px right of landX.
                                case 2: {
                                    jumpLeft(-15360);
                                } break;
                                // Kind 3 jumps at 10 px per step with no forward speed set here.
                                case 3: {
                                    jumpLeft(-10240);
                                }
                            }
                        } else
                        {
                            // Nothing ahead: a jump at 10 px per step up and 8 px per step left in
                            // subState 0.
                            this.subState = 0;
                            jumpLeft(-10240);
                            this.speedX = -8192;
                        }
                    } else if ((this.flags & 8192) != 0) {
                        // While climbing, a jump key only halts vertical motion.
                        this.accelY = 0;
                        this.speedY = 0;
                    }
                    this.lastMode = 64;
                    // Jump keys are consumed outright by setting keyState to 0, so holding one
                    // jumps once.
                    world.keyState = 0;
                } else if (world.keyState == 128) {
                    // Mirror of the jump-left branch for the right side.
                    if ((this.flags & 1) != 0) {
                        if (this.animState == 5 && hitsWallAhead(world.tileMap)) {
                            return;
                        }
                        if (this.facingLeft) {
                            setFrame(this.animState);
                            return;
                        }
                        this.deltaY = 0;
                        this.deltaX = 0;
                        if (scanGround(world.tileMap)) {
                            this.subState = this.groundKind;
                            switch(this.subState) {
                                case 1:
                                case 4: {
                                    if (this.subState == 4) {
                                        if (!hitsRightWall(world.tileMap, 2)) {
                                            this.subState = 0;
                                            this.speedX = 8192;
                                        }
                                    } else if (this.subState == 1) {
                                        this.speedX = 4096;
                                    }
                                    jumpRight(-10240);
                                } break;
                                case 2: {
                                    jumpRight(-15360);
                                } break;
                                case 3: {
                                    jumpRight(-10240);
                                }
                            }
                        } else
                        {
                            this.subState = 0;
                            jumpRight(-10240);
                            this.speedX = 8192;
                        }
                    } else if ((this.flags & 8192) != 0) {
                        this.accelY = 0;
                        this.speedY = 0;
                    }
                    this.lastMode = 128;
                    world.keyState = 0;

                } else if (world.keyState == 16) {
                    // Fire is ignored while climbing. With attempts at 0 the first update only
                    // counts and keeps the key, so the shot comes out on the next update; after an
                    // idle update it fires at once. Weapons 0 and 1 go through fire(21), weapon 2
                    // through fire(15).
                    if ((this.flags & 8192) != 0) {
                        return;
                    } else
                    {
                        if (this.attempts == 0) {
                            this.attempts++;
                            return;
                        }
                        switch(this.weapon) {
                            case 0:
                            case 1: {
                                fire(21);
                            } break;
                            case 2: {
                                fire(15);
                            }
                        }
                        this.attempts = 0;
                        this.speedX = 0;
                        // Bit 16 is cleared, so one press fires one shot.
                        world.keyState &= -17;
                    }
                    
                } else if (world.keyState == 32) {
                    if ((this.flags & 8192) == 0) {
                        // Needs at least two idle updates. With weapon 0 and both pools empty
                        // nothing changes. Otherwise the unspent ammoCount goes back to the pool
                        // of the weapon being left, before startReload advances.
                        if (this.attempts > 1) {
                            switch(this.weapon) {
                                case 0: {
                                    if (this.blastPool == 0 && this.rocketPool == 0) {
                                        return;
                                    }
                                } break;

                                case 1: {
                                    this.blastPool += this.ammoCount;
                                } break;

                                case 2: {
                                    this.rocketPool += this.ammoCount;
                                }
                            }
                            this.attempts = 0;
                            this.ammoCount = 0;
                            this.weapon++;
                            startReload(32);

                        }
                    }
                    // The key is consumed and horizontal motion stops whether or not the switch
                    // happened.
                    this.speedX = 0;
                    world.keyState &= -33;

                } else if (world.keyState == 2048) {
                    // Reload keeps the current weapon (key 2048) and needs two idle updates, no
                    // reload already playing and no climb.
                    if (this.animState != 1 && this.animState != 28) {
                        if ((this.flags & 8192) == 0) {
                            if (this.attempts > 1) {
                                startReload(2048);
                                this.attempts = 0;
                            }
                        }
                    }
                    this.speedX = 0;
                    world.keyState &= -2049;


                } else if (world.keyState == 1024) {
                    // A throw needs an idle update since the last action; bit 1024 is cleared only
                    // when a throw is attempted.
                    if ((this.flags & 8192) == 0) {
                        if (this.attempts != 0) {
                            fire(20);
                            this.attempts = 0;
                            this.speedX = 0;
                            world.keyState &= -1025;

                        }
                    }
                } else
                {
                    // Idle branch: attempts counts updates with no single key. timer 1, set by
                    // jumps, slides and falls, keeps speedX; timer 0 lets it stop. A walk with no
                    // key returns to frame 0.
                    this.attempts++;
                    if (this.timer == 0) {
                        this.speedX = 0;
                    }
                    if (this.animState == 2 && (this.flags & 1) != 0) {
                        setFrame(0 | this.facing);
                    }
                }
            }
        }
    }

    /**
     * Sends the sprite airborne toward the left. The frame follows subState: 22 is placed 12 px
     * right of landX, 5 uses 17, and the rest use 3, all with the left bit. jumpRight
     * mirrors this to the right.
     */
    public final void jumpLeft(int velY) {

        if (this.subState == 2) {
            this.posX = this.landX + 12288;
            setFrame(22 | 0x80000000);
        } else if (this.subState == 5) {
            setFrame(17 | 0x80000000);
        } else
        {
            setFrame(3 | 0x80000000);
        }
        // Upward speed is the caller's velY, and gravity of 4 px per step per step brings the
        // sprite down.
        this.speedY = velY;
        this.accelY = 0x1000;
        // Clearing the standing bit lets the landing in step reach setGrounded, which acts only
        // while the bit is clear.
        this.flags &= -2;
        // timer 1 stops the idle branch of handleCommands from zeroing the jump's horizontal
        // speed.
        this.timer = 1;
    }

    /**
     * Mirror of jumpLeft: subState 2 places x 12 px left of landX, and the frames carry no left
     * bit.
     */
    public final void jumpRight(int velY) {
        if (this.subState == 2) {
            this.posX = this.landX - 12288;
            setFrame(22);
        } else if (this.subState == 5) {
            setFrame(17);
        } else
        {
            setFrame(3);
        }

        this.speedY = velY;
        this.accelY = 0x1000;
        this.flags &= -2;
        this.timer = 1;
    }

    /**
     * Acts only on the first landing after the standing bit was cleared: stops horizontal motion
     * and gravity, clears timer so the idle branch can stop the sprite, sets grounded and the
     * standing bit, and shows frame 0 unless in the hit frame 23.
     */
    public final void setGrounded() {

        if ((this.flags & 1) == 0) {
            this.speedX = 0;
            this.accelY = 0;
            this.timer = 0;
            this.grounded = true;
            this.flags |= 1;
            if (this.animState != 23) {
                setFrame(0 | this.facing);
            }
        }
    }

    /**
     * Starts a fall when the floor is lost. Nothing happens in mode 4, while dying (15, 16), or in
     * states 3, 4, 17 and 22, which run their own airborne motion.
     */
    public final void fallOff() {
        if (world.gameMode == 4 || this.animState == 15 || this.animState == 16 || this.animState == 3 || this.animState == 4 || this.animState == 17 || this.animState == 22) {
            return;
        }

        // The standing bit is dropped even when the method returns next, so a later landing
        // reaches setGrounded.
        this.flags &= -2;
        // Outside the hit frame, the fall starts only when this step moves down (deltaY above 0).
        if (this.animState != 23 && this.deltaY <= 0) {
            return;
        }

        // 10 px per step down, gravity of 4 px per step per step, capped at 12 px per step; timer
        // 1 keeps horizontal speed through idle updates.
        this.speedY = 10240;
        this.accelY = 0x1000;
        this.maxSpeedY = 12288;
        this.counter = 0;
        this.timer = 1;
        // A hit sprite drops straight; otherwise subState 5 drifts it 8 px per step forward in
        // frame 17 for the two updates decideAction allows.
        if (this.animState == 23) {
            this.speedX = 0;
        } else {
            this.subState = 5;
            this.speedX = this.facingLeft ? -8192 : 8192;
            setFrame(17 | this.facing);
        }
    }

    /**
     * 8 px per step left with timer 0, so the idle branch stops the walk once no key is held.
     */
    public final void walkLeft() {
        this.speedX = -8192;
        this.timer = 0;
        setFrame(2 | 0x80000000);
    }

    /**
     * 8 px per step right with timer 0, stopped the same way as walkLeft.
     */
    public final void walkRight() {
        this.speedX = 8192;
        this.timer = 0;
        setFrame(2);
    }

    /**
     * Spawns a projectile through world.spawn by kind: 10 and 21 share the first path, 15 is
     * weapon 2's shot and 20 the throw. Ammunition is spent only when spawn returns a projectile,
     * and the frame picks between the standing variants (6, 7) and the state-5 variants (9, 10).
     */
    public final void fire(int projectile) {
        Enemy4 shot = null;
        int dx = 0;
        switch(projectile) {
            
            case 10:
            case 21: {
                // Empty: frame 29, or 30 from state 5; both return to the earlier state when done.
                if (this.ammoCount <= 0) {
                    if (this.animState == 5) {
                        setFrame(30 | this.facing);
                    } else
                    {
                        setFrame(29 | this.facing);
                    }
                    return;
                }
                if (this.weapon == 0) {
                    // Weapon 0 spawns kind 21 25 px ahead and 20 px above posY, with the sprite's
                    // facing.
                    dx = !this.facingLeft ? 25 : -25;
                    shot = world.spawn(21, 0 | this.facing, 0, this.posX + (dx << 10), this.posY - 20480, 0);

                } else
                {
                    // Other weapons spawn kind 10 35 px ahead and 23 px up, and the spawned
                    // frame's direction bit is the opposite of the sprite's facing bit.
                    dx = !this.facingLeft ? 35 : -35;
                    int dir = this.facing == 0 ? 0x80000000 : 0;
                    shot = world.spawn(10, 0 | dir, 1, this.posX + (dx << 10), this.posY - 23552, 0);

                }
                if (shot != null) {
                    if (this.animState == 5) {
                        // From state 5 the shot starts 5 px lower.
                        shot.posY += 5120;
                        setFrame(9 | this.facing);

                    } else
                    {
                        setFrame(6 | this.facing);
                    }

                    // Outside mode 4, a weapon-0 spawn that is blocked gets frame 1 instead of the
                    // 12 px per step boost.
                    if (world.gameMode != 4 && this.weapon == 0 && shot.isBlocked(this.facingLeft)) {
                        shot.setFrame(1);
                    } else if (this.weapon == 0) {
                        shot.speedX += !this.facingLeft ? 12288 : -12288;
                    }
                    // One round is spent only after a spawn; the sound below plays whether or not
                    // spawn returned a projectile.
                    this.ammoCount--;
                }
                GameCore.playSound(3, 1, 100);

            } break;

            case 15: {
                if (this.ammoCount <= 0) {
                    if (this.animState == 5) {
                        setFrame(30 | this.facing);
                    } else
                    {
                        setFrame(29 | this.facing);
                    }
                    return;
                }
                // Weapon 2's shot: kind 15, 40 px ahead and 18 px up, and 4 px lower from state 5.
                dx = !this.facingLeft ? 40 : -40;
                shot = world.spawn(15, 0 | this.facing, 0, this.posX + (dx << 10), this.posY - 18432, 0);
                if (shot != null) {
                    // The round is spent before the blocked test, so a shot that cannot leave
                    // still costs one.
                    this.ammoCount--;
                    if (this.animState == 5) {
                        shot.posY += 4096;
                        setFrame(9 | this.facing);

                    } else
                    {
                        setFrame(6 | this.facing);
                    }

                    // Outside mode 4 a blocked shot is replaced at once by a kind 16 at its
                    // position and stopped; otherwise seekTarget is called on it.
                    if (world.gameMode != 4 && shot.isBlocked(this.facingLeft)) {
                        world.spawn(16, 0, 0, shot.posX, shot.posY, 0);
                        shot.stop();

                    } else
                    {
                        shot.seekTarget();
                    }

                }
            } break;

            case 20: {
                // In mode 4 this still throws with no grenades left, and grenades is clamped so
                // it never goes negative.
                if (this.grenades == 0 && world.gameMode != 4) {
                    return;
                }
                if ((shot = world.spawn(20, 0, 0, this.posX, this.posY - 35840, 0)) != null) {
                    this.grenades--;
                    if (this.grenades < 0) {
                        this.grenades = 0;
                    }
                    if (this.animState == 5) {
                        shot.posY += 4096;
                        setFrame(10 | this.facing);

                    } else
                    {
                        setFrame(7 | this.facing);
                    }

                    // Thrown 8 px per step forward on top of its spawn speed and 6.5 px per step
                    // up, with gravity of 1128 units per step and a 15 px per step cap.
                    shot.speedX += !this.facingLeft ? 8192 : -8192;
                    shot.speedY = -6656;
                    shot.accelY = 1128;
                    shot.maxSpeedY = 15360;

                }
            } break;
        }
    }

    /**
     * Applies a hit only in gameState 10, never in states 13, 19, 15 or 16 and never while
     * cooldown is above 0. A hit resets counter, starts a five-step cooldown, drops the sprite off
     * any climb and shows frame 23; outside mode 4 it also stops horizontal motion. decideAction
     * then turns 23 into death or standing once the sprite stands.
     */
    public final void takeDamage(int damage) {

        if (world.gameState != 10) {
            return;
        }
        if (this.animState != 13 && this.animState != 19 && this.animState != 15 && this.animState != 16 && this.cooldown <= 0) {

            this.health -= damage;
            this.counter = 0;
            this.cooldown = 5;
            this.flags &= -8193;
            setFrame(23 | this.facing);
            if (world.gameMode != 4) {
                this.speedX = 0;
            }
        }
    }

    /**
     * Classifies the obstacle in the column 16 px ahead of the next x, over the rows from 56 px to
     * 3 px above the next y. The first solid row sets groundKind: the top row 4, the next 3, then
     * 2, then 1; kinds 3 and 2 also record landX, the tile's near edge, and landY, its top.
     * Example: next y at 200 px scans rows 9 to 12, so a first solid tile in row 11 gives kind 2
     * with landY = 11 << 14. Returns false with kind 0 when the first four rows hold nothing
     * solid.
     */
    public final boolean scanGround(TileMap tm) {
        int topRow = ((this.posY + this.deltaY) >> 10) - 56 >> 4;
        int bottomRow = ((this.posY + this.deltaY) >> 10) - 3 >> 4;
        int xc = (this.posX + this.deltaX) >> 10;
        xc += this.facingLeft ? -16 : 16;
        int scanx = xc >> 4;
        // classify the obstacle ahead by the row of its topmost solid tile
        for (int j = topRow; j <= bottomRow; j++) {
            if (tm.tileAt(scanx, j, true) == 1) {
                if (j < topRow + 1) {
                    this.groundKind = 4;
                    return true;
                }
                // j < topRow + 2 || j < topRow + 3 reduces to j < topRow + 3, so rows topRow + 1
                // and topRow + 2 arrive here.
                if (j < topRow + 2 || j < topRow + 3) {
                    if (this.facingLeft) {
                        // landX is the tile edge nearest the sprite: the right edge when facing
                        // left, the left edge when facing right.
                        this.landX = (scanx << 4) + 16 << 10;

                    } else
                    {
                        this.landX = scanx << 14;
                    }
                    this.landY = j << 14;
                    if (j == topRow + 1) {
                        this.groundKind = 3;

                    } else
                    {
                        this.groundKind = 2;
                    }
                    return true;
                }
                if (j < topRow + 4) {
                    this.groundKind = 1;
                    return true;
                }
            }
        }



        this.groundKind = 0;
        return false;
    }

    /**
     * Input for mode 4, where the sprite rides the scroll. Left only turns it, or stops it if it
     * already faces left; right turns it or moves it at 16 px per step; up and down pick frames 0
     * and 5. Fire, weapon switch, reload and throw follow the same attempts rules as
     * handleCommands, without the climbing checks. With no single key the sprite keeps pace with
     * the scroll once introCounter is at 12 or below, and never moves vertically.
     */
    private void handleScrollingInput() {

        if(world.keyState == 1) {
            if (!this.facingLeft) {
                setFrame(this.animState | 0x80000000);
            } else {
                this.speedX = 0;
            }
        } else if(world.keyState == 2) {    
            if (this.facingLeft) {
                setFrame(this.animState);
            } else {
                this.speedX = 16384;
            }
        } else if(world.keyState == 4) {
            if (this.animState != 0) {
                setFrame(0 | this.facing);
            }
        } else if (world.keyState == 8) {
            if (this.animState != 5) {
                setFrame(5 | this.facing);
            }
        } else if (world.keyState == 16) {

            if (this.attempts == 0) {
                this.attempts++;
            } else {

                switch(this.weapon) {
                    case 0:
                    case 1: {
                        fire(21);
                    } break;
                    case 2: {
                        fire(15);
                    }
                }
                this.attempts = 0;
                world.keyState &= -17;
            }
        } else if (world.keyState == 32) {
            if (this.attempts > 1) {
                switch(this.weapon) {
                    case 0: {
                        if (this.blastPool == 0 && this.rocketPool == 0) {
                            return;
                        }
                    } break;
                    case 1: {
                        this.blastPool += this.ammoCount;
                    } break;
                    case 2: {
                        this.rocketPool += this.ammoCount;
                    }
                }
                this.attempts = 0;
                this.ammoCount = 0;
                this.weapon++;
                startReload(32);
            } 

        } else if (world.keyState == 2048) {

            if (this.attempts > 1) {
                startReload(2048);
                this.attempts = 0;
            }

        } else if (world.keyState == 1024) {
            if (this.attempts > 0) {
                fire(20);
                this.attempts = 0;
            }
        } else {
            this.attempts++;
            if (world.introCounter <= 12) {
                this.speedX = world.scrollSpeedX;
            }
            this.speedY = 0;
            this.accelY = 0;
        }
    }

    /**
     * Tests for a solid tile 9 px plus recess left of the next x, on rows from nextY + top - 2 px
     * down to nextY - 10 px, where top is hitTop, or -20 while climbing. recess 100 tests with no
     * recess whatever the direction; any other value skips the test when moving right. On a hit
     * whose inner neighbour is not solid, horizontal motion stops and x moves 9 px clear of the
     * tile's right edge: tile 10 gives 185 px. Returns true on any hit, snapped or not.
     */
    public final boolean hitsLeftWall(TileMap tm, int recess) {

        int tileY = 0;
        int tileMaxY = 0;
        int tileL = 0;
        if (recess != 100) {
            if (this.deltaX > 0) {
                return false;
            }
        } else {
            recess = 0;
        }
        int top = this.hitTop;
        if ((this.flags & 8192) != 0) {
            top = -20;
        }
        int nextY = (this.posY + this.deltaY) >> 10;
        int leftx = ((this.posX + this.deltaX) >> 10) - 9 - recess >> 4;
        tileY = nextY + top - 2 >> 4;
        tileMaxY = nextY - 10 >> 4;
        for (int j = tileY; j <= tileMaxY; j++) {
            if (tm.tileAt(leftx, j, true) == 1) {
                tileL = tm.tileAt(leftx + 1, j, true);
                if (tileL != 1) {
                    this.speedX = 0;
                    // posX loses its sub-pixel part and deltaX is measured from the result, so the
                    // step ends on a whole pixel.
                    this.posX &= -1024;
                    this.deltaX = ((leftx << 4) + 25 << 10) - this.posX;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of hitsLeftWall on the right: the probe sits at next x + 9 px + recess, and a snap
     * puts x 10 px left of the tile's left edge, leaving the probe 1 px short of it. Tile 10 gives
     * 150 px.
     */
    public final boolean hitsRightWall(TileMap tm, int recess) {
        
        int tileY = 0;
        int tileMaxY = 0;
        int tileR = 0;
        if (recess != 100) {
            if (this.deltaX < 0) {
                return false;
            }
        } else {
            recess = 0;
        }
        int top = this.hitTop;
        if ((this.flags & 8192) != 0) {
            top = -20;
        }
        int nextY = (this.posY + this.deltaY) >> 10;
        int rightx = ((this.posX + this.deltaX) >> 10) + 9 + recess >> 4;
        tileY = nextY + top - 2 >> 4;
        tileMaxY = nextY - 10 >> 4;
        for (int j = tileY; j <= tileMaxY; j++) {
            if (tm.tileAt(rightx, j, true) == 1) {
                tileR = tm.tileAt(rightx - 1, j, true);
                if (tileR != 1) {
                    this.speedX = 0;
                    this.posX &= -1024;
                    this.deltaX = ((rightx << 4) - 10 << 10) - this.posX;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to touching another sprite by its kind, with no effect in states 19, 23, 15 or 16.
     * Kind 16, which fire and this method spawn, costs 3 health.
     */
    public final void onCollide(Enemy4 mo) {

        if (this.animState == 19 || this.animState == 23) {
            return;
        }

        if (this.animState == 15 || this.animState == 16) {
            return;
        }

        if (mo.kind == 16) {
            takeDamage(3);
        } else if (mo.kind == 20) {
            // Kind 20 is replaced by a kind 16 spawned 8 px ahead of it in its direction of travel
            // and 8 px lower, then stopped with sound 5; this sprite takes no damage from it
            // directly.
            int offsetX = mo.speedX > 0 ? 8192 : -8192;
            world.spawn(16, 0, 0, mo.posX + offsetX, mo.posY + 8192, mo.variant);
            mo.stop();
            GameCore.playSound(5, 1, 220);
            return;
        } else if (mo.kind == 21) {
            // A kind 21 moving the way the sprite faces turns the sprite to face where it came
            // from.
            if (this.facingLeft && mo.speedX < 0) {
                this.facingLeft = false;
                this.facing = 0;
            } else if (!this.facingLeft && mo.speedX > 0) {
                this.facingLeft = true;
                this.facing = 0x80000000;
            }
            // Only a kind 21 in frame state 0 costs 1 health and is stopped; fire gives blocked
            // weapon-0 shots frame 1.
            if ((mo.frameFlags & 0xffffff) == 0) {
                takeDamage(1);
                mo.stop();
            }
        }
    }


    /**
     * Weapon 0 refills to 10 without drawing on a pool. Weapons 1 and 2 top up to 3 and 1 from
     * blastPool and rocketPool. Example: ammoCount 1 with blastPool 6 leaves ammoCount 3 and
     * blastPool 4. When the pool is no larger than the shortfall, all of it is added.
     */
    public final void reload()
    {
        int dx = 0;
        
        // Clamping first keeps the shortfall at most 3 or 1.
        if(this.ammoCount < 0) {
            this.ammoCount = 0;
        }
        
        switch(this.weapon)
        {
            
        case 0:
            this.ammoCount = 10;
            return;

        case 1:
            dx = 3 - this.ammoCount;
            // Strict >: a pool equal to the shortfall takes the path below, which gives the same
            // load and empties the pool.
            if(this.blastPool > dx)
            {
                this.blastPool -= dx;
                this.ammoCount = 3;
                return;
            }
            this.ammoCount += this.blastPool;
            this.blastPool = 0;
            return;

        case 2:
            // Example: ammoCount 0 with rocketPool 3 leaves ammoCount 1 and rocketPool 2.
            dx = 1 - this.ammoCount;
            if(this.rocketPool > dx)
            {
                this.rocketPool -= dx;
                this.ammoCount = 1;
                return;
            }
            this.ammoCount += this.rocketPool;
            this.rocketPool = 0;
            break;
        }
    }


    /**
     * Key 32 advances past weapons whose pool is empty. Weapon 0 is always accepted, so the loop
     * ends. Any other key stays on the current weapon and succeeds only if the load is below 10,
     * 3 or 1 and its pool has something left. Success plays frame 1, or 28 from states 5 and 28,
     * and reload runs when that ends.
     */
    public final void startReload(int key) {
        boolean flag = false;

        // handleCommands increments weapon before calling with key 32, so 3 wraps to 0.
        if (this.weapon > 2) {
            this.weapon = 0;
        }

        // Within one pass weapon 1 can become 2 and 2 can become 0, and the blocks run in that
        // order. Example with key 32, weapon 1 and both pools empty: 1 becomes 2, 2 becomes 0, and
        // the weapon-0 block sets flag.
        while (!flag) {
            if (this.weapon == 1) {
                if (key == 32) {
                    if (this.blastPool <= 0) {
                        this.weapon = 2;
                    }
                    else {
                        flag = true;
                    }
                } else {
                    // break leaves flag false, so no frame plays and reload never runs.
                    if (this.ammoCount >= 3 || this.blastPool <= 0) {
                        break;
                    }
                    flag = true;
                }
            }

            if (this.weapon == 2) {
                if (key == 32) {
                    if (this.rocketPool == 0) 
                        this.weapon = 0;
                    else {
                        flag = true;
                    }
                } else {
                    if (this.ammoCount >= 1 || this.rocketPool <= 0) {
                        break;
                    }
                    flag = true;
                }
            }

            if (this.weapon != 0) {
                // Weapons 1 and 2 reach here only with flag set, which ends the loop.
                continue;
            }
            if (key == 32) {
                flag = true;
                continue;
            }
            if (this.ammoCount >= 10) {
                break;
            }
            flag = true;
        }

        if (flag) {
            // 0x1c is frame 28, the state-5 variant of frame 1.
            if (this.animState == 5 || this.animState == 28) {
                setFrame(0x1c | this.facing);
            } else
                setFrame(0x00000001 | this.facing);
        }
    }

    
    /**
     * Pools for weapons 1 and 2 hold 6 and 3. Weapon 0 starts with 10 loaded.
     */
    public final void initWeapons()
    {
        this.weapon = 0;
        this.blastPool = 6;
        this.rocketPool = 3;
        // grenades is the count spent by fire(20).
        this.grenades = 3;
        this.ammoCount = 10;
    }
    

    /**
     * Game that owns this sprite, set by the constructor.
     */
    GameCore world;
    /**
     * Bit 1: standing, set by setGrounded and cleared by jumps and falls. Bit 8192: climbing,
     * which switches off tile collision in step.
     */
    int flags;
    /**
     * 1 keeps horizontal speed through idle updates (jumps, slides, falls); 0 lets the idle branch
     * stop it.
     */
    int timer;
    /**
     * Low 24 bits of frameFlags, refreshed by step and update.
     */
    int animState;
    /**
     * Top byte of frameFlags, OR-ed into frame numbers so a new frame keeps the facing.
     */
    int facing;
    int health;
    /**
     * Last key code taken among 1, 2, 4, 8, 64 and 128.
     */
    int lastMode;
    /**
     * Idle updates since the last action; gates fire, throw, reload, weapon switch, slide and the
     * up-to-jump conversion.
     */
    int attempts;
    /**
     * Spare rounds for weapon 1, drawn by reload and refilled by switching away.
     */
    int blastPool;
    /**
     * Spare rounds for weapon 2, handled like blastPool.
     */
    int rocketPool;
    int grenades;
    /**
     * 0, 1 or 2; picks the fire path and the reload limits 10, 3 and 1.
     */
    int weapon;
    /**
     * Rounds loaded in the current weapon.
     */
    int ammoCount;
    /**
     * Update counter for timed states; each state that uses it resets it.
     */
    int counter;
    /**
     * scanGround's result: 0 for nothing ahead, 1 to 4 as the first solid tile sits higher.
     */
    int groundKind;
    /**
     * Variant of a jump or fall: set from groundKind on a jump, 5 for a sideways drift, 6 for a
     * pending move beside the obstacle.
     */
    int subState;
    int doorX;
    int doorY;
    /**
     * Current climbing frame, cycling 18, 24, 25, 26.
     */
    int pose;
    /**
     * Steps left before another hit counts.
     */
    int cooldown;
    /**
     * Near edge and top of the tile found by scanGround, in 1024-per-pixel units.
     */
    int landX;
    int landY;
    boolean facingLeft;
    boolean atDoor;
    boolean grounded;
    /**
     * Set by a climbing key and consumed by decideAction to advance the pose once.
     */
    boolean climbPressed;
    /**
     * Chooses what frame 27 does: step off the top when true, begin climbing down when false.
     */
    boolean climbOffTop;
    Enemy2 door;
    /**
     * Sprite tested against world.leader in mode 4; cleared by start.
     */
    MovingSprite target;

}
