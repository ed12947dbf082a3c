/*
 * Holds font tables and glyph state and turns text into glyph indices and widths through
 * fontTable. copyGlyphs copies or widens text bytes, and lookupGlyph maps a character code to a
 * glyph through sortedKeys or shorts. getGlyphWidth reads widths and spacing from fontTable.
 * loadCharmap fills highCharMap from the /charmap resource and, when allowed, rebuilds the
 * fontTable entries for codes 128 to 255, which copyGlyphs and lookupGlyph then read. The object
 * also keeps the shared ChannelManager.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

final public class Lookup {
    public byte[] charWidths;
    public byte[][] charBitmaps;
    public short[] charIndex;
    public byte[] lineHeights;
    public byte[] charAdvance;
    public short[][] kerningPairs;
    public short[] glyphMap;
    public byte[] glyphFlags;
    public byte[][] glyphPixels;
    public short[][] glyphRects;
    public byte fontStyle;
    public byte fontSize;
    public byte fontWeight;
    public short[] widthTable;
    public byte[] colorIndex;
    public byte currentLevel;
    public byte lastLevel;
    /**
     * Maps source bytes 128 to 255 to character codes; loadCharmap fills it and copyGlyphs reads
     * it.
     */
    public short[] highCharMap = new short[128];
    public int fontFlags;
    public short[] spaceTable;
    public int decodedSize;
    public Painter graphics;
    public int[] stateLevels = null;
    public int[] stateSpans = null;
    public boolean loaded;
    public boolean hasKerning;
    /**
     * Set on first use by ChannelManager.getInstance and reused after that.
     */
    public ChannelManager channelQueue;
    /**
     * Type 6 sets no fields, so the glyph methods need its arrays filled elsewhere before they
     * run.
     */
    public Settings fontTable = new Settings(6);

    public final int copyGlyphs(byte[] src, int offset, byte[] dest, int len, short glyphCount, int charSize1, int charSize2) {
        int totalBytes;
        // totalBytes is both the plain-copy length and the return value: glyphCount 5 gives 10
        // when charSize2 is 0, else 5.
        if (charSize2 == 0) {
            totalBytes = glyphCount << 1;
        } else {
            totalBytes = glyphCount;
        }

        // Widens unless the sizes match or the copy goes from size 1 into a nonzero size; each
        // byte becomes a big-endian short, and bytes above 127 go through highCharMap, so byte 200
        // writes highCharMap[72].
        if (charSize1 != charSize2 && (charSize1 != 1 || charSize2 == 0)) {
            for(int i = offset; i < offset + glyphCount; ++i) {
                short glyph;
                if ((glyph = (short)(src[i] & 255)) > 127) {
                    glyph = this.highCharMap[glyph - 128];
                }

                dest[len++] = (byte)(glyph >> 8);
                dest[len++] = (byte)glyph;
            }
        } else {
            System.arraycopy(src, offset, dest, len, totalBytes);
        }

        return totalBytes;
    }

    public final int getGlyphWidth(short glyph) {
        // All bytes are read unsigned, so 0xF0 counts as 240; glyph -1 takes its width from
        // bytes[5] instead of flags.
        int spacing = this.fontTable.bytes[6] & 255;
        return glyph == -1 ? (this.fontTable.bytes[5] & 255) + spacing : (this.fontTable.flags[glyph & '\uffff'] & 255) + spacing;
    }

    public final short lookupGlyph(short charCode, int charSize2) {
        // With charSize2 0 the code is found by binary search in sortedKeys; otherwise shorts
        // indexes values directly, and codes of 128 and up give -1 when charSize2 differs from the
        // current level's width.
        int length = this.fontTable.sortedKeys.length;
        if (charSize2 == 0) {
            int index = CanvasDrawer.binarySearch(this.fontTable.sortedKeys, charCode, 0, length - 1, length, this);
            return this.fontTable.values[index];
        } else if (charCode >= 128 && charSize2 != this.charWidths[this.currentLevel]) {
            return -1;
        } else {
            return this.fontTable.values[this.fontTable.shorts[charCode] & '\uffff'];
        }
    }

    public final void adjustStateSpan( int[] spans, int value) {
        byte direction;
        // Direction 1 or 4 moves spans[0] up or down by value, 2 or 8 moves spans[1], and any
        // other value leaves both alone.
        if ((direction = this.fontTable.bytes[8]) == 1) spans[0] += value;
        else if (direction == 4) spans[0] -= value;
        else if (direction == 2) spans[1] += value;
        else if (direction == 8) spans[1] -= value;
    }

    public final void loadCharmap(byte characterWidth) {
        int tablesToSkip = 0;

        // Counts the levels from 1 up to characterWidth - 1 whose bit is set in fontFlags;
        // fontFlags 6 with width 3 counts levels 1 and 2, so 2 << 8 = 512 bytes are skipped.
        for(short level = 1; level < characterWidth; ++level) {
            if ((this.fontFlags & 1 << level) != 0) {
                ++tablesToSkip;
            }
        }

        byte[] pair = new byte[2];
        try {
            InputStream stream = SDKMIDlet.a.getClass().getResourceAsStream("/charmap");
            // Each table holds 128 two-byte entries
            long skipBytes = tablesToSkip << 8;
            stream.skip(skipBytes);

            // An IOException stops the loop and leaves later entries as they were.
            for (int i = 0; i < 128; ++i) {
                pair[0] = (byte)stream.read();
                pair[1] = (byte)stream.read();
                this.highCharMap[i] = CanvasDrawer.readShort(pair, 0);
            }
            stream.close();
        } catch (IOException e) {
        }

        // Runs only with extra data present and bit 4 of bytes[10] clear; bytes[11] then records
        // the width that codes 128 to 255 were mapped for.
        if (this.fontTable.extra != null && (this.fontTable.bytes[10] & 4) == 0) {
            int length = this.fontTable.sortedKeys.length;

            for(short code = 128; code < 256; ++code) {
                this.fontTable.shorts[code] = (short) CanvasDrawer.binarySearch(this.fontTable.sortedKeys, this.highCharMap[code - 128], 0, length - 1, length, this);
            }

            this.fontTable.bytes[11] = this.charWidths[this.currentLevel];
        }

    }

    /**
     * stateSpans has four slots, but adjustStateSpan changes only the first two of any array it is
     * given.
     */
    public Lookup() {
        this.stateLevels = new int[2];
        this.stateSpans = new int[4];
        this.currentLevel = 0;
    }
}
