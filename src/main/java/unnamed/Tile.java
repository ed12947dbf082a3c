/*
 * Loads a sprite description from numbered resources and draws it either through a shared Painter
 * or into a bounding box. readData parses frame rectangles, sequences of positioned entries and
 * part lists. loadSprite then adds either an encoded sheet image per set (flag 256) or palettes
 * plus palette-indexed pixel data (flag 128). drawFrame walks one sequence's entries, folds the
 * caller's mirror and axis-swap bits into each entry's offset and orientation, and either paints
 * the frame or, in renderMode 2, merges its rectangle into the static bounds array. decodeFrame
 * turns raw or run-length palette bytes into an ARGB buffer that is already oriented. renderMode,
 * bounds, the clip fields and renderer are static and so shared by every instance, and setRenderer
 * must run before anything is painted.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Each instance starts with only its constructor flags. loadSprite fills the tables and images and
 * sets bit 4096, and clearData drops them again, so the query and draw methods need a completed
 * load in between.
 */
public final class Tile implements LayoutConstants {
    /**
     * Static, so shared by all tiles: 0 paints through renderer and 2 makes drawFrame only grow
     * bounds. renderToBuffer is the only writer shown, and it restores the previous value
     * afterwards.
     */
    private static int renderMode;
    /**
     * Shared scratch array returned by renderToBuffer and getEntryOffset. Each call on any tile
     * overwrites it, so callers must read it before the next call. drawAnchored treats [0] and [2]
     * as horizontal edges and [1] and [3] as vertical ones.
     */
    static int[] bounds = new int[4];
    /**
     * Painter used for every draw in renderMode 0, shared by all tiles; it must be set before the
     * first paint.
     */
    private static Painter renderer;
    /**
     * Indexed by the 3-bit orientation (1 mirrors x, 2 mirrors y, 4 swaps axes, as drawFrame
     * applies them to offsets). The looked-up value is the transform argument handed to
     * drawSprite.
     */
    private static int[] orientTable = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Bit field read across the class. The low three bits plus one give the number of image or
     * palette sets. Bit 16 selects 16-bit source positions, 32 selects 16-bit entry offsets and 64
     * means parts have no offsets. readData adds 128 (palette pixels) or 256 (encoded image). 512
     * caches frames at load, 1024 then drops the pixel bytes, 8192 makes draws build cached
     * images, 16384 switches branches in decodeFrame and 4096 marks a finished load.
     */
    int flags;
    /**
     * frameCount rectangles indexed by frame. Source positions in the sheet are 16-bit arrays when
     * flag 16 is set, otherwise bytes read unsigned. Widths and heights are read unsigned, so a
     * frame is at most 255 pixels on a side.
     */
    private int frameCount;
    private short[] srcX16;
    private short[] srcY16;
    private byte[] srcX;
    private byte[] srcY;
    private byte[] frameWidth;
    private byte[] frameHeight;
    private int seqCount;
    /**
     * seqCount + 1 prefix sums: sequence s owns entries seqStart[s] to seqStart[s + 1] - 1. For
     * example, lengths 3, 0, 2 give {0, 3, 3, 5}, so sequence 1 is empty.
     */
    private short[] seqStart;
    private int entryCount;
    /**
     * Per-entry arrays indexed by the global entry number. They hold signed offsets from the draw
     * origin (shorts when flag 32 is set), a frame index read unsigned (so up to 256 frames) and
     * the entry's own orientation bits.
     */
    private short[] entryX16;
    private short[] entryY16;
    private byte[] entryX;
    private byte[] entryY;
    private byte[] entryFrame;
    private byte[] entryFlags;
    private int partCount;
    /**
     * Prefix sums laid out like seqStart, over part elements: part p owns elements partStart[p] to
     * partStart[p + 1] - 1.
     */
    short[] partStart;
    private int partElemCount;
    /**
     * Per part element: a signed offset (absent when flag 64 is set), the sequence that drawPart
     * draws, a byte returned by getPartParam, and orientation bits composed with the caller's
     * mode.
     */
    private byte[] partDx;
    private byte[] partDy;
    byte[] partElement;
    private byte[] partParam;
    private byte[] partFlags;
    /**
     * Index of the active image or palette set. drawFrame, decodeFrame and createFrameImage read
     * it; only selectSet changes it.
     */
    private int currentSet;
    /**
     * One decoded sheet per set in image mode. Only slot 0 is decoded at load; the others are
     * decoded on their first selectSet.
     */
    private Display2[] images;
    /**
     * Encoded bytes of set 0's image. They are kept only when there are several sets, so selectSet
     * can patch and decode them again.
     */
    private byte[] rawImage;
    /**
     * Per-set byte segments that selectSet copies into rawImage at offset 41 before decoding that
     * set.
     */
    private byte[][] rawImages;
    /**
     * Palette mode cache of frame images, indexed [set][frame] and filled by createFrameImage.
     */
    private Display2[][] frameCache;
    /**
     * First header byte of the palette resource: 24 stores one index byte per pixel and 50 is
     * run-length coded.
     */
    private int pixelMode;
    /**
     * Start of each frame's bytes in pixelData, plus a final entry equal to the total length.
     */
    private int[] frameOffsets;
    private byte[] pixelData;
    /**
     * One ARGB palette per set, chosen by currentSet when a frame is decoded.
     */
    private int[][] palettes;
    /**
     * -1 disables remapping. Any other value selects the remapTables row that drawFrame uses to
     * replace each entry's frame index.
     */
    int paletteOverride = -1;
    private int extraPaletteCount = 0;
    /**
     * extraPaletteCount tables of frameCount bytes each, read at the end of readData.
     */
    private byte[][] remapTables;
    /**
     * Written by decodeFrame to the full output size before each decode. No shown code narrows
     * them.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;

    /**
     * Stores the painter in a static field, so one painter serves every tile. drawFrame calls it
     * whenever renderMode is 0, so this must run before the first paint.
     */
    static void setRenderer(Painter painter) {
        renderer = painter;
    }

    /**
     * The low three bits and options such as 16, 32 and 64 come from the caller and must be set
     * before loading, because readData branches on them. readData itself adds 128 or 256 from the
     * data.
     */
    Tile(int flags) {
        this.flags = flags;
    }

    /**
     * Releases every loaded array and clears the load-complete bit (-4097 is every bit except
     * 4096), so a later loadSprite can fill the tile again. Counts, currentSet, paletteOverride
     * and the other flag bits keep their values.
     */
    final void clearData() {
        this.srcX16 = null;
        this.srcY16 = null;
        this.srcX = null;
        this.srcY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.seqStart = null;
        this.entryX16 = null;
        this.entryY16 = null;
        this.entryX = null;
        this.entryY = null;
        this.entryFrame = null;
        this.entryFlags = null;
        this.partStart = null;
        this.partDx = null;
        this.partDy = null;
        this.partElement = null;
        this.partParam = null;
        this.partFlags = null;
        this.images = null;
        this.rawImage = null;
        this.rawImages = null;
        this.frameCache = null;
        this.frameOffsets = null;
        this.pixelData = null;
        this.palettes = null;
        this.remapTables = null;
        this.flags &= -4097;
        // Only a request; the VM may collect later or not at all.
        System.gc();
    }

