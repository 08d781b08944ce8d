/*
 * Loads bitmap fonts from an image plus a binary metrics resource, then uses them to measure, wrap
 * and draw text. The static initializer first fills the private static path and charset fields
 * through decodeString, then builds each public font from them. Each constructor stores the
 * charset and spacing, loads the image through loadImage and reads one source rectangle per glyph.
 * A character's position in the charset selects its glyph row, with row 0 used for characters the
 * charset lacks; measureWidth and both drawText overloads look glyphs up this way, and wrapText
 * measures through measureWidth. Drawing reads the image, so after releaseImage, loadImage must
 * run again before any drawText call.
 */
package app.strings2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private static String regularPath;
    private static String smallCharset;
    private static String emptyMetrics;
    private static String captionPath;
    private static String boldPath;
    private static String italicPath;
    private static String monoPath;
    private static String largePath;
    private static String mediumPath;
    private static String mediumMetrics;
    private static String sizeMetrics;
    private static String thinPath;
    private static String lightPath;
    private static String narrowPath;
    private static String outlinePath;
    private static String shadowPath;
    private static String heavyPath;
    private static String blackPath;
    private static String condensedPath;
    private static String condensedMetrics;
    private static String smallPath;
    private static String smallMetrics;
    private static String symbolsPath;
    private static String widePath;
    private static String tinyPath;
    private static String defaultCharset;
    private static String charsetTable;
    public static BitmapFont Regular;
    public static BitmapFont Bold;
    public static BitmapFont Italic;
    public static BitmapFont Mono;
    public static BitmapFont Large;
    public static BitmapFont Medium;
    public static BitmapFont Thin;
    public static BitmapFont Light;
    public static BitmapFont Narrow;
    public static BitmapFont Outline;
    public static BitmapFont Shadow;
    public static BitmapFont Heavy;
    public static BitmapFont Black;
    public static BitmapFont Condensed;
    public static BitmapFont Small;
    public static BitmapFont Caption;
    public static BitmapFont Symbols;
    public static BitmapFont Wide;
    public static BitmapFont Tiny;
    /**
     * Kept so loadImage can reload the same image after releaseImage has dropped it.
     */
    private String imagePath;
    private Image image;
    /**
     * One row per glyph, in charset order, holding the source rectangle {x, y, width, height}
     * within the font image.
     */
    private int[][] glyphs;
    /**
     * Added after every glyph's width when measuring and advancing the pen; it may be negative,
     * which pulls glyphs closer together.
     */
    private int spacing;
    private String charset;
    private int lineHeight;
    
    /**
     * Reads the metrics resource as big-endian shorts: first a glyph count, then x, y, width and
     * height for each glyph. The image loads before the metrics, so a missing metrics file still
     * leaves the image in place.
     */
    private BitmapFont(final String charset, final String imagePath, final String metricsPath, final int spacing, final byte reserved) {
        // Every exception is swallowed here, so construction never throws; a failed load leaves
        // the font holding whatever was set before the failure, such as a null glyph table.
        try {
            this.charset = charset;
            this.spacing = spacing;
            this.imagePath = imagePath;
            this.loadImage();
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(metricsPath));
                // The first short sizes the table; a negative count throws and lands in the inner
                // catch.
                this.glyphs = new int[dataInputStream.readShort()][];
                for (int i = 0; i < this.glyphs.length; ++i) {
                    (this.glyphs[i] = new int[4])[0] = dataInputStream.readShort();
                    this.glyphs[i][1] = dataInputStream.readShort();
                    this.glyphs[i][2] = dataInputStream.readShort();
                    this.glyphs[i][3] = dataInputStream.readShort();
                    // Overwritten on each pass, so lineHeight ends as the height of the last glyph
                    // read; it equals the font's height only when all glyphs share one height.
                    this.lineHeight = this.glyphs[i][3];
                }
            }
            catch (Exception ex2) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex3) {}
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Copies the wrapped lines into an array in the same order, through each element's toString.
     */
    public final String[] wrapLines(final String text, final int maxWidth) {
        final ItemList wrapText = this.wrapText(text, maxWidth);
        final String[] lines = new String[wrapText.size()];
        for (int i = 0; i < wrapText.size(); ++i) {
            lines[i] = wrapText.elementAt(i).toString();
        }
        return lines;
    }
    
    // Decodes an embedded string; yields "" when the trailing checksum does not match.
    private static String decodeString(final byte[] data) {
        // The output is two bytes shorter than the input because the last two input bytes hold the
        // checksum.
        final byte[] decoded = new byte[data.length - 2];
        final byte[] key = {};
        for (int i = 0; i < decoded.length; ++i) {
            decoded[i] = (byte)((((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < decoded.length; ++j) {
            // Multiplies by 31 and adds each byte, masked to 16 bits so it can be compared with a
            // two-byte value; for decoded bytes {1, 2} the hash goes 1, then 31 + 2 = 33.
            hash = (hash * 31 + (decoded[j] & 0xFF) & 0xFFFF);
        }
        // Reads the trailing two bytes big-endian, so a hash of 33 matches trailing bytes 0 and
        // 33.
        final int expected = (data[decoded.length] & 0xFF) << 8 | (data[decoded.length + 1] & 0xFF);
        if (hash != expected) {
            return "";
        }
        try {
            // An unsupported encoding is caught too and also yields "".
            return new String(decoded, 0, decoded.length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    public final void loadImage() {
        this.image = Actions.loadImage(this.imagePath);
    }
    
    /**
     * Only drops the reference; any drawText call needs loadImage to run again first.
     */
    public final void releaseImage() {
        this.image = null;
    }
    
    /**
     * Builds lines one character at a time; an explicit newline always ends a line, even an empty
     * one, and an empty text gives an empty list. When adding a character pushes the line past
     * maxWidth, the line is cut and the loop index is moved back so the unconsumed characters are
     * read again onto the next line.
     */
    public final ItemList wrapText(final String text, final int maxWidth) {
        final ItemList list = new ItemList();
        String line = "";
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                list.addElement(line);
                line = "";
            }
            else {
                line += text.charAt(i);
                if (this.measureWidth(line) > maxWidth) {
                    // Searches back from the end for the last space, which becomes the break point
                    // and is itself not emitted.
                    int breakAt = line.length() - 1;
                    while (breakAt >= 0 && line.charAt(breakAt) != ' ') {
                        --breakAt;
                    }
                    // With no space the cut falls just before the overflowing character, so if
                    // "ab" fits but "abc" does not, "ab" is emitted and 'c' is read again. A lone
                    // character wider than maxWidth gives breakAt 0, so an empty entry is emitted
                    // and that character is not carried over.
                    if (breakAt < 0 && (breakAt = line.length() - 1) > 0) {
                        --i; // no space: the char that overflowed starts the next line
                    }
                    list.addElement(line.substring(0, breakAt));
                    // Rewinds i to the text position of the break point, so the loop's increment
                    // resumes just after it; for a line "ab cd" whose 'd' overflows, breakAt is 2,
                    // i moves back to the space, and "cd" is rebuilt on the next line.
                    i = i - (line.length() - breakAt) + 1;
                    line = "";
                }
                // The unfinished last line is kept only at the final character and only if it is
                // not blank, so trailing spaces alone do not make a line.
                if (i == text.length() - 1 && !line.trim().equals("")) {
                    list.addElement(line);
                }
            }
        }
        return list;
    }
    
    /**
     * Sums each glyph's width plus spacing, spacing included after the last character too; with
     * widths 5 and 6 and spacing -1, "ab" measures 4 + 5 = 9.
     */
    public final int measureWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            int indexOf;
            if ((indexOf = this.charset.indexOf(text.charAt(i))) == -1) {
                indexOf = 0;
            }
            width += this.glyphs[indexOf][2] + this.spacing;
        }
        return width;
    }
    
    public final int getLineHeight() {
        return this.lineHeight;
    }
    
    /**
     * Draws the text with the other font's image one pixel right and one pixel down, then this
     * font's image on top, giving a two-sided shadow. The other image is cut with this font's
     * glyph rectangles, so both images need the same glyph layout.
     */
    public final void drawText(final ScaledGraphics scaledGraphics, final String text, final int x, final int y, final int align, final BitmapFont bitmapFont) {
        final int length = text.length();
        int penX;
        // Align 0 treats x as the left edge, 1 as the right edge, and any other value as the
        // centre.
        if (align == 0) {
            penX = x;
        }
        else if (align == 1) {
            penX = x - this.measureWidth(text);
        }
        else {
            // The shift halves the width rounding down, so a 41-pixel text starts 20 pixels left
            // of x.
            penX = x - (this.measureWidth(text) >> 1);
        }
        for (int i = 0; i < length; ++i) {
            int indexOf;
            if ((indexOf = this.charset.indexOf(text.charAt(i))) == -1) {
                indexOf = 0;
            }
            if (indexOf >= 0) {
                // Anchor 20 equals MIDP's Graphics.TOP | Graphics.LEFT and transform 0 is
                // TRANS_NONE, so each glyph's top-left corner lands on the pen position.
                scaledGraphics.drawRegion(bitmapFont.image, this.glyphs[indexOf][0], this.glyphs[indexOf][1], this.glyphs[indexOf][2], this.glyphs[indexOf][3], 0, penX + 1, y, 20);
                scaledGraphics.drawRegion(bitmapFont.image, this.glyphs[indexOf][0], this.glyphs[indexOf][1], this.glyphs[indexOf][2], this.glyphs[indexOf][3], 0, penX, y + 1, 20);
                scaledGraphics.drawRegion(this.image, this.glyphs[indexOf][0], this.glyphs[indexOf][1], this.glyphs[indexOf][2], this.glyphs[indexOf][3], 0, penX, y, 20);
            }
            // Advances by width plus spacing, matching measureWidth so right and centre alignment
            // line up with what is drawn.
            penX += this.glyphs[indexOf][2] + this.spacing;
        }
    }
    
    /**
     * Same alignment and advance as the shadowed overload, but draws each glyph once from this
     * font's own image.
     */
    public final void drawText(final ScaledGraphics scaledGraphics, final String text, final int x, final int y, final int align) {
        final int length = text.length();
        int penX;
        if (align == 0) {
            penX = x;
        }
        else if (align == 1) {
            penX = x - this.measureWidth(text);
        }
        else {
            penX = x - (this.measureWidth(text) >> 1);
        }
        for (int i = 0; i < length; ++i) {
            int indexOf;
            if ((indexOf = this.charset.indexOf(text.charAt(i))) == -1) {
                indexOf = 0;
            }
            if (indexOf >= 0) {
                scaledGraphics.drawRegion(this.image, this.glyphs[indexOf][0], this.glyphs[indexOf][1], this.glyphs[indexOf][2], this.glyphs[indexOf][3], 0, penX, y, 20);
            }
            penX += this.glyphs[indexOf][2] + this.spacing;
        }
    }
    
    /**
     * Fills every private path and charset field; the static block reads these fields right after,
     * so this must run before any font is built.
     */
    private static void initEncodedStrings() {
        charsetTable = decodeString(new byte[] { 57, 51, 18, 13, 75, -28, 60, 72, 115, -17, -16, -31, -68, 9, -11, 28, -90, -14, -3, -61, 112, -66, 98, 31, 5, -104, -28, 43, 89, -96, -36, 114, -41, 101, -87, -9, -43, 66, 96, 103, -7, 112, -9, 27, -113, 16, -81, 0, -120, -39, 18, 74, 42, -71, 73, -87, 105, -7, 46, -53, -65, 58, -71, 121, -126, -64, -39, -48, -104, 107, -128, 12, 43, -10, 49, 43, -120, -39, 63, -90, -61, -92, 114, -107, -73, -38, -34, 86, -18, -74, 12, -119, 0, -128, 16, 118, 51, 78, -94, -91, -31, 41, -39, -83, -33, 89, 120, 114, -54, -110, 87, -90, 72, 30, 48, 44, 19, 37, -16, -97, -13, -19, -82, -108, -96, 96, -75, 48, 69, 0, 24, 52, 88, -15, -64, 79, 7, 57, -94, -96, -4, 77, 59, 0, -102, -10, -31, -116, 115, 79, 126, 57, 9, -40, 20, -55, 85, -30, -57, 102, -40, -114, -48, -68, -93, -91, 96, -17, 115, -42, 82, 83, -13, -110, 73, -88, 66, 112, -120, -112, -19, 19, -14, -11, -57, 102, 104, 97, 38, -13, -87, -95, 74, -73, 22, 58, 2, 43, -8, -91, -73, 60, -68, -93, 8, 88, -83, 61, 89, 16, 40, 4, 13, -13, 38, 85, 103, 10, 8, 1, -118, 34, -121, 6, -17, 11, -70, 90, 97, -87, 70, -41, 121, -56, 14, -37, 78, 58, -119, 104, -4, 89, -124, 12, -117, -103, -98, -46, 41, -71, 105, -87, 70, -62, 38, -105, -35, 97, 66, -123, -52, 73, -71, 48, -39, 105, 105, -69, 47, -121, 41, -119, 31, 118, 17, 12, -14, 36, 16, -68, -52, 6, -95, -76, 56, 73, 86, 54, 115, 31, -127, -102, -72, -12, 51, -7, -97, 62, -38, -28, 104, 121, -106, -58, -93, -33, -46, 53, 84, -101, 25, 117, 64, -123, -24, -31, -7, 2, -25, 49, -72, -18, -89, -100, -125, 86, -19, -101, -126, 94, 58, 15, -106, -81, 105, 72, -79, -73, -69, -52, -77, -126, 57, 111, 86, 106, 21, 29, -26, -16, 63, -95, 24, 78, 13, -38, -119, 41, -58, 126, -33, 99, 120, 113, -7, -110, 87, -47, 72, 30, 39, 44, 19, 54, -16, -97, -30, 77, -25, 11, -2, 9, -7, 56, 53, 0, 24, 33, 125, -29, 3, 101, 119, -15, -121, -117, -57, -96, 92, 114, -118, 25, -48, -12, 77, -77, 93, 41, 50, -122, 34, 40, -93, -36, -103, 88, -31, -96, -72, -11, -99, 67, -105, -59, 23, -123, -72, -79, 25, 69, -80, -50, 42, -68, 82, -78, -38, 57, -42, -40, -23, 120, -97, 75, 62, -73, -58, -100, 24, 1 });
        regularPath = decodeString(new byte[0]);
        emptyMetrics = decodeString(new byte[0]);
        boldPath = decodeString(new byte[0]);
        italicPath = decodeString(new byte[0]);
        monoPath = decodeString(new byte[0]);
        largePath = decodeString(new byte[] { 70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59, 74, 4, -82, -28, 94, -85, 58, -101, 73, -82, -93, 0, -13, -46, 54 });
        mediumPath = decodeString(new byte[] { 70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59, 74, 4, -82, -28, -82, -95, 54, -120, -66, -82, -93, 0, -13, -40, 16 });
        mediumMetrics = decodeString(new byte[0]);
        sizeMetrics = decodeString(new byte[0]);
        thinPath = decodeString(new byte[0]);
        lightPath = decodeString(new byte[0]);
        narrowPath = decodeString(new byte[] { 70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59, 74, 4, -85, -50, -84, -81, 63, -98, -73, -82, -93, 0, -13, 58, 61 });
        outlinePath = decodeString(new byte[0]);
        shadowPath = decodeString(new byte[0]);
        heavyPath = decodeString(new byte[0]);
        blackPath = decodeString(new byte[0]);
        condensedPath = decodeString(new byte[0]);
        condensedMetrics = decodeString(new byte[0]);
        smallCharset = decodeString(new byte[0]);
        smallPath = decodeString(new byte[0]);
        smallMetrics = decodeString(new byte[0]);
        captionPath = decodeString(new byte[0]);
        symbolsPath = decodeString(new byte[0]);
        widePath = decodeString(new byte[0]);
        tinyPath = decodeString(new byte[0]);
    }
    
    static {
        // Runs first because every constructor call below reads the fields it sets.
        initEncodedStrings();
        // The first group of fonts shares this charset, so the same character maps to the same
        // glyph row in each of their metrics files.
        BitmapFont.defaultCharset = BitmapFont.charsetTable;
        BitmapFont.Regular = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.regularPath, BitmapFont.emptyMetrics, 0, (byte) 0);
        BitmapFont.Bold = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.boldPath, BitmapFont.emptyMetrics, 0, (byte) 0);
        BitmapFont.Italic = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.italicPath, BitmapFont.emptyMetrics, 0, (byte) 0);
        BitmapFont.Mono = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.monoPath, BitmapFont.emptyMetrics, 0, (byte) 0);
        BitmapFont.Large = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.largePath, BitmapFont.emptyMetrics, 0, (byte) 0);
        new BitmapFont(BitmapFont.defaultCharset, BitmapFont.mediumPath, BitmapFont.emptyMetrics, 0, (byte) 0);
        BitmapFont.Medium = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.mediumMetrics, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Thin = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.thinPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Light = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.lightPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Narrow = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.narrowPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Outline = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.outlinePath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Shadow = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.shadowPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Heavy = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.heavyPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        BitmapFont.Black = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.blackPath, BitmapFont.sizeMetrics, 0, (byte) 0);
        // A spacing of -1 makes each glyph advance one pixel less than its width, in both
        // measuring and drawing.
        BitmapFont.Condensed = new BitmapFont(BitmapFont.defaultCharset, BitmapFont.condensedPath, BitmapFont.condensedMetrics, -1, (byte) 0);
        // This group uses smallCharset and the smallMetrics file, so glyph rows are indexed
        // against a different character list than the fonts above.
        BitmapFont.Small = new BitmapFont(BitmapFont.smallCharset, BitmapFont.smallPath, BitmapFont.smallMetrics, 0, (byte) 0);
        BitmapFont.Caption = new BitmapFont(BitmapFont.smallCharset, BitmapFont.captionPath, BitmapFont.smallMetrics, 0, (byte) 0);
        BitmapFont.Symbols = new BitmapFont(BitmapFont.smallCharset, BitmapFont.symbolsPath, BitmapFont.smallMetrics, 0, (byte) 0);
        BitmapFont.Wide = new BitmapFont(BitmapFont.smallCharset, BitmapFont.widePath, BitmapFont.smallMetrics, 0, (byte) 0);
        BitmapFont.Tiny = new BitmapFont(BitmapFont.smallCharset, BitmapFont.tinyPath, BitmapFont.smallMetrics, 0, (byte) 0);
    }
}
