/*
 * Sprite type definitions read from a.bin: each frame lists, per animation tick, a layout of
 * sprite-sheet cells with pixel offsets, plus a hit box, and the type carries overall bounds. load
 * parses one type, reusing a SpriteSheet cached per model index in the static arrays;
 * refreshLoaded recomputes which sheet indices are in use from GameCore.isLoaded. draw looks up
 * the layout for a frame and tick, mirrors offsets and hands each cell to the shared sheet, and
 * release drops the per-type arrays.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteDef {

    /**
     * Caches indexed by model index, 32 slots. A sheet is loaded once and reused by every
     * sprite type that names it.
     */
    public static SpriteSheet[] models = new SpriteSheet[32];

    /**
     * Index 0 is set in the static block and never cleared, since refreshLoaded skips type
     * mappings to 0.
     */
    public static boolean[] modelLoaded = new boolean[32];

    /**
     * Type to sheet index, filled by load.
     */
    public static int[] modelIndexByType = new int[32];

    // Per-part layout (from a.bin)
    private short partCount;
    /**
     * Indexed by layout, not by frame: entry i is the number of cells in layout i.
     */
    private short[] partsPerFrame;
    private short[][] partSpriteIds;
    public byte[][] partOffsetX;
    public byte[][] partOffsetY;

    private short frameCount;
    /**
     * Ticks in each frame, also the length of that frame's frameParts row.
     */
    private short[] frameDurations;
    /**
     * [frame][tick] gives a layout index, read as unsigned.
     */
    private short[][] frameParts;

    public byte[] hitLeft;
    public byte[] hitRight;
    public byte[] hitTop;
    public byte[] hitBottom;

    /**
     * MovingSprite.render uses these to cull off-screen sprites.
     */
    public short boundLeft;
    public short boundRight;
    public short boundTop;
    public short boundBottom;

    public short modelIndex;
    private SpriteSheet model;

    static {
        modelLoaded[0] = true;
    }

    private SpriteDef() {
    }

    public final short getFrameCount() {
        return frameCount;
    }

    public final short getFrameDuration(int idx) {
        return frameDurations[idx];
    }

    /**
     * flags carries the frame in its low 24 bits and flip bits 31 and 30; frame is the tick. The
     * flip bits are also ORed into the cell index so the sheet mirrors each cell as well as its
     * offset.
     */
    public final void draw(Graphics g, int posX, int posY, int flags,
            int frame, int palette, int rotation) {
        int negateX = flags & (1 << 31);
        int negateY = flags & (1 << 30);
        int p = frameParts[flags & 0xffffff][frame];
        int numParts = partsPerFrame[p];

        // The clip is reset to the full screen on each call.
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        for (int i = 0; i < numParts; i++) {
            int partIdx = partSpriteIds[p][i];
            int offX = partOffsetX[p][i];
            if (negateX != 0) {
                offX = -offX;
            }
            int offY = partOffsetY[p][i];
            if (negateY != 0) {
                offY = -offY;
            }

            // Used only for rotation 270, where the part is placed at posX minus offY plus the
            // cell's row count and at posY plus offX.
            int spriteH = offY + model.rows[partIdx];

            int drawX;
            int drawY;
            if (rotation == 270) {
                drawX = posX - spriteH;
                drawY = posY + offX;
            } else {
                drawX = posX + offX;
                drawY = posY + offY;
            }

            model.draw(g, drawX, drawY, partIdx | negateX | negateY, palette,
                    rotation);
        }
    }

    /**
     * The shared sheet stays in models; only this definition's arrays and reference are dropped,
     * so draw and setFrame cannot be used afterwards.
     */
    public final void release() {
        hitLeft = null;
        hitRight = null;
        hitTop = null;
        hitBottom = null;
        for (int i = 0; i < frameParts.length; i++) {
            frameParts[i] = null;
        }
        frameParts = null;

        for (int i = 0; i < partSpriteIds.length; i++) {
            partSpriteIds[i] = null;
            partOffsetX[i] = null;
            partOffsetY[i] = null;
        }
        partSpriteIds = null;
        partOffsetX = null;
        partOffsetY = null;

        partsPerFrame = null;
        frameDurations = null;
        model = null;
    }

    /**
     * Type 0 is skipped and model 0 stays loaded. A model that several types share stays loaded
     * while any active type uses it, so the inactive types are cleared first.
     */
    public static final void refreshLoaded() {
        // Example: types 3 and 5 both use sheet 2; with only type 5 loaded, the first pass clears
        // sheet 2 and the second sets it again.
        for (int i = 1; i < 32; i++) {
            if (!GameCore.isLoaded(i) && modelIndexByType[i] != 0) {
                modelLoaded[modelIndexByType[i]] = false;
            }
        }
        for (int i = 1; i < 32; i++) {
            if (GameCore.isLoaded(i)) {
                modelLoaded[modelIndexByType[i]] = true;
            }
        }
    }

    /**
     * Reads sheet index, layout count, per layout a cell count and (cell, x, y) bytes, four
     * skipped bytes, frame count, per frame four hit bytes, tick count and one layout per tick,
     * then four bound shorts.
     */
    public static final SpriteDef load(int type) {
        SpriteDef def = new SpriteDef();
        try {
            InputStream in = GameMIDlet.openResource("/res/a.bin", type);

            def.modelIndex = GameMIDlet.readShort(in);
            // A sheet is read only on first use of its index.
            if (models[def.modelIndex] == null) {
                models[def.modelIndex] = SpriteSheet.load(def.modelIndex);
            }
            modelLoaded[def.modelIndex] = true;
            def.model = models[def.modelIndex];
            modelIndexByType[type] = def.modelIndex;

            def.partCount = GameMIDlet.readShort(in);

            def.partsPerFrame = new short[def.partCount];
            def.partSpriteIds = new short[def.partCount][];
            def.partOffsetX = new byte[def.partCount][];
            def.partOffsetY = new byte[def.partCount][];

            for (int i = 0; i < def.partCount; i++) {
                def.partsPerFrame[i] = GameMIDlet.readShort(in);
                def.partSpriteIds[i] = new short[def.partsPerFrame[i]];
                def.partOffsetX[i] = new byte[def.partsPerFrame[i]];
                def.partOffsetY[i] = new byte[def.partsPerFrame[i]];

                for (int j = 0; j < def.partsPerFrame[i]; j++) {
                    def.partSpriteIds[i][j] = GameMIDlet.readByte(in);
                    // readByte gives a signed value; adding 256 maps -56 to 200, so indices span 0
                    // to 255.
                    if (def.partSpriteIds[i][j] < 0) {
                        def.partSpriteIds[i][j] += 256;
                    }
                    def.partOffsetX[i][j] = GameMIDlet.readByte(in);
                    def.partOffsetY[i][j] = GameMIDlet.readByte(in);
                }
            }

            // Skip four bytes
            in.read();
            in.read();
            in.read();
            in.read();

            def.frameCount = GameMIDlet.readShort(in);

            def.hitLeft = new byte[def.frameCount];
            def.hitRight = new byte[def.frameCount];
            def.hitTop = new byte[def.frameCount];
            def.hitBottom = new byte[def.frameCount];
            def.frameDurations = new short[def.frameCount];
            def.frameParts = new short[def.frameCount][];

            for (int i = 0; i < def.frameCount; i++) {
                def.hitLeft[i] = GameMIDlet.readByte(in);
                def.hitRight[i] = GameMIDlet.readByte(in);
                def.hitTop[i] = GameMIDlet.readByte(in);
                def.hitBottom[i] = GameMIDlet.readByte(in);
                def.frameDurations[i] = GameMIDlet.readShort(in);
                def.frameParts[i] = new short[def.frameDurations[i]];

                for (int j = 0; j < def.frameDurations[i]; j++) {
                    def.frameParts[i][j] = GameMIDlet.readByte(in);
                    if (def.frameParts[i][j] < 0) {
                        def.frameParts[i][j] += 256;
                    }
                }
            }

            def.boundLeft = GameMIDlet.readShort(in);
            def.boundRight = GameMIDlet.readShort(in);
            def.boundTop = GameMIDlet.readShort(in);
            def.boundBottom = GameMIDlet.readShort(in);
            // Once the sheet reference is held, modelIndex goes back to 0. The sheet index stays
            // in modelIndexByType.
            def.modelIndex = 0;
            in.close();
            return def;
        } catch (Exception e) {
            // Any read failure returns null; cache entries written before it remain.
            return null;
        }
    }
}
