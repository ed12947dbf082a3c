package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text and font engine (other pieces call it TextRenderer and Texts): the texts of each
 * language, the fonts, and drawing text through the current Painter.
 *
 * Resources:
 * - "/hdr", the language header: UTF-8 text, one language per line, each line the language's
 *   locale code (for example "en"). The line number is the language index. Blank lines are skipped.
 * - "/lang_<code>.txt", the text pack of a language: UTF-8 text, one text per line ('\n' or "\r\n"),
 *   and the line number (from 0) is the text id. Text 0 is the language's own name, shown in the
 *   language list. In a text, '|' is a forced line break when the text is wrapped or drawn, and
 *   "%s" is where Item.withArg puts its argument. A missing line is an empty text.
 * - Font metrics (resources 75 and 79): up to three bytes, the MIDP Font face, style and size
 *   (for example 0, 1, 0 = system, bold, medium). Missing bytes are 0.
 * - Font images (resources 76 and 80) are indexed PNGs whose palette, pasted in from the palette
 *   resources (77, 78, 81), gives the text colour: the last colour of the PLTE chunk. The glyph
 *   pixels are not used; text is drawn with the phone's Font.
 *
 * A caller loads the pack of a language with setLanguage(index); until one is set, texts come
 * from the language that findIndex would pick by the phone's locale.
 */
public final class Assets {
    // A font: the phone font and the colour text is drawn in.
    private static final class Face {
        Font font;
        int color;

        Face(Font font, int color) {
            this.font = font;
            this.color = color;
        }
    }

    private static Painter painter;
    private static Face face;
    // The font that load made last; createImage(Display2) copies it.
    private static Face loadedFace;
    // The image that combine decoded last, and the colour of its palette.
    private static Display2 decodedImage;
    /**
     * Text is white until a palette is read.
     */
    private static int decodedColor = 0xFFFFFF;

    // The locale code of each language, from "/hdr".
    private static String[] codes;
    private static int defaultLanguage;
    // The chosen language, -1 until setLanguage is called.
    private static int language = -1;
    // Each language's decoded pack, and where each of its lines starts (one more entry for the
    // end), or null while the pack is not loaded.
    private static char[][] packText;
    private static int[][] packLines;

    // ---- Images and fonts ----

    /**
     * A blank mutable off-screen image.
     */
    public static Display2 create(int width, int height) {
        return ImageLoader.createImage(width, height);
    }

    /**
     * Decodes a PNG, and keeps its palette's text colour for the font made from this image.
     */
    public static Display2 combine(byte[] data, int length) {
        // The palette is read from the raw bytes. Only this image, matched by identity in colorOf,
        // keeps its colour.
        int color = readPalette(data, length);
        Display2 image = ImageLoader.decodeImage(data, length);
        decodedImage = image;
        decodedColor = color;
        return image;
    }

    /**
     * A font made from a glyph image and its metrics resource.
     */
    public static Object load(Display2 image, byte[] metrics) {
        int faceType = 0, style = 0, size = 0;
        if (metrics != null) {
            if (metrics.length > 0) faceType = metrics[0] & 0xFF;
            if (metrics.length > 1) style = metrics[1] & 0xFF;
            if (metrics.length > 2) size = metrics[2] & 0xFF;
        }
        Font font;
        try {
            // An unknown face, style or size throws, and the phone's default font is used instead.
            font = Font.getFont(faceType, style, size);
        } catch (IllegalArgumentException e) {
            font = Font.getDefaultFont();
        }
        // An image that was not the last one through combine gives white.
        loadedFace = new Face(font, colorOf(image, 0xFFFFFF));
        return loadedFace;
    }

    /**
     * Readies a loaded font: it is used until setFont picks another.
     */
    public static void prepare(Object font) {
        setFont(font);
    }

    /**
     * A copy of the last loaded font in the colour of the given image's palette.
     */
    public static Object createImage(Display2 image) {
        // With no font loaded yet, the current font is copied.
        Face base = loadedFace != null ? loadedFace : face();
        return new Face(base.font, colorOf(image, base.color));
    }

    // The palette colour of an image that combine decoded last, else the fallback.
    private static int colorOf(Display2 image, int fallback) {
        return image != null && image == decodedImage ? decodedColor : fallback;
    }

