/*
 * Base actor for moving sprites: keeps the animation frame, a 10-bit fixed-point position and
 * velocity, and a pixel hit box taken from a SpriteDef. start resets motion, setFrame selects a
 * frame and derives the hit box from flip bits and orientation, and step advances the animation
 * and applies velocity, storing the move in deltaX/deltaY. The collide methods test the position
 * plus that delta against solid tiles (tileAt == 1) and rewrite speed and delta or position to
 * stop at the tile edge. Subclasses override update, onCollide and render for per-kind behaviour.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class MovingSprite {

    /**
     * The constructor and stop set it false.
     */
    public boolean enabled;

    protected int kind;

    protected SpriteDef data;

    protected boolean looping;

    /**
     * Low 24 bits hold the frame number, bit 31 the horizontal mirror and bit 30 the vertical
     * mirror.
     */
    protected int frameFlags;

    /**
     * Set by animate once the tick counter reaches frameLength and cleared only by setFrame, so it
     * stays true while a looping frame repeats.
     */
    protected boolean finished;

    /**
     * Tick within the current frame; draw uses it to pick that tick's part layout.
     */
    protected int frameIndex;

    protected short frameLength;

    // Current frame's hit box extents
    protected int hitLeft;
    protected int hitRight;
    protected int hitTop;
    protected int hitBottom;

    /**
     * Enemy2 uses it as its slot in world.stage.spawned.
     */
    public int recordIndex;

    // Position (world coordinates, 10-bit fixed point: >> 10 for pixels)
    public int posX;
    public int posY;

    // Per-frame delta for collision resolution
    public int deltaX;
    public int deltaY;

    // Velocity in 10-bit fixed point
    public int speedX;
    public int speedY;

    // Acceleration per frame
    public int accelX;
    public int accelY;

    // Terminal velocity caps
    public int maxSpeedX;
    public int maxSpeedY;

    // Display
    public int orientation;
    public int palette;

    public MovingSprite(int kind, SpriteDef data) {
        this.kind = kind;
        this.data = data;
        enabled = false;
        looping = true;
    }

    public boolean start(int frameIdx, int posXCoord, int posYCoord,
            byte[] extra, boolean collected) {
        this.setFrame(frameIdx);

        // Position in 10-bit fixed point (pixels << 10)
        this.posX = posXCoord << 10;
        // Example: pixel 100 becomes 102400.
        this.posY = posYCoord << 10;

        this.deltaY = 0;
        this.deltaX = 0;
        this.speedY = 0;
        this.speedX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.maxSpeedX = 12288; // 12.0 in 10-bit fixed point
        this.maxSpeedY = 12288;
        this.orientation = 0;
        this.palette = 0;

        return true;
    }

    public final void stop() {
        enabled = false;
    }

    /**
     * @param newFrameFlags frameFlags with potential XY flip
     */
    public final void setFrame(int newFrameFlags) {
        this.frameFlags = newFrameFlags;
        int frameIdx = newFrameFlags & 0x00ffffff;
        // A frame outside the range still stores frameFlags but keeps the previous hit box and
        // tick state.
        if (frameIdx >= 0 && frameIdx <= data.getFrameCount()) {
            if ((this.frameFlags & 1 << 31) == 0) {
                this.hitLeft = data.hitLeft[frameIdx];
                this.hitRight = data.hitRight[frameIdx];
            } else { // Mirror horizontally
                // Example: hitLeft -4 and hitRight 10 become -10 and 4 when mirrored.
                this.hitLeft = -data.hitRight[frameIdx];
                this.hitRight = -data.hitLeft[frameIdx];
            }
            if ((this.frameFlags & 1 << 30) == 0) {
                this.hitTop = data.hitTop[frameIdx];
                this.hitBottom = data.hitBottom[frameIdx];
            } else { // Mirror vertically
                this.hitTop = -data.hitBottom[frameIdx];
                this.hitBottom = -data.hitTop[frameIdx];
            }
            // Left pairs with top and right with bottom.
            if (this.orientation == 270) { // Swap dimensions
                int left = this.hitLeft;
                this.hitLeft = this.hitTop;
                this.hitTop = left;

                int right = this.hitRight;
                this.hitRight = this.hitBottom;
                this.hitBottom = right;
            }
            this.frameLength = data.getFrameDuration(frameIdx);

            this.frameIndex = 0;
            this.finished = false;
        }
    }

    /**
     * Example with frameLength 3: the index goes 1, 2, then 3 wraps to 0 and sets finished;
     * without looping it stays at 2.
     */
    public final void animate() {
        this.frameIndex = this.frameIndex + 1;

        if (this.frameIndex >= this.frameLength) {
            if (looping) {
                this.frameIndex = 0;
            } else {
                this.frameIndex = this.frameIndex - 1;
            }
            this.finished = true;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Position moves by the speed held before acceleration is added; each clamp applies only in
     * the direction acceleration pushes.
     */
    public void step() {
        this.animate();

        this.deltaX = this.speedX;
        this.deltaY = this.speedY;
        this.speedX = this.speedX + this.accelX;
        if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
            this.speedX = this.maxSpeedX;
        }
        if (this.accelX < 0 && this.speedX < this.maxSpeedX) {
            this.speedX = this.maxSpeedX;
        }
        this.speedY = this.speedY + this.accelY;
        if (this.accelY > 0 && this.speedY > this.maxSpeedY) {
            this.speedY = this.maxSpeedY;
        }
        if (this.accelY < 0 && this.speedY < this.maxSpeedY) {
            this.speedY = this.maxSpeedY;
        }
        this.posX = this.posX + this.deltaX;
        this.posY = this.posY + this.deltaY;
    }

    public void update() {
    }

    public void onCollide(Enemy4 other) {
    }

    /**
     * The camera position is subtracted to get screen pixels, and the sprite is skipped when its
     * def bounds, mirrored like the hit box, lie fully off screen.
     */
    public void render(Graphics g, int posXCoord, int posYCoord) {
        posXCoord = (this.posX >> 10) - posXCoord;
        posYCoord = (this.posY >> 10) - posYCoord;

        int mirrorX = this.frameFlags & (1 << 31);
        int mirrorY = this.frameFlags & (1 << 30);

        int minX;
        int maxX;
        if (mirrorX != 0) {
            minX = -data.boundRight;
            maxX = -data.boundLeft;
        } else {
            minX = data.boundLeft;
            maxX = data.boundRight;
        }

        if (posXCoord + maxX < 0 || posXCoord + minX > GameCore.screenWidth) {
            return;
        }

        int minY;
        int maxY;
        if (mirrorY != 0) {
            minY = -data.boundBottom;
            maxY = -data.boundTop;
        } else {
            minY = data.boundTop;
            maxY = data.boundBottom;
        }

        if (posYCoord + maxY < 0 || posYCoord + minY > GameCore.screenHeight) {
            return;
        }

        this.data.draw(g, posXCoord, posYCoord, frameFlags, frameIndex,
                this.palette, this.orientation);
    }

    /**
     * Edges are inclusive, so boxes that share one pixel row or column overlap; a sprite never
     * overlaps itself.
     */
    public final boolean overlaps(MovingSprite other) {
        if (this == other || hitLeft == hitRight || hitTop == hitBottom
                || other.hitLeft == other.hitRight
                || other.hitTop == other.hitBottom) {
            return false;
        }

        int aLeft = (posX >> 10) + hitLeft;
        int aRight = (posX >> 10) + hitRight;
        int aTop = (posY >> 10) + hitTop;
        int aBottom = (posY >> 10) + hitBottom;

        int bLeft = (other.posX >> 10) + other.hitLeft;
        int bRight = (other.posX >> 10) + other.hitRight;
        int bTop = (other.posY >> 10) + other.hitTop;
        int bBottom = (other.posY >> 10) + other.hitBottom;

        if (aRight >= bLeft && aLeft <= bRight && aBottom >= bTop
                && aTop <= bBottom) {
            return true;
        }

        return false;
    }

    public final boolean collideLeft(TileMap tileMap) {
        if (deltaX >= 0) {
            return false;
        }

        int py = (posY + deltaY) >> 10;
        // Rows run from hitTop + 1 to hitBottom - 2 so tiles the sprite stands on or touches above
        // are not counted; the leading column and the one to its right are tested.
        int leftTile = ((posX + deltaX) >> 10) + hitLeft >> 4;
        int topTile = py + hitTop + 1 >> 4;
        int bottomTile = py + hitBottom - 2 >> 4;

        for (int ty = topTile; ty <= bottomTile; ty++) {
            for (int j = 0; j < 2; j++) {
                if (tileMap.tileAt(leftTile + j, ty, false) == 1) {
                    speedX = 0;
                    posX = posX >> 10;
                    posX = posX << 10;
                    // Example: a hit in tile column 3 puts the left edge at pixel 63 (3 * 16 +
                    // 15); posX is first rounded down to a whole pixel.
                    deltaX = ((leftTile + j << 4) + 15 << 10)
                            - (posX + (hitLeft << 10));
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean collideRight(TileMap tileMap) {
        if (deltaX <= 0) {
            return false;
        }

        int py = (posY + deltaY) >> 10;
        int rightTile = ((posX + deltaX) >> 10) + hitRight >> 4;
        int topTile = py + hitTop + 1 >> 4;
        int bottomTile = py + hitBottom - 2 >> 4;

        for (int ty = topTile; ty <= bottomTile; ty++) {
            for (int j = 0; j < 2; j++) {
                if (tileMap.tileAt(rightTile - j, ty, false) == 1) {
                    speedX = 0;
                    posX = posX >> 10;
                    posX = posX << 10;
                    // Example: a hit in tile column 5 puts the right edge at pixel 79 (5 * 16 -
                    // 1).
                    deltaX = ((rightTile - j << 4) - 1 << 10)
                            - (posX + (hitRight << 10));
                    return true;
                }
            }
        }

        return false;
    }

    public boolean collideFloor(TileMap tileMap) {
        // A zero deltaY still checks, so resting sprites stay on the floor.
        if (deltaY < 0) {
            return false;
        }

        int topTile = ((posY + deltaY) >> 10) + hitBottom >> 4;
        int leftTile = ((posX + deltaX) >> 10) + hitLeft + 1 >> 4;
        int rightTile = ((posX + deltaX) >> 10) + hitRight - 1 >> 4;

        for (int tx = leftTile; tx <= rightTile; tx++) {
            if (tileMap.tileAt(tx, topTile, false) == 1) {
                accelY = 0;
                speedY = 0;
                // Unlike the side checks, the move is applied here and deltaY cleared. Example:
                // tile row 10 and hitBottom 8 put posY at pixel 152.
                deltaY = ((topTile << 4) - hitBottom << 10) - posY;
                posY = posY + deltaY;
                deltaY = 0;
                return true;
            }
        }

        return false;
    }

    public final boolean collideCeiling(TileMap tileMap) {
        if (deltaY > 0) {
            return false;
        }

        // One probe at the column under posX, 4 pixels above the box top.
        int tx = ((posX + deltaX) >> 14);
        int checkY = ((posY + deltaY) >> 10) + hitTop - 4;
        int ty = checkY >> 4;
        if (tileMap.tileAt(tx, ty, false) == 1) {
            speedY = 0;
            // Places the box top 4 pixels below the tile's last row (ty * 16 + 19) without moving
            // posY; accelY 4096 adds 4.0 per tick of downward speed.
            deltaY = ((ty << 4) + 15 - hitTop + 4 << 10) - posY;
            accelY = 4096;
            return true;
        }

        return false;
    }
}