    /**
     * Returns the signed x offset of the first entry of sequence frame. Byte offsets range from
     * -128 to 127, and 16-bit ones (flag 32) from -32768 to 32767.
     */
    public final int getEntryX(int frame) {
        short entry = this.seqStart[frame];
        if ((this.flags & 32) == 0) return this.entryX[entry];
        return this.entryX16[entry];
    }

    /**
     * Looks only at the sequence's first entry and returns the width of the frame it references,
     * read unsigned, so 0 to 255.
     */
    public final int getFrameWidth(int frame) {
        short entry = this.seqStart[frame];
        int element = (this.entryFrame[entry] & 255);
        return (this.frameWidth[element] & 255);
    }

    /**
     * index counts entries from the start of sequence frame, so index 0 names the same frame that
     * getFrameWidth measures. Valid indexes run from 0 to the sequence length minus one.
     */
    public final int getFrameHeight(int frame, int index) {
        int offset = this.seqStart[frame] + index;
        int element = (this.entryFrame[offset] & 255);
        return (this.frameHeight[element] & 255);
    }

    /**
     * Composes two 3-bit orientations (1 mirror x, 2 mirror y, 4 swap axes). Without a swap in i,
     * the bits simply XOR. With a swap, i1's mirrors act on the swapped axes, so its x mirror
     * toggles i's y bit and vice versa, and a swap in i1 toggles all three bits. Example: i = 5
     * and i1 = 1 give 5 ^ 2 = 7; i = 5 and i1 = 4 give 5 ^ 7 = 2.
     */
    private static int combineFlags(int i, int i1) {
        if ((i & 4) == 0) return i ^ i1;
        if ((i1 & 1) != 0) i ^= 2;
        if ((i1 & 2) != 0) i ^= 1;
        if ((i1 & 4) != 0) i ^= 7;
        return i;
    }

    /**
     * Draws element offset of part. The element byte names a sequence for drawFrame. It is placed
     * at the element's signed offset unless flag 64 marks parts as offset-free, and its
     * orientation bits are composed with the caller's mode.
     */
    final void drawPart(int part, int offset, int x, int y, int mode) {
        int pos = this.partStart[part] + offset;
        if ((this.flags & 64) == 0) drawFrame((this.partElement[pos] & 255), x + this.partDx[pos], y + this.partDy[pos], combineFlags(this.partFlags[pos], mode));
        else drawFrame((this.partElement[pos] & 255), x, y, combineFlags(this.partFlags[pos], mode));
    }

    /**
     * Measures sequence frame at the origin with no orientation, then shifts the draw so the
     * chosen point lands on (x, y). Mode bit 2 picks the right edge, else bit 1 the horizontal
     * centre, else the left edge. Bit 32 picks the bottom, else bit 16 the middle, else the top.
     */
    final void drawAnchored(int frame, int x, int y, int mode) {
        renderToBuffer(frame, 0, 0, 0);
        int offX;
        // The centre case below computes (bounds[0] + bounds[2]) >> 1, because + binds tighter
        // than >>. Edges -4 and 10 give 3, so the sequence is drawn at x - 3.
        if ((mode & 2) != 0) offX = bounds[2];
        else if ((mode & 1) != 0) offX = bounds[0] + bounds[2] >> 1;
        else offX = bounds[0];
        int offY;
        if ((mode & 32) != 0) offY = bounds[3];
        else if ((mode & 16) != 0) offY = bounds[1] + bounds[3] >> 1;
        else offY = bounds[1];
        // The anchor bits are not passed on: the sequence is painted with orientation 0, matching
        // how it was measured.
        drawFrame(frame, x - offX, y - offY, 0);
    }