    // The last colour of the PNG's palette (white without a palette).
    private static int readPalette(byte[] data, int length) {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, which is why the next chunk starts 12 + size on.
        int at = 8;
        while (at + 12 <= length) {
            int size = (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16
                    | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
            if (data[at + 4] == 'P' && data[at + 5] == 'L' && data[at + 6] == 'T' && data[at + 7] == 'E') {
                // The last colour is the final 3 data bytes: a PLTE chunk of size 6 at 33 has data
                // at 41..46, so the last colour starts at 44.
                int last = at + 8 + size - 3;
                return (data[last] & 0xFF) << 16 | (data[last + 1] & 0xFF) << 8 | data[last + 2] & 0xFF;
            }
            at += 12 + size;
        }
        return 0xFFFFFF;
    }

    // ---- Languages and texts ----

    /**
     * Reads "/hdr" and returns the number of languages (one, "en", when it holds none).
     */
    public static int loadHeader(byte[] data) {
        int count = 0;
        String[] found = new String[0];
        if (data != null) {
            char[] text = decode(data);
            int[] starts = lineStarts(text);
            // There is one slot per line, so the count of non-blank codes always fits.
            found = new String[starts.length - 1];
            for (int i = 0; i + 1 < starts.length; i++) {
                String code = new String(text, starts[i], lineEnd(text, starts, i) - starts[i]).trim();
                if (code.length() > 0) {
                    found[count++] = code;
                }
            }
        }
        if (count == 0) {
            found = new String[] {"en"};
            count = 1;
        }
        codes = new String[count];
        System.arraycopy(found, 0, codes, 0, count);
        packText = new char[count][];
        packLines = new int[count][];
        // Until setLanguage is called, getText uses the locale's language.
        language = -1;
        defaultLanguage = 0;
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            String prefix = locale.substring(0, 2).toLowerCase();
            // Scanning backward lets the first match win. Only two letters are compared, so with
            // codes {"en", "es"} a locale of "es-ES" picks 1.
            for (int i = count - 1; i >= 0; i--) {
                if (codes[i].toLowerCase().startsWith(prefix)) {
                    defaultLanguage = i;
                }
            }
        }
        return count;
    }

    /**
     * The saved language index if there is such a language, otherwise -1 - the language that
     * matches the phone's locale (the first one when none matches).
     */
    public static int findIndex(int saved) {
        if (codes != null && saved >= 0 && saved < codes.length) {
            return saved;
        }
        // A default of 0 is returned as -1 and a default of 2 as -3; -1 - result gives the index
        // back.
        return -1 - defaultLanguage;
    }

    /**
     * Chooses the language whose texts getText gives, and loads its pack. The other packs, loaded
     * for the language list, are let go. An index out of range picks the default language.
     */
    public static void setLanguage(int index) {
        if (codes == null || index < 0 || index >= codes.length) {
            index = defaultLanguage;
        }
        language = index;
        if (packText != null) {
            for (int i = 0; i < packText.length; i++) {
                if (i != index) {
                    // Packs that are let go load again on demand.
                    packText[i] = null;
                    packLines[i] = null;
                }
            }
        }
        loadPack(index);
    }

    /**
     * Makes sure the texts of a group are loaded. A language's texts are all in its one pack, so
     * this loads the current language's pack if it is not loaded yet.
     */
    public static void loadGroup(int group) {
        // group is not used.
        loadPack(currentLanguage());
    }

    /**
     * Text id of the current language, put into reuse (cleared first) or into a new Item when
     * reuse is null; returns that Item.
     */
    public static Item getText(int id, Item reuse) {
        return loadText(currentLanguage(), id, reuse);
    }

    /**
     * Text id of the given language, in the same way as getText.
     */
    public static Item loadText(int lang, int id, Item reuse) {
        Item text = reuse != null ? reuse : new Item();
        // The text is cleared first, so an unknown id or a missing pack gives an empty text.
        text.length = 0;
        if (loadPack(lang)) {
            int[] starts = packLines[lang];
            // The last entry of starts is an end marker, not a line.
            if (id >= 0 && id + 1 < starts.length) {
                int start = starts[id];
                int count = lineEnd(packText[lang], starts, id) - start;
                text.ensureCapacity(count);
                System.arraycopy(packText[lang], start, text.chars, 0, count);
                text.length = count;
            }
        }
        return text;
    }

    private static int currentLanguage() {
        return language >= 0 ? language : defaultLanguage;
    }

    // Loads a language's pack unless it is loaded; false when there is no such pack.
    private static boolean loadPack(int lang) {
        if (codes == null || lang < 0 || lang >= codes.length) {
            return false;
        }
        // A pack that failed to load stays null and is tried again on the next call.
        if (packText[lang] == null) {
            byte[] data = ResourceUtil.loadResource("/lang_" + codes[lang] + ".txt");
            if (data == null) {
                return false;
            }
            char[] text = decode(data);
            packLines[lang] = lineStarts(text);
            packText[lang] = text;
        }
        return true;
    }

    private static char[] decode(byte[] data) {
        try {
            return new String(data, "UTF-8").toCharArray();
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data).toCharArray();
        }
    }

    // Where each line starts, and one more entry past the end as if the text ended with '\n'.
    private static int[] lineStarts(char[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') lines++;
        }
        int[] starts = new int[lines + 1];
        int line = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') starts[line++] = i + 1;
        }
        // The end marker, text.length + 1, makes lineEnd give text.length for the last line. For
        // "a\nb", starts is {0, 2, 4}, and the lines end at 1 and 3. A text ending in '\n' gets an
        // empty last line.
        starts[lines] = text.length + 1;
        return starts;
    }

    // End of line i, without its '\n' or "\r\n".
    private static int lineEnd(char[] text, int[] starts, int i) {
        int end = starts[i + 1] - 1;
        // end > starts[i] keeps an empty line from looking before its start.
        if (end > starts[i] && text[end - 1] == '\r') end--;
        return end;
    }

    // ---- Drawing ----

    /**
     * Where text draws until the next call.
     */
    public static void setPainter(Painter target) {
        painter = target;
    }

    /**
     * Picks the font later calls use; null leaves it as it is.
     */
    public static void setFont(Object font) {
        if (font != null) {
            face = (Face) font;
        }
    }

    // The current font; the phone's default font in white before one is picked.
    private static Face face() {
        if (face == null) {
            face = new Face(Font.getDefaultFont(), 0xFFFFFF);
        }
        return face;
    }

    /**
     * Pixels per line in the current font.
     */
    public static int fontHeight() {
        return face().font.getHeight();
    }

    /**
     * Width in pixels of the widest line of the text in the current font; only '|' breaks lines.
     */
    public static int textWidth(Item text) {
        // An unlimited width means only '|' breaks lines.
        short[] lines = wrapText(text, Integer.MAX_VALUE);
        Font font = face().font;
        int widest = 0;
        for (int line = 1; line <= lines[0]; line++) {
            int width = font.charsWidth(text.chars, lines[2 * line - 1], lines[2 * line] - lines[2 * line - 1]);
            if (width > widest) widest = width;
        }
        return widest;
    }

    /**
     * Breaks the text into lines no wider than width: at '|', else at the last space, else inside
     * a word. [0] is the line count n, and line k (1..n) runs from char [2k-1] up to [2k].
     * Empty text has no lines.
     */
    public static short[] wrapText(Item text, int width) {
        // Room for the count and 8 lines; addLine doubles the array when it is full.
        short[] lines = new short[17];
        int count = 0;
        if (text == null || text.length == 0) {
            lines[0] = 0;
            return lines;
        }
        Font font = face().font;
        char[] chars = text.chars;
        int start = 0;
        int space = -1;
        int used = 0;
        for (int i = 0; i < text.length; i++) {
            char c = chars[i];
            if (c == '|') {
                lines = addLine(lines, ++count, start, i);
                start = i + 1;
                space = -1;
                used = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            used += font.charWidth(c);
            // i > start makes every line take at least one char, even when a single char is wider
            // than width.
            if (used > width && i > start) {
                // A space at the line's start is not a break point.
                if (space > start) {
                    lines = addLine(lines, ++count, start, space);
                    // The breaking space belongs to neither line.
                    start = space + 1;
                } else {
                    lines = addLine(lines, ++count, start, i);
                    // The char that overflowed begins the next line.
                    start = i;
                }
                space = -1;
                used = 0;
                // Re-measures the carried chars, so used counts from the new start. With 6 px
                // chars and width 20, "ab cd" overflows at 'c'. It breaks at the space into 0..2
                // and 3..5, giving {2, 0, 2, 3, 5}.
                for (int k = start; k <= i; k++) {
                    if (chars[k] == ' ') space = k;
                    used += font.charWidth(chars[k]);
                }
            }
        }
        // The last line is always added; it is empty after a trailing '|'.
        lines = addLine(lines, ++count, start, text.length);
        lines[0] = (short) count;
        return lines;
    }

    private static short[] addLine(short[] lines, int line, int start, int end) {
        // Indexes 2 * line must fit, so the array grows once 2 * line reaches its length.
        if (2 * line >= lines.length) {
            short[] larger = new short[lines.length * 2];
            System.arraycopy(lines, 0, larger, 0, lines.length);
            lines = larger;
        }
        // Positions are shorts, so they hold only for texts of up to 32767 chars.
        lines[2 * line - 1] = (short) start;
        lines[2 * line] = (short) end;
        return lines;
    }

    /**
     * Draws the text at x, y with a MIDP anchor; '|' starts a new line.
     */
    public static void drawText(Item text, int x, int y, int anchor) {
        drawLines(text, wrapText(text, Integer.MAX_VALUE), 1, Integer.MAX_VALUE, x, y, anchor);
    }

    /**
     * Draws lines first..first+count-1 (from 1) of a wrapText result. The anchor's horizontal
     * bits place each line; its vertical bits place the block (BASELINE: the first line's).
     */
    public static void drawLines(Item text, short[] lines, int first, int count, int x, int y, int anchor) {
        if (painter == null || painter.graphics == null || text == null || lines == null) {
            return;
        }
        Graphics g = painter.graphics.graphics;
        // Lines before 1 are taken out of count: first -1 with count 5 becomes first 1 with count
        // 3.
        if (first < 1) {
            count += first - 1;
            first = 1;
        }
        // Comparing the lines that remain with count avoids first + count - 1 overflowing when
        // count is Integer.MAX_VALUE.
        int last = lines[0] - first + 1 < count ? lines[0] : first + count - 1;
        if (g == null || last < first) {
            return;
        }
        Face current = face();
        Font font = current.font;
        int height = font.getHeight();
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM puts the block's last line above y.
            top -= (last - first + 1) * height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top -= (last - first + 1) * height >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // With BASELINE, the first line's baseline is at y.
            top -= font.getBaselinePosition();
        }
        // The caller's font and colour are saved here and put back after drawing.
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(current.color);
        for (int line = first; line <= last; line++, top += height) {
            // A text changed since it was wrapped is cut to its length.
            int start = Math.min(lines[2 * line - 1], text.length);
            int length = Math.min(lines[2 * line], text.length) - start;
            if (length <= 0) {
                continue;
            }
            int left = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                left -= font.charsWidth(text.chars, start, length);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                left -= font.charsWidth(text.chars, start, length) >> 1;
            }
            // Each line has worked out its own left, so it is drawn top-left.
            g.drawChars(text.chars, start, length, left, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    // Other names the game calls these by.
    public static Display2 createImage(byte[] data, int length) { return combine(data, length); }
    public static Item loadString(int id, Item reuse) { return getText(id, reuse); }
    public static Item loadItem(int id, Item reuse) { return getText(id, reuse); }
    public static Item loadText(int id, Item reuse) { return getText(id, reuse); }
    public static void useBuffer(Object font) { setFont(font); }
    public static int getFontHeight() { return fontHeight(); }
    public static int getLineHeight() { return fontHeight(); }
    public static int measureItem(Item text) { return textWidth(text); }
    public static void drawItem(Item text, int x, int y, int anchor) { drawText(text, x, y, anchor); }
    public static short[] wrapItem(Item text, int width) { return wrapText(text, width); }
    public static short[] wrapLines(Item text, int width) { return wrapText(text, width); }
    public static void drawItemPart(Item text, short[] lines, int first, int count, int x, int y, int anchor) {
        drawLines(text, lines, first, count, x, y, anchor);
    }
    public static void drawWrappedText(Item text, short[] lines, int first, int count, int x, int y, int anchor) {
        drawLines(text, lines, first, count, x, y, anchor);
    }
}