    final void drawFrame(int frame, int ox, int oy, int mode) {
        // The entry count is the gap between this prefix sum and the next, so frame must be below
        // seqCount.
        int entries = this.seqStart[frame + 1] - this.seqStart[frame];
        for (int entry = 0; entry < entries; entry++) {
            int index = (entry);
            Tile tile = (this);
            // slot is the global entry index into the per-entry arrays.
            int slot = tile.seqStart[frame] + index;
            int dx;
            int dy;
            if ((tile.flags & 32) == 0) {
                dx = tile.entryX[slot];
                dy = tile.entryY[slot];
            } else {
                dx = tile.entryX16[slot];
                dy = tile.entryY16[slot];
            }
            int frameIdx = tile.entryFrame[slot] & 255;
            int bits = tile.entryFlags[slot] & 255;
            // Only the low three mode bits (mirror x, mirror y, swap) transform the entry; other
            // bits are ignored here.
            if ((mode & 7) != 0) {
                int w;
                int h;
                // w and h are the entry's size as placed: an entry that itself swaps axes (bit 4)
                // occupies height by width.
                if ((bits & 4) == 0) {
                    w = tile.frameWidth[frameIdx] & 255;
                    h = tile.frameHeight[frameIdx] & 255;
                } else {
                    w = tile.frameHeight[frameIdx] & 255;
                    h = tile.frameWidth[frameIdx] & 255;
                }
                // Mirroring about the origin also shifts by the entry's size, so its far edge
                // lands where the near edge was. dx = 3 with w = 10 spans 3..13 and becomes -13,
                // spanning -13..-3.
                if ((mode & 1) != 0) dx =  -dx - w;
                if ((mode & 2) != 0) dy =  -dy - h;
                // Swapping axes works on the already mirrored values: the new x is the negated y
                // minus the height, and the new y is the old x.
                if ((mode & 4) != 0) {
                    int swap = dx;
                    dx =  -dy - h;
                    dy = swap;
                }
                // Folds the caller's orientation into the entry's own, so the frame image is
                // transformed to match its moved position.
                bits = combineFlags(bits, mode);
            }
            int orientBits = bits;
            int py = oy + dy;
            int px = ox + dx;
            int tileIdx = frameIdx;
            Tile sprite = tile;
            // An active remap table replaces the frame index before any drawing or measuring.
            // Offsets and orientation still come from the entry.
            if (tile.paletteOverride >= 0) tileIdx = sprite.remapTables[tile.paletteOverride][tileIdx] & 255;
            // renderMode 0 paints through renderer and 2 only measures; any other value does
            // nothing here.
            if (renderMode == 0) {
                // Image mode cuts the frame out of the current set's sheet at its stored source
                // position, using 16-bit positions when flag 16 is set. 20 is the anchor argument
                // passed with every sprite draw.
                if ((sprite.flags & 128) == 0) {
                    Display2 img = sprite.images[sprite.currentSet];
                    if ((sprite.flags & 16) == 0) renderer.drawSprite(img, sprite.srcX[tileIdx] & 255, sprite.srcY[tileIdx] & 255, sprite.frameWidth[tileIdx] & 255, sprite.frameHeight[tileIdx] & 255, orientTable[orientBits], px, py, 20);
                    else renderer.drawSprite(img, sprite.srcX16[tileIdx] & 65535, sprite.srcY16[tileIdx] & 65535, sprite.frameWidth[tileIdx] & 255, sprite.frameHeight[tileIdx] & 255, orientTable[orientBits], px, py, 20);
                } else {
                    Display2 img = null;
                    // Palette mode prefers a cached image for the current set. The cache may not
                    // exist yet if createFrameImage has not run.
                    if (sprite.frameCache != null && sprite.frameCache[sprite.currentSet] != null) img = sprite.frameCache[sprite.currentSet][tileIdx];
                    if (img == null) {
                        int fw = sprite.frameWidth[tileIdx] & 255;
                        int fh = sprite.frameHeight[tileIdx] & 255;
                        // Without flag 8192, the frame is decoded into a fresh buffer on every
                        // draw, already oriented, so the buffer's row length is the height when
                        // axes are swapped.
                        if ((sprite.flags & 8192) == 0) {
                            int[] pixels = sprite.decodeFrame(tileIdx, orientBits);
                            if ((orientBits & 4) == 0) renderer.drawPixels(pixels, fw, px, py, fw, fh);
                            else renderer.drawPixels(pixels, fh, px, py, fh, fw);
                            // continue skips the drawSprite below, which would apply the
                            // orientation a second time.
                            continue;
                        } else {

                        // With flag 8192, the frame is decoded once, unoriented, into the cache,
                        // and drawSprite applies the orientation as it does for sheets.
                        img = sprite.createFrameImage(tileIdx);
                    }
                    }
                    // Cached images hold exactly one frame, so the source rectangle always starts
                    // at 0, 0.
                    renderer.drawSprite(img, 0, 0, sprite.frameWidth[tileIdx] & 255, sprite.frameHeight[tileIdx] & 255, orientTable[orientBits], px, py, 20);
                }
            } else if (renderMode == 2) {
                // Measuring: the placed rectangle, with width and height swapped for a swapped
                // entry, is built in GameController.pathCosts and merged into bounds by unionRect.
                int fw = sprite.frameWidth[tileIdx] & 255;
                int fh = sprite.frameHeight[tileIdx] & 255;
                if ((orientBits & 4) != 0) {
                    int tmp = fw;
                    fw = fh;
                    fh = tmp;
                }
                GameController.unionRect(bounds, bounds, GameController.setRect(GameController.pathCosts, px, py, fw, fh));
            }
        }
    }

    /**
     * Same result as getPartElement: the sequence index stored in element offset of part.
     */
    public final int getPartEntry(int part, int offset) {
        int pos = this.partStart[part] + offset;
        return (this.partElement[pos] & 255);
    }

    /**
     * Parses the sprite table from reader in a fixed order. Every count is an unsigned 16-bit
     * value, and every per-sequence or per-part length is a single unsigned byte. Any exception is
     * printed and swallowed: fields read so far stay set and later ones keep their previous
     * values.
     */
    final void readData(ResourceReader reader) {
        try {
            // A leading 1 marks palette pixel data (flag 128); any other value marks an encoded
            // image (flag 256). The bit is ORed in and clearData does not clear either one, so a
            // reloaded tile keeps any earlier bit.
            if (reader.read() == 1) this.flags |= 128;
            else this.flags |= 256;
            this.frameCount = reader.readUShort() & 65535;
            // Source positions exist only for sheet images. Palette frames become whole images of
            // their own, so they have none.
            if ((this.flags & 128) == 0) if ((this.flags & 16) == 0) {
                this.srcX = ResourceUtil.readBytes(reader, this.frameCount, (byte[]) null);
                this.srcY = ResourceUtil.readBytes(reader, this.frameCount, (byte[]) null);
            } else {
                this.srcX16 = ResourceUtil.readShorts(reader, this.frameCount, (short[]) null);
                this.srcY16 = ResourceUtil.readShorts(reader, this.frameCount, (short[]) null);
            }
            this.frameWidth = ResourceUtil.readBytes(reader, this.frameCount, (byte[]) null);
            this.frameHeight = ResourceUtil.readBytes(reader, this.frameCount, (byte[]) null);
            this.seqCount = reader.readUShort() & 65535;
            // One length byte per sequence is summed into seqCount + 1 start values; bytes 2, 4
            // give {0, 2, 6}. A sequence holds at most 255 entries, and since starts are shorts, a
            // running total above 32767 wraps negative.
            this.seqStart = new short[this.seqCount + 1];
            this.seqStart[0] = 0;
            int seqSum = 0;
            for (int seq = 1; seq <= this.seqCount; seq++) {
                seqSum += reader.read() & 255;
                this.seqStart[seq] = (short)seqSum;
            }
            this.entryCount = reader.readUShort() & 65535;
            // Offsets are bytes or shorts depending on flag 32, which the caller sets before
            // loading.
            if ((this.flags & 32) == 0) {
                this.entryX = ResourceUtil.readBytes(reader, this.entryCount, (byte[]) null);
                this.entryY = ResourceUtil.readBytes(reader, this.entryCount, (byte[]) null);
            } else {
                this.entryX16 = ResourceUtil.readShorts(reader, this.entryCount, (short[]) null);
                this.entryY16 = ResourceUtil.readShorts(reader, this.entryCount, (short[]) null);
            }
            this.entryFrame = ResourceUtil.readBytes(reader, this.entryCount, (byte[]) null);
            this.entryFlags = ResourceUtil.readBytes(reader, this.entryCount, (byte[]) null);
            this.partCount = reader.readUShort() & 65535;
            // Parts use the same prefix-sum layout as sequences.
            this.partStart = new short[this.partCount + 1];
            this.partStart[0] = 0;
            int partSum = 0;
            for (int part = 1; part <= this.partCount; part++) {
                partSum += reader.read() & 255;
                this.partStart[part] = (short)partSum;
            }
            this.partElemCount = reader.readUShort() & 65535;
            // With flag 64, parts carry no offsets and drawPart places each element at the
            // caller's point.
            if ((this.flags & 64) == 0) {
                this.partDx = ResourceUtil.readBytes(reader, this.partElemCount, (byte[]) null);
                this.partDy = ResourceUtil.readBytes(reader, this.partElemCount, (byte[]) null);
            }
            this.partElement = ResourceUtil.readBytes(reader, this.partElemCount, (byte[]) null);
            this.partParam = ResourceUtil.readBytes(reader, this.partElemCount, (byte[]) null);
            this.partFlags = ResourceUtil.readBytes(reader, this.partElemCount, (byte[]) null);
            // A count byte follows, then one table of frameCount bytes per remap, each mapping a
            // frame index to its replacement for paletteOverride.
            this.extraPaletteCount = (short)(reader.read() & 255);
            if (this.extraPaletteCount > 0) {
                this.remapTables = new byte[this.extraPaletteCount][];
                for (int remap = 0; remap < this.extraPaletteCount; remap++) this.remapTables[remap] = ResourceUtil.readBytes(reader, this.frameCount, (byte[]) null);
            }
        }
        catch (Exception e) {
            // The message and stack trace are printed, but the caller is not told that loading
            // stopped.
            System.out.println(new StringBuffer().append("XSprite.LoadData:").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Replaces images with a one-slot array holding the named image. If loading throws, the
     * previous array is kept and the error printed.
     */
    final void loadImage(String name) {
        try {
            System.gc();
            this.images = new Display2[] { ImageLoader.loadImage(name) };
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadGraphicsImage(").append(name).append(")").append(":").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Resource index holds the table for readData and index + 1 holds the image or palette data;
     * extra sets use the indexes after that. An exception in any step is printed and skips the
     * remaining steps, including the load-complete bit.
     */
    final void loadSprite(int index) {
        try {
            ResourceReader reader = new ResourceReader(index);
            readData(reader);
            reader.close();
            // The set count comes from the low flag bits; flags & 7 == 2 means three sets.
            int imageCount = (flags & 7) + 1;
            if ((flags & 0x100) != 0) {
                // Encoded image mode: resource index + 1 is a full image for set 0.
                rawImage = ResourceReader.loadBytes(index + 1);
                if (imageCount > 1) {
                    // With several sets, set 0's bytes at offset 41 are saved, sized by resource
                    // index + 2, so selectSet can restore them after another set has overwritten
                    // that region. Sets 1 upward are read from index + 2 onward.
                    rawImages = new byte[imageCount][];
                    ResourceReader reader2 = new ResourceReader(index + 2);
                    int firstLen = reader2.getSize();
                    reader2.close();
                    rawImages[0] = new byte[firstLen];
                    System.arraycopy(rawImage, 41, rawImages[0], 0, firstLen);
                    for (int frame = 1; frame < imageCount; frame++) rawImages[frame] = ResourceReader.loadBytes(index + frame + 1);
                }
                // Only set 0 is decoded now; selectSet decodes the others on demand.
                images = new Display2[imageCount];
                images[0] = ImageLoader.decodeImage(rawImage, rawImage.length);
                // A single set never needs patching, so its encoded bytes are released.
                if (imageCount == 1) {
                    rawImage = null;
                    System.gc();
                }
            } else if ((flags & 0x80) != 0) {
                // Palette mode: resource index + 1 starts with four header bytes: pixel mode,
                // palette format, palette count and entries per palette.
                ResourceReader paletteStream = new ResourceReader(index + 1);
                ResourceReader stream = paletteStream;
                Tile tile = this;
                try {
                    tile.pixelMode = stream.read() & 255;
                    int format = stream.read() & 255;
                    int paletteCount = stream.read() & 255;
                    int paletteSize = stream.read() & 255;
                    tile.palettes = new int[paletteCount][];
                    for (int pal = 0; pal < paletteCount; pal++) {
                        tile.palettes[pal] = new int[paletteSize];
                        switch (format) {
                        // Format 5 stores 16-bit 5-6-5 colors, which are widened to opaque ARGB by
                        // placing each field at the top of its 8-bit channel; 0xFFFF becomes
                        // 0xFFF8FCF8.
                        case 5:
                            short[] shorts = ResourceUtil.readShorts(stream, paletteSize, (short[]) null);
                            for (int c = 0; c < paletteSize; c++) {
                                short px16;
                                int argb;
                                // This one code maps to 16711935, whose alpha byte is zero, so
                                // images built by createRGBImage show it as transparent. Every
                                // other format-5 entry is opaque and negative as an int.
                                if (((px16 = shorts[c]) & '\uffff') == '\uf81f') argb = 16711935;
                                else argb =  -16777216 | (px16 & '\uf800') << 8 | (px16 & 2016) << 5 | (px16 & 31) << 3;
                                tile.palettes[pal][c] = argb;
                            }
                            break;
                        // Format 129 stores full 32-bit ARGB values, used as read.
                        case 129:
                            for (int c = 0; c < paletteSize; c++) tile.palettes[pal][c] = stream.readInt32();
                            break;
                        // Any other format reads no palette bytes and leaves the palette
                        // zero-filled, so the bytes that follow are taken as frame lengths.
                        default:

                            break;
                        }
                    }
                    // Per-frame byte lengths become start offsets plus a final total, so frame f's
                    // bytes run from frameOffsets[f] to frameOffsets[f + 1]. Lengths 10 and 6 give
                    // {0, 10, 16}.
                    tile.frameOffsets = new int[tile.frameCount + 1];
                    int total = 0;
                    for (int f = 0; f < tile.frameCount; f++) {
                        tile.frameOffsets[f] = total;
                        total += stream.readUShort() & 65535;
                    }
                    tile.frameOffsets[tile.frameCount] = total;
                    tile.pixelData = ResourceUtil.readBytes(stream, total, (byte[]) null);
                } catch (Exception e) {
                    // Errors are printed but loading continues, so missing palettes or pixels only
                    // surface when a frame is decoded.
                    System.out.println(new StringBuffer().append("XSprite.LoadGraphics:").append(e).toString());
                    e.printStackTrace();
                }
                paletteStream.close();
                // Flag 512 builds an image now for every frame an entry references, for the
                // current set only.
                if ((flags & 0x200) != 0) cacheAllFrames();
                // Flag 1024 then frees the pixel bytes. decodeFrame reads them, so from here only
                // cached images can be drawn.
                if ((flags & 0x400) != 0) {
                    frameOffsets = null;
                    pixelData = null;
                }
            }
            // Set even when the palette data failed to read, because that inner error was caught
            // above.
            flags |= 0x1000;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Load:").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Measures sequence frame as drawn at (x, y) with mode, without painting anything. bounds is
     * reset through setRect, and renderMode is switched to 2 for the walk and restored afterwards.
     * The shared array is returned, so the next measure or getEntryOffset on any tile overwrites
     * the result.
     */
    final int[] renderToBuffer(int frame, int x, int y, int mode) {
        GameController.setRect(bounds, 536870912, 536870912, -1073741824, -1073741824);
        int savedMode = renderMode;
        renderMode = 2;
        drawFrame(frame, x, y, mode);
        renderMode = savedMode;
        return bounds;
    }

    /**
     * Writes the first entry's signed offset plus the origin into bounds[0] and bounds[1] and
     * returns the shared array. bounds[2] and bounds[3] keep whatever the last measure left.
     */
    final int[] getEntryOffset(int frame, int ox, int oy) {
        short s = this.seqStart[frame];
        if ((this.flags & 32) == 0) {
            bounds[0] = this.entryX[s] + ox;
            bounds[1] = this.entryY[s] + oy;
        } else {
            bounds[0] = this.entryX16[s] + ox;
            bounds[1] = this.entryY16[s] + oy;
        }
        return bounds;
    }

    /**
     * Element count of part, taken from the prefix sums; starts {0, 3, 7} give part 1 four
     * elements.
     */
    final int getPartCount(int part) {
        return this.partStart[part + 1] - this.partStart[part];
    }

    /**
     * The unsigned parameter byte of element offset of part, 0 to 255; no drawing code reads it.
     */
    final int getPartParam(int part, int offset) {
        return this.partParam[this.partStart[part] + offset] & 255;
    }

    final int getPartElement(int part, int offset) {
        return this.partElement[this.partStart[part] + offset] & 255;
    }

    // Other names the game calls some of these by.
    final int frameWidth(int frame) { return getFrameWidth(frame); }
    final int frameHeight(int frame, int index) { return getFrameHeight(frame, index); }
    /**
     * Returns the height, like frameHeight.
     */
    final int frameSize(int frame, int index) { return getFrameHeight(frame, index); }
    final int frameCount(int part) { return getPartCount(part); }
    final void drawAnimation(int part, int offset, int x, int y, int mode) { drawPart(part, offset, x, y, mode); }
    final void drawAnimFrame(int part, int offset, int x, int y, int mode) { drawPart(part, offset, x, y, mode); }
    final void drawAt(int frame, int x, int y, int mode) { drawAnchored(frame, x, y, mode); }
    final int frameIndex(int part, int offset) { return getPartElement(part, offset); }
    final int frameOf(int part, int offset) { return getPartElement(part, offset); }
    final int[] anchorOf(int frame, int ox, int oy) { return getEntryOffset(frame, ox, oy); }
    static void setPainter(Painter painter) { setRenderer(painter); }

    /**
     * Expands one palette frame into a new width × height ARGB buffer, laid out as it appears
     * after transform (bits 1, 2 and 4 as in drawFrame). The switch on transform picks the first
     * destination pixel, the step between pixels of one source row and the jump between rows, so
     * the source is always read forward in storage order. In renderMode 0, plain palette colors
     * are written.
     */
    private int[] decodeFrame(int frame, int transform) {
        int width = this.frameWidth[frame] & 255;
        int height = this.frameHeight[frame] & 255;
        int[] palette = this.palettes[this.currentSet];
        int[] pixels = new int[width * height];
        // size of the output buffer after the orientation is applied
        int dstW = width;
        int dstH = height;
        if ((transform & 4) != 0) {
            dstW = height;
            dstH = width;
        }
        int clipW = dstW;
        int clipH = dstH;
        // The clip is reset to the whole buffer and cx and cy are 0, so the full frame is decoded.
        clipLeft = 0;
        clipTop = 0;
        clipRight = clipW;
        clipBottom = clipH;
        int frameOffset = this.frameOffsets[frame];
        int cx = Math.max(0, 0);
        int cy = Math.max(0, 0);
        int limitW;
        int limitH;
        if ((transform & 4) != 0) {
            limitW = height;
            limitH = width;
        } else {
            limitW = width;
            limitH = height;
        }
        // With no narrower clip, cw equals dstW and ch equals dstH; a 4×2 frame with transform 4
        // gives cw 2 and ch 4.
        int cw = Math.min(clipRight, limitW) - cx;
        int ch = Math.min(clipBottom, limitH) - cy;
        if (cw > 0 && ch > 0) {
            int dstPos = 0;
            int dstSkip = 0;
            int dstStep = 0;
            int srcPos = 0;
            int srcSkip = 0;
            int count = 0;
            // Cases 0 to 3 map each source row to a destination row (count rows of cw pixels).
            // Cases 4 to 7 swap axes and map each source row to a destination column (count = cw
            // columns of ch pixels), stepping by dstW. With the full clip, every srcPos and
            // srcSkip is 0.
            switch (transform) {
            case 0:
                dstPos = cy * dstW + cx;
                dstSkip = dstW - cw;
                dstStep = 1;
                srcPos = cy * width + cx;
                srcSkip = width - cw;
                count = ch;
                break;
            // Mirror x: start at the right end of the row and step left. After a row of a 4-wide
            // frame, dp is one left of that row, and adding dstW + cw = 8 reaches the right end of
            // the next row.
            case 1:
                dstPos = cy * dstW + cx + cw - 1;
                dstSkip = dstW + cw;
                dstStep = -1;
                srcPos = cy * width + width - cx - cw;
                srcSkip = width - cw;
                count = ch;
                break;
            // Mirror y: start at the bottom row and step right. After a row, dp is one row further
            // on, and -dstW - cw jumps back two rows to the start of the row above.
            case 2:
                dstPos = (cy + ch - 1) * dstW + cx;
                dstSkip =  -dstW - cw;
                dstStep = 1;
                srcPos = (height - cy - ch) * width + cx;
                srcSkip = width - cw;
                count = ch;
                break;
            // Both mirrors: start at the last pixel and walk backwards through the buffer. After a
            // row, dp is already at the end of the row above, so the jump -dstW + cw is 0.
            case 3:
                dstPos = (cy + ch - 1) * dstW + cx + cw - 1;
                dstSkip =  -dstW + cw;
                dstStep = -1;
                srcPos = (height - cy - ch) * width + width - cx - cw;
                srcSkip = width - cw;
                count = ch;
                break;
            // For a 4×2 source (2 wide once swapped), the first source row fills the right column
            // top-down at 1, 3, 5, 7. Then -ch * dstW - 1 = -9 moves dp from 9 to 0, the top of
            // the left column.
            case 4:
                dstPos = cy * dstW + cx + cw - 1;
                dstSkip =  -ch * dstW - 1;
                dstStep = dstW;
                srcPos = (height - cx - cw) * width + cy;
                srcSkip = width - ch;
                count = cw;
                break;
            // For the same frame, the first source row fills the right column bottom-up at 7, 5,
            // 3, 1. Then ch * dstW - 1 = 7 moves dp from -1 to 6, the bottom of the left column.
            case 5:
                dstPos = (cy + ch - 1) * dstW + cx + cw - 1;
                dstSkip = ch * dstW - 1;
                dstStep = -dstW;
                srcPos = (height - cx - cw) * width + width - cy - ch;
                srcSkip = width - ch;
                count = cw;
                break;
            // For the same frame, the first source row fills the left column top-down at 0, 2, 4,
            // 6. Then -8 + 1 moves dp from 8 to 1, the top of the right column.
            case 6:
                dstPos = cy * dstW + cx;
                dstSkip =  -ch * dstW + 1;
                dstStep = dstW;
                srcPos = cx * width + cy;
                srcSkip = width - ch;
                count = cw;
                break;
            // For the same frame, the first source row fills the left column bottom-up at 6, 4, 2,
            // 0. Then 8 + 1 moves dp from -2 to 7, the bottom of the right column.
            case 7:
                dstPos = (cy + ch - 1) * dstW + cx;
                dstSkip = ch * dstW + 1;
                dstStep = -dstW;
                srcPos = cx * width + width - cy - ch;
                srcSkip = width - ch;
                count = cw;
                break;
            }
            // Source pixels per row: cw for cases 0 to 3 and ch for cases 4 to 7. Once srcSkip is
            // 0, either value is the source width.
            int rowLen = width - srcSkip;
            // Mode 24 stores one palette index byte per pixel and mode 50 is run-length coded; any
            // other mode leaves the buffer all zero.
            switch (this.pixelMode) {
            case 24:
                // one palette index per pixel
                if (renderMode == 0) {
                    int row = 0;
                    int i = frameOffset + srcPos;
                    int dp = dstPos;
                    while (true) {
                        for (int x = 0; x < rowLen; x++) {
                            // Indices are read unsigned, so the palette needs an entry for the
                            // highest index the frame uses.
                            pixels[dp] = palette[this.pixelData[i++] & 255];
                            dp += dstStep;
                        }
                        // The row jump is applied only between rows, so dp never moves past the
                        // last row written.
                        if (++row >= count) break;
                        dp += dstSkip;
                        i += srcSkip;
                    }
                } else if (renderMode == 3) {
                    int row = 0;
                    int i = frameOffset + srcPos;
                    int dp = dstPos;
                    if ((this.flags & 16384) == 0) {
                        while (true) {
                            for (int x = 0; x < rowLen; x++) {
                                int pv;
                                if ((pv = palette[this.pixelData[i++] & 255]) < 0) pixels[dp] = pv;
                                dp += dstStep;
                            }
                            if (++row >= count) break;
                            dp += dstSkip;
                            i += srcSkip;
                        }
                    } else {
                        short[] alphaLUT = null;
                        while (true) {
                            for (int x = 0; x < rowLen; x++) {
                                int pv;
                                int idx = (pv = this.pixelData[i++] & 255) << 2;
                                short alpha;
                                if ((alpha = alphaLUT[idx]) != 255) {
                                    int clr = palette[pv];
                                    if (alpha == 0) pixels[dp] = clr;
                                    else {
                                        short aR = alphaLUT[idx + 1];
                                        short aG = alphaLUT[idx + 2];
                                        short aB = alphaLUT[idx + 3];
                                        int old = pixels[dp];
                                        pixels[dp] = aR + (old & 255) * alpha >> 8 & 255 | aG + (old >> 8 & 255) * alpha & '\uff00' | (aB + (old >> 16 & 255) * alpha & '\uff00') << 8;
                                    }
                                }
                                dp += dstStep;
                            }
                            if (++row >= count) break;
                            dp += dstSkip;
                            i += srcSkip;
                        }
                    }
                }
                break;
            case 50:
                // run-length encoded: a byte with the high bit set starts a run of (low bits + 1) pixels of the next byte's color
                if (renderMode == 0) {
                    // runLen holds the pixels left in the current run minus one, or -1 when no run
                    // is pending, so a run cut at a row end continues into the next row. remaining
                    // counts the source pixels to skip first: srcPos, which is 0 with the full
                    // clip.
                    int remaining = srcPos;
                    int dp = dstPos;
                    int i = frameOffset;
                    int colorIndex = 0;
                    int runLen = -1;
                    // skip the encoded pixels in front of the first visible one
                    while (remaining > 0) {
                        int code;
                        if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                            runLen = code & 127;
                            colorIndex = this.pixelData[i++] & 255;
                            // A run longer than the skip keeps its tail: a 6-pixel run (code 0x85)
                            // with 4 pixels to skip leaves runLen at 1, which is two pixels.
                            if (runLen + 1 > remaining) {
                                runLen -= remaining;
                                remaining = 0;
                            } else {
                                remaining -= runLen + 1;
                                runLen = -1;
                            }
                        } else {
                            remaining--;
                            runLen = -1;
                        }
                    }
                    int row = 0;
                    while (true) {
                        int rowLeft = rowLen;
                        // A run carried over from the previous row is finished before new codes
                        // are read, and is cut again if it is longer than this row.
                        if (runLen >= 0) {
                            int cnt;
                            if (runLen + 1 > rowLen) {
                                cnt = rowLen;
                                runLen -= rowLen;
                                rowLeft = 0;
                            } else {
                                cnt = runLen + 1;
                                rowLeft = rowLen - cnt;
                                runLen = -1;
                            }
                            int clr = palette[colorIndex];
                            while (cnt > 0) {
                                pixels[dp] = clr;
                                cnt--;
                                dp += dstStep;
                            }
                        }
                        while (rowLeft > 0) {
                            int code;
                            // A run that crosses the row end paints only the part that fits and
                            // leaves the rest in runLen.
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                int cnt;
                                if (runLen + 1 > rowLeft) {
                                    runLen -= rowLeft;
                                    cnt = rowLeft;
                                    rowLeft = 0;
                                } else {
                                    cnt = runLen + 1;
                                    rowLeft -= runLen + 1;
                                    runLen = -1;
                                }
                                int clr = palette[colorIndex];
                                while (cnt > 0) {
                                    pixels[dp] = clr;
                                    cnt--;
                                    dp += dstStep;
                                }
                            } else {
                                // A byte below 128 is a single pixel and is its own palette index.
                                // Single pixels therefore reach only entries 0 to 127, while runs,
                                // whose color is a full following byte, reach all 256.
                                pixels[dp] = palette[code];
                                dp += dstStep;
                                runLen = -1;
                                rowLeft--;
                            }
                        }
                        if (++row >= count) break;
                        dp += dstSkip;
                        int skipLeft;
                        // Skips srcSkip source pixels between rows. When a pending run covers
                        // them, or srcSkip is 0 with no run pending (0 - 0 = 0), no byte is read;
                        // this keeps the do loop from consuming the next row's first code.
                        if ((skipLeft = srcSkip - (runLen + 1)) <= 0) runLen -= srcSkip;
                        else do {
                            int code;
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                if (runLen + 1 > skipLeft) {
                                    runLen -= skipLeft;
                                    skipLeft = 0;
                                } else {
                                    skipLeft -= runLen + 1;
                                    runLen = -1;
                                }
                            } else {
                                skipLeft--;
                                runLen = -1;
                            }
                        } while (skipLeft > 0);
                    }
                } else if (renderMode == 3) {
                    int remaining = srcPos;
                    int dp = dstPos;
                    int i = frameOffset;
                    int colorIndex = 0;
                    int runLen = -1;
                    if ((this.flags & 16384) == 0) {
                        while (remaining > 0) {
                            int code;
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                if (runLen + 1 > remaining) {
                                    runLen -= remaining;
                                    remaining = 0;
                                } else {
                                    remaining -= runLen + 1;
                                    runLen = -1;
                                }
                            } else {
                                remaining--;
                                runLen = -1;
                            }
                        }
                        int row = 0;
                        while (true) {
                            int rowLeft = rowLen;
                            if (runLen >= 0) {
                                int cnt;
                                if (runLen + 1 > rowLen) {
                                    cnt = rowLen;
                                    runLen -= rowLen;
                                    rowLeft = 0;
                                } else {
                                    cnt = runLen + 1;
                                    rowLeft = rowLen - cnt;
                                    runLen = -1;
                                }
                                int clr;
                                if ((clr = palette[colorIndex]) > 0) dp += dstStep * cnt;
                                else while (cnt > 0) {
                                    pixels[dp] = clr;
                                    cnt--;
                                    dp += dstStep;
                                }
                            }
                            while (rowLeft > 0) {
                                int code;
                                if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                    runLen = code & 127;
                                    colorIndex = this.pixelData[i++] & 255;
                                    int cnt;
                                    if (runLen + 1 > rowLeft) {
                                        runLen -= rowLeft;
                                        cnt = rowLeft;
                                        rowLeft = 0;
                                    } else {
                                        cnt = runLen + 1;
                                        rowLeft -= runLen + 1;
                                        runLen = -1;
                                    }
                                    int clr;
                                    if ((clr = palette[colorIndex]) > 0) dp += dstStep * cnt;
                                    else while (cnt > 0) {
                                        pixels[dp] = clr;
                                        cnt--;
                                        dp += dstStep;
                                    }
                                } else {
                                    if ((code = palette[code]) < 0) pixels[dp] = code;
                                    dp += dstStep;
                                    runLen = -1;
                                    rowLeft--;
                                }
                            }
                            if (++row >= count) break;
                            dp += dstSkip;
                            int skipLeft;
                            if ((skipLeft = srcSkip - (runLen + 1)) <= 0) runLen -= srcSkip;
                            else do {
                                int code;
                                if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                    runLen = code & 127;
                                    colorIndex = this.pixelData[i++] & 255;
                                    if (runLen + 1 > skipLeft) {
                                        runLen -= skipLeft;
                                        skipLeft = 0;
                                    } else {
                                        skipLeft -= runLen + 1;
                                        runLen = -1;
                                    }
                                } else {
                                    skipLeft--;
                                    runLen = -1;
                                }
                            } while (skipLeft > 0);
                        }
                    } else {
                        while (remaining > 0) {
                            int code;
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                if (runLen + 1 > remaining) {
                                    runLen -= remaining;
                                    remaining = 0;
                                } else {
                                    remaining -= runLen + 1;
                                    runLen = -1;
                                }
                            } else {
                                remaining--;
                                runLen = -1;
                            }
                        }
                        short[] alphaLUT = null;
                        int row = 0;
                        while (true) {
                            int rowLeft = rowLen;
                            if (runLen >= 0) {
                                int cnt;
                                if (runLen + 1 > rowLen) {
                                    cnt = rowLen;
                                    runLen -= rowLen;
                                    rowLeft = 0;
                                } else {
                                    cnt = runLen + 1;
                                    rowLeft = rowLen - cnt;
                                    runLen = -1;
                                }
                                short alpha;
                                int idx;
                                if ((alpha = alphaLUT[idx = colorIndex << 2]) == 255) dp += cnt * dstStep;
                                else if (alpha == 0) {
                                    int clr = palette[colorIndex];
                                    while (cnt > 0) {
                                        pixels[dp] = clr;
                                        cnt--;
                                        dp += dstStep;
                                    }
                                } else {
                                    short aR = alphaLUT[idx + 1];
                                    short aG = alphaLUT[idx + 2];
                                    short aB = alphaLUT[idx + 3];
                                    while (cnt > 0) {
                                        int old = pixels[dp];
                                        pixels[dp] = aR + (old & 255) * alpha >> 8 & 255 | aG + (old >> 8 & 255) * alpha & '\uff00' | (aB + (old >> 16 & 255) * alpha & '\uff00') << 8;
                                        cnt--;
                                        dp += dstStep;
                                    }
                                }
                            }
                            while (rowLeft > 0) {
                                int code;
                                int idx;
                                short alpha;
                                if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                    runLen = code & 127;
                                    colorIndex = this.pixelData[i++] & 255;
                                    int cnt;
                                    if (runLen + 1 > rowLeft) {
                                        runLen -= rowLeft;
                                        cnt = rowLeft;
                                        rowLeft = 0;
                                    } else {
                                        cnt = runLen + 1;
                                        rowLeft -= runLen + 1;
                                        runLen = -1;
                                    }
                                    if ((alpha = alphaLUT[idx = colorIndex << 2]) == 255) dp += cnt * dstStep;
                                    else if (alpha == 0) {
                                        int clr = palette[colorIndex];
                                        while (cnt > 0) {
                                            pixels[dp] = clr;
                                            cnt--;
                                            dp += dstStep;
                                        }
                                    } else {
                                        short aR = alphaLUT[idx + 1];
                                        short aG = alphaLUT[idx + 2];
                                        short aB = alphaLUT[idx + 3];
                                        while (cnt > 0) {
                                            int old = pixels[dp];
                                            pixels[dp] = aR + (old & 255) * alpha >> 8 & 255 | aG + (old >> 8 & 255) * alpha & '\uff00' | (aB + (old >> 16 & 255) * alpha & '\uff00') << 8;
                                            cnt--;
                                            dp += dstStep;
                                        }
                                    }
                                } else {
                                    idx = code << 2;
                                    if ((alpha = alphaLUT[idx]) < 255) {
                                        int clr = palette[code];
                                        if (alpha == 0) pixels[dp] = clr;
                                        else {
                                            short aR = alphaLUT[idx + 1];
                                            short aG = alphaLUT[idx + 2];
                                            short aB = alphaLUT[idx + 3];
                                            int old = pixels[dp];
                                            pixels[dp] = aR + (old & 255) * alpha >> 8 & 255 | aG + (old >> 8 & 255) * alpha & '\uff00' | (aB + (old >> 16 & 255) * alpha & '\uff00') << 8;
                                        }
                                    }
                                    dp += dstStep;
                                    runLen = -1;
                                    rowLeft--;
                                }
                            }
                            if (++row >= count) break;
                            dp += dstSkip;
                            int skipLeft;
                            if ((skipLeft = srcSkip - (runLen + 1)) <= 0) runLen -= srcSkip;
                            else do {
                                int code;
                                if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                    runLen = code & 127;
                                    colorIndex = this.pixelData[i++] & 255;
                                    if (runLen + 1 > skipLeft) {
                                        runLen -= skipLeft;
                                        skipLeft = 0;
                                    } else {
                                        skipLeft -= runLen + 1;
                                        runLen = -1;
                                    }
                                } else {
                                    skipLeft--;
                                    runLen = -1;
                                }
                            } while (skipLeft > 0);
                        }
                    }
                } else {
                    int remaining = srcPos;
                    int dp = dstPos;
                    int i = frameOffset;
                    int colorIndex = 0;
                    int runLen = -1;
                    while (remaining > 0) {
                        int code;
                        if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                            runLen = code & 127;
                            colorIndex = this.pixelData[i++] & 255;
                            if (runLen + 1 > remaining) {
                                runLen -= remaining;
                                remaining = 0;
                            } else {
                                remaining -= runLen + 1;
                                runLen = -1;
                            }
                        } else {
                            remaining--;
                            runLen = -1;
                        }
                    }
                    int[] addLUT = null;
                    int row = 0;
                    while (true) {
                        int rowLeft = rowLen;
                        if (runLen >= 0) {
                            int cnt;
                            if (runLen + 1 > rowLen) {
                                cnt = rowLen;
                                runLen -= rowLen;
                                rowLeft = 0;
                            } else {
                                cnt = runLen + 1;
                                rowLeft = rowLen - cnt;
                                runLen = -1;
                            }
                            int clr;
                            if ((clr = palette[colorIndex]) > 0) dp += cnt * dstStep;
                            else {
                                int level;
                                if ((level = clr & 255) <= 0) dp += cnt * dstStep;
                                else {
                                    int add = addLUT[level];
                                    while (cnt > 0) {
                                        int sum;
                                        int carry = (sum = pixels[dp] + add) & 0x4020100;
                                        pixels[dp] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                                        cnt--;
                                        dp += dstStep;
                                    }
                                }
                            }
                        }
                        while (rowLeft > 0) {
                            int code;
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                int cnt;
                                if (runLen + 1 > rowLeft) {
                                    runLen -= rowLeft;
                                    cnt = rowLeft;
                                    rowLeft = 0;
                                } else {
                                    cnt = runLen + 1;
                                    rowLeft -= runLen + 1;
                                    runLen = -1;
                                }
                                int clr;
                                if ((clr = palette[colorIndex]) > 0) dp += cnt * dstStep;
                                else {
                                    int level;
                                    if ((level = clr & 255) <= 0) dp += cnt * dstStep;
                                    else {
                                        int add = addLUT[level];
                                        while (cnt > 0) {
                                            int sum;
                                            int carry = (sum = pixels[dp] + add) & 0x4020100;
                                            pixels[dp] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                                            cnt--;
                                            dp += dstStep;
                                        }
                                    }
                                }
                            } else {
                                int clr;
                                int level;
                                if ((clr = palette[code]) < 0 && (level = clr & 255) > 0) {
                                    int add = addLUT[level];
                                    int sum;
                                    int carry = (sum = pixels[dp] + add) & 0x4020100;
                                    pixels[dp] = (sum | carry - (carry >> 6)) & 0x3fdfeff;
                                }
                                dp += dstStep;
                                runLen = -1;
                                rowLeft--;
                            }
                        }
                        if (++row >= count) break;
                        dp += dstSkip;
                        int skipLeft;
                        if ((skipLeft = srcSkip - (runLen + 1)) <= 0) runLen -= srcSkip;
                        else do {
                            int code;
                            if (((code = this.pixelData[i++] & 255) & 0x80) != 0) {
                                runLen = code & 127;
                                colorIndex = this.pixelData[i++] & 255;
                                if (runLen + 1 > skipLeft) {
                                    runLen -= skipLeft;
                                    skipLeft = 0;
                                } else {
                                    skipLeft -= runLen + 1;
                                    runLen = -1;
                                }
                            } else {
                                skipLeft--;
                                runLen = -1;
                            }
                        } while (skipLeft > 0);
                    }
                }
                break;
            }
        }
        return pixels;
    }

    /**
     * Builds a cached image for the frame of every entry, in entry order, for the current set. A
     * frame used by several entries is rebuilt each time, and frames reached only through
     * remapTables are not built.
     */
    private void cacheAllFrames() {
        for (int entry = 0; entry < this.entryFrame.length; entry++) createFrameImage(this.entryFrame[entry] & 255);
    }

    /**
     * Sizes the cache lazily: one row per palette set and one slot per frame. Each slot keeps one
     * Display2, and its image is replaced on every call, so calling again rebuilds the frame with
     * the current palette. The frame is decoded with transform 0, leaving orientation to
     * drawSprite, and createRGBImage with alpha processing honors each palette entry's alpha byte.
     */
    private Display2 createFrameImage(int frame) {
        if (this.frameCache == null) this.frameCache = new Display2[this.palettes.length][];
        if (this.frameCache[this.currentSet] == null) this.frameCache[this.currentSet] = new Display2[this.frameCount];
        if (this.frameCache[this.currentSet][frame] == null) this.frameCache[this.currentSet][frame] = ImageLoader.createImage(1, 1);
        this.frameCache[this.currentSet][frame].setImage(javax.microedition.lcdui.Image.createRGBImage(decodeFrame(frame, 0), this.frameWidth[frame] & 255, this.frameHeight[frame] & 255, true));
        return this.frameCache[this.currentSet][frame];
    }

    /**
     * In image mode, a set's sheet is decoded the first time it is selected: its saved bytes are
     * copied over rawImage at offset 41 and the whole buffer is decoded. When rawImage was
     * released (a single set), nothing is decoded. In palette mode only currentSet changes, which
     * picks the palette and cache row for later decodes.
     */
    final void selectSet(int set) {
        Tile tile = this;
        if ((tile.flags & 128) == 0) if (tile.images[set] == null) if (tile.rawImage != null) {
            // Without per-set segments, the unchanged buffer is decoded again.
            if (tile.rawImages != null) System.arraycopy(tile.rawImages[set], 0, tile.rawImage, 41, tile.rawImages[set].length);
            tile.images[set] = ImageLoader.decodeImage(tile.rawImage, tile.rawImage.length);
        }
        this.currentSet = set;
    }
}
