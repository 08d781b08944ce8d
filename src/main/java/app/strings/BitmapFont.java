/*
 * Loads bitmap fonts whose glyphs are rectangles cut from one image and described by a binary
 * table of metrics, then measures, wraps and draws text with them. Class initialization first
 * fills the static string fields through decodeString, then builds the shared font instances from
 * those charsets and resource paths. Each constructor loads its image through MainCanvas and reads
 * the glyph rectangles. Every text operation maps a character to its index in the charset (unknown
 * characters use index 0) and reads that glyph's metrics. measureWidth drives both line breaking
 * in wrapText and alignment in drawText, and splitLines turns wrapText's vector into an array.
 */
package app.strings;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The only constructor is private, so instances come only from the static initializer, and callers
 * reach them through the public static fields.
 */
public final class BitmapFont {
    // Decoded charsets and resource paths
    private static String decodedBodyPath;
    private static String decodedDataPath;
    private static String decodedInfoPath;
    private static String decodedMenuPath;
    private static String decodedLabelPath;
    private static String decodedDialogPath;
    private static String decodedAltPath;
    private static String decodedScorePath;
    private static String decodedImagePath;
    private static String decodedDigitPath;
    private static String decodedSubtitlePath;
    private static String decodedBoldPath;
    private static String decodedTitlePath;
    private static String decodedHudPath;
    private static String decodedHeaderPath;
    private static String decodedSymbolPath;
    private static String decodedTinyPath;
    private static String decodedNumericPath;
    private static String decodedFontName;
    private static String decodedCaptionPath;
    private static String decodedResourcePath;
    private static String decodedFooterPath;
    private static String decodedWarningPath;
    private static String decodedSmallPath;
    private static String decodedFallbackPath;
    private static String decodedDefaultText;

    /**
     * Shared font instances.
     */
    public static BitmapFont bodyFont;
    /**
     * Each font gets its own image. Fonts built with the same metrics path read the same glyph
     * table, so a font from the same group can serve as the shadowFont of another.
     */
    public static BitmapFont infoFont;
    public static BitmapFont menuFont;
    public static BitmapFont labelFont;
    public static BitmapFont dialogFont;
    public static BitmapFont scoreFont;
    public static BitmapFont digitFont;
    public static BitmapFont subtitleFont;
    public static BitmapFont boldFont;
    public static BitmapFont titleFont;
    public static BitmapFont hudFont;
    public static BitmapFont headerFont;
    public static BitmapFont symbolFont;
    public static BitmapFont tinyFont;
    public static BitmapFont captionFont;
    public static BitmapFont footerFont;
    public static BitmapFont warningFont;
    public static BitmapFont smallFont;
    public static BitmapFont fallbackFont;

    /**
     * Character set string for glyph lookup.
     */
    private String charset;

    /**
     * Extra horizontal spacing between characters.
     */
    private int charSpacing;

    /**
     * Path to the bitmap image resource.
     */
    private String imagePath;

    /**
     * Glyph metrics: [x, y, width, height] per character.
     */
    private int[][] glyphMetrics;

    /**
     * Line height (height of the last glyph read from the metrics data).
     */
    private int lineHeight;

    /**
     * The loaded font bitmap image, or null if not loaded.
     */
    private Image image;

    /**
     * Decode an obfuscated byte array into a UTF-8 string.
     * The last two bytes hold a checksum of the decoded bytes; on mismatch an empty string is returned.
     */
    private static String decodeString(byte[] encoded) {
        // dataLen leaves out the two trailing checksum bytes, so the decoded array is two bytes
        // shorter than the input.
        int dataLen = encoded.length - 2;
        byte[] plain = new byte[dataLen];
        byte[] key = new byte[]{};
        for (int i = 0; i < dataLen; i++) {
            // Each byte is XORed with a position term, (i * 13) masked to 8 bits, and with the key
            // byte at index (i * 7 + 3) mod 16. The key byte at i mod 16 is then subtracted. For i
            // = 20 the position term is 260 & 0xFF = 4 and the key indices are 15 and 4.
            byte val = (byte) ((encoded[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF));
            val = (byte) ((val & 0xFF) - (key[i & 0x0F] & 0xFF));
            plain[i] = val;
        }
        // The checksum runs over the decoded bytes, not the encoded ones: acc = acc * 31 + byte,
        // kept to 16 bits. For decoded bytes {1, 2} the result is 1 and then 1 * 31 + 2 = 33.
        int crcAccum = 0;
        for (int i = 0; i < dataLen; i++) {
            crcAccum = (crcAccum * 31 + (plain[i] & 0xFF)) & 0xFFFF;
        }
        // The stored checksum is big-endian, high byte first. Trailing bytes 0x01, 0x02 give 258.
        int storedCrc = (((encoded[dataLen] & 0xFF) << 8) | (encoded[dataLen + 1] & 0xFF));
        // A mismatch gives an empty string rather than an exception, so callers cannot tell a bad
        // checksum apart from any other empty result.
        if (crcAccum != storedCrc) return "";
        try {
            // The decoded bytes are read as UTF-8. The catch turns an encoding failure into an
            // empty string as well.
            return new String(plain, 0, dataLen, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Load the font bitmap image from its resource path.
     */
    public final void loadImage() {
        // This replaces any image already held. After releaseImage, call it again before drawing,
        // because both drawText overloads pass this font's image to drawRegion.
        image = MainCanvas.loadImage(imagePath);
    }

    /**
     * Release the font image to free memory.
     */
    public final void releaseImage() {
        // Only the image reference is dropped. charset and glyphMetrics stay, so measureWidth,
        // wrapText and splitLines keep working while no image is loaded.
        image = null;
    }

    /**
     * Word-wrap text into lines that fit within maxWidth pixels.
     * Respects explicit newline characters in the source string.
     */
    public final SyncVector wrapText(String text, int maxWidth) {
        // Lines go into the vector in reading order. An empty text returns an empty vector, since
        // the loop never runs.
        SyncVector lines = new SyncVector();
        String currentLine = "";
        for (int i = 0; i < text.length(); i++) {
            // A newline always ends the current line, even an empty one, so "a\n\nb" yields "a",
            // "" and "b".
            if (text.charAt(i) == '\n') {
                lines.addElement(currentLine);
                currentLine = "";
            } else {
                currentLine += text.charAt(i);
                // The line is measured again after each appended character, so the break comes at
                // the first character that pushes the width past maxWidth.
                if (measureWidth(currentLine) > maxWidth) {
                    int lastSpace = currentLine.length() - 1;
                    // This scans back from the end for the last space in the overflowing line,
                    // which is where a word break is preferred.
                    while (lastSpace >= 0 && currentLine.charAt(lastSpace) != ' ') {
                        lastSpace--;
                    }
                    // When there is no space, the line is cut just before its last character. If
                    // the overflowing line is a single character, lastSpace becomes 0 and an empty
                    // line is added without that character.
                    if (lastSpace < 0 && (lastSpace = currentLine.length() - 1) > 0)
                        i--; // no space: the char that overflowed starts the next line
                    // The space itself is not emitted, because substring stops before lastSpace.
                    lines.addElement(currentLine.substring(0, lastSpace));
                    int backed = currentLine.length() - lastSpace;
                    // i rewinds so that, after the loop's i++, scanning resumes at the first
                    // character after the cut. For "ab cd" overflowing at 'd', lastSpace = 2,
                    // backed = 3, and i lands back on 'c'.
                    i = i - backed + 1;
                    currentLine = "";
                }
                // Text left after the last character is kept only if it contains something besides
                // whitespace. A trailing run of spaces therefore adds no line, and text ending in
                // '\n' adds no extra empty line.
                if (i == text.length() - 1 && !currentLine.trim().equals("")) {
                    lines.addElement(currentLine);
                }
            }
        }
        return lines;
    }

    /**
     * Return the total pixel width of the given text string.
     * Characters not found in the charset map to index 0.
     */
    public final int measureWidth(String text) {
        // Spacing is added after every character, including the last. With widths 5 and 6, "ab"
        // measures 11 at spacing 0 and 9 for tinyFont, whose spacing is -1.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int idx = charset.indexOf(text.charAt(i));
            // This fallback assumes glyph 0 exists in glyphMetrics, so an unknown character takes
            // the size and image region of the charset's first glyph.
            if (idx == -1) idx = 0;
            width += glyphMetrics[idx][2] + charSpacing;
        }
        return width;
    }

    /**
     * Return the height of a single line of text.
     */
    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Split a text string into an array of wrapped lines that fit within maxWidth pixels.
     */
    public final String[] splitLines(String text, int maxWidth) {
        // This uses the same breaking rules as wrapText, copied into an array of the exact size.
        SyncVector lines = wrapText(text, maxWidth);
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = lines.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Draw text with a one-pixel shadow taken from the shadow font's image.
     * Anchor 0 aligns left, 1 aligns right, anything else centers on x.
     */
    public final void drawText(ScaledGraphics graphics, String text, int x, int y, int anchor, BitmapFont shadowFont) {
        int len = text.length();
        // Left alignment uses x as is, anchor 1 subtracts the full width, and any other value
        // subtracts half the width rounded down. A width of 11 centered at x = 50 starts at 45.
        int drawX = (anchor == 0 ? x : (anchor == 1 ? x - measureWidth(text) : x - (measureWidth(text) >> 1)));
        for (int i = 0; i < len; i++) {
            int idx = charset.indexOf(text.charAt(i));
            if (idx == -1) idx = 0;
            if (idx >= 0) {
                // The shadow is taken from shadowFont's image at this font's glyph rectangles, so
                // the two fonts need the same layout. It is drawn one pixel right and then one
                // pixel down.
                graphics.drawRegion(shadowFont.image, glyphMetrics[idx][0], glyphMetrics[idx][1],
                        glyphMetrics[idx][2], glyphMetrics[idx][3], 0, drawX + 1, y, 20);
                graphics.drawRegion(shadowFont.image, glyphMetrics[idx][0], glyphMetrics[idx][1],
                        glyphMetrics[idx][2], glyphMetrics[idx][3], 0, drawX, y + 1, 20);
                // The glyph is drawn last so that it covers the two shadow copies. Transform 0 and
                // anchor 20 match MIDP's TRANS_NONE and TOP|LEFT.
                graphics.drawRegion(image, glyphMetrics[idx][0], glyphMetrics[idx][1],
                        glyphMetrics[idx][2], glyphMetrics[idx][3], 0, drawX, y, 20);
            }
            // The pen advances by the glyph width plus spacing, the same step as measureWidth, so
            // the drawn text spans exactly the width used for alignment.
            drawX += glyphMetrics[idx][2] + charSpacing;
        }
    }

    /**
     * Draw text without a shadow, aligned by the same anchor values.
     */
    public final void drawText(ScaledGraphics graphics, String text, int x, int y, int anchor) {
        int len = text.length();
        // Alignment works as in the shadowed overload: 0 means left, 1 means right, and anything
        // else centers on x.
        int drawX = (anchor == 0 ? x : (anchor == 1 ? x - measureWidth(text) : x - (measureWidth(text) >> 1)));
        for (int i = 0; i < len; i++) {
            int idx = charset.indexOf(text.charAt(i));
            if (idx == -1) idx = 0;
            if (idx >= 0) {
                graphics.drawRegion(image, glyphMetrics[idx][0], glyphMetrics[idx][1],
                        glyphMetrics[idx][2], glyphMetrics[idx][3], 0, drawX, y, 20);
            }
            drawX += glyphMetrics[idx][2] + charSpacing;
        }
    }

    /**
     * Constructor: Load font bitmap image and glyph metrics from resources.
     *
     * @param charset    charset string containing all supported characters in order
     * @param imagePath  resource path to the font bitmap image
     * @param dataPath   resource path to the binary glyph metrics file
     * @param charSpacing extra horizontal spacing between characters in pixels
     */
    private BitmapFont(String charset, String imagePath, String dataPath, int charSpacing, byte unused) {
        try {
            // The fields are set before loadImage, because loadImage reads imagePath.
            this.charset = charset;
            this.charSpacing = charSpacing;
            this.imagePath = imagePath;
            DataInputStream dis = null;
            loadImage();
            try {
                // Class.getResourceAsStream resolves a path with no leading '/' relative to this
                // class's package.
                dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
                // The metrics file is a big-endian short count followed by four shorts per glyph:
                // x, y, width and height. The glyph order has to match the charset order.
                glyphMetrics = new int[dis.readShort()][];
                for (int i = 0; i < glyphMetrics.length; i++) {
                    glyphMetrics[i] = new int[4];
                    glyphMetrics[i][0] = dis.readShort();
                    glyphMetrics[i][1] = dis.readShort();
                    glyphMetrics[i][2] = dis.readShort();
                    glyphMetrics[i][3] = dis.readShort();
                    // Each glyph overwrites lineHeight, so the last glyph's height is the value
                    // that remains.
                    lineHeight = glyphMetrics[i][3];
                }
            } catch (Exception e) {
                // On a read failure the stream is closed. If the stream was never created, the
                // close throws instead, and the outer catch swallows that. In either case the font
                // is left with null or partly filled metrics, and class initialization carries on.
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
        } catch (Exception e) {
        }
    }

    static {
        // This must run first, because every constructor call below reads the fields it fills.
        initEncodedStrings();
        String defaultCharset = decodedDefaultText;
        // These fonts share decodedDefaultText as their charset and decodedDataPath as their glyph
        // table, so only the image differs between them.
        bodyFont = new BitmapFont(defaultCharset, decodedBodyPath, decodedDataPath, 0, (byte) 0);
        infoFont = new BitmapFont(defaultCharset, decodedInfoPath, decodedDataPath, 0, (byte) 0);
        menuFont = new BitmapFont(defaultCharset, decodedMenuPath, decodedDataPath, 0, (byte) 0);
        labelFont = new BitmapFont(defaultCharset, decodedLabelPath, decodedDataPath, 0, (byte) 0);
        dialogFont = new BitmapFont(defaultCharset, decodedDialogPath, decodedDataPath, 0, (byte) 0);
        new BitmapFont(defaultCharset, decodedAltPath, decodedDataPath, 0, (byte) 0);
        // This group uses the same charset but reads its glyph rectangles from decodedImagePath.
        scoreFont = new BitmapFont(defaultCharset, decodedScorePath, decodedImagePath, 0, (byte) 0);
        digitFont = new BitmapFont(defaultCharset, decodedDigitPath, decodedImagePath, 0, (byte) 0);
        subtitleFont = new BitmapFont(defaultCharset, decodedSubtitlePath, decodedImagePath, 0, (byte) 0);
        boldFont = new BitmapFont(defaultCharset, decodedBoldPath, decodedImagePath, 0, (byte) 0);
        titleFont = new BitmapFont(defaultCharset, decodedTitlePath, decodedImagePath, 0, (byte) 0);
        hudFont = new BitmapFont(defaultCharset, decodedHudPath, decodedImagePath, 0, (byte) 0);
        headerFont = new BitmapFont(defaultCharset, decodedHeaderPath, decodedImagePath, 0, (byte) 0);
        symbolFont = new BitmapFont(defaultCharset, decodedSymbolPath, decodedImagePath, 0, (byte) 0);
        // A spacing of -1 makes each glyph advance one pixel less than its width, which packs
        // tinyFont's characters tighter. Its metrics come from decodedNumericPath.
        tinyFont = new BitmapFont(defaultCharset, decodedTinyPath, decodedNumericPath, -1, (byte) 0);
        String fontName = decodedFontName;
        // The last group uses decodedFontName as its charset and reads decodedResourcePath for
        // metrics, so character lookups here follow a different index order.
        captionFont = new BitmapFont(fontName, decodedCaptionPath, decodedResourcePath, 0, (byte) 0);
        footerFont = new BitmapFont(fontName, decodedFooterPath, decodedResourcePath, 0, (byte) 0);
        warningFont = new BitmapFont(fontName, decodedWarningPath, decodedResourcePath, 0, (byte) 0);
        smallFont = new BitmapFont(fontName, decodedSmallPath, decodedResourcePath, 0, (byte) 0);
        fallbackFont = new BitmapFont(fontName, decodedFallbackPath, decodedResourcePath, 0, (byte) 0);
    }

    /**
     * Each field is filled by passing an encoded byte array to decodeString. The last two entries
     * of each array are its stored checksum.
     */
    private static void initEncodedStrings() {
        byte[] p;
        p = new byte[450];
        // Indices that are never assigned, such as 47 and 92, keep Java's default array value of
        // zero.
        p[0] = 57; p[1] = 51; p[2] = 18; p[3] = 13; p[4] = 75; p[5] = -28;
        p[6] = 60; p[7] = 72; p[8] = 115; p[9] = -17; p[10] = -16; p[11] = -31;
        p[12] = -68; p[13] = 9; p[14] = -11; p[15] = 28; p[16] = -90; p[17] = -14;
        p[18] = -3; p[19] = -61; p[20] = 112; p[21] = -66; p[22] = 98; p[23] = 31;
        p[24] = 5; p[25] = -104; p[26] = -28; p[27] = 43; p[28] = 89; p[29] = -96;
        p[30] = -36; p[31] = 114; p[32] = -41; p[33] = 101; p[34] = -87; p[35] = -9;
        p[36] = -43; p[37] = 66; p[38] = 96; p[39] = 103; p[40] = -7; p[41] = 112;
        p[42] = -9; p[43] = 27; p[44] = -113; p[45] = 16; p[46] = -81; p[48] = -120;
        p[49] = -39; p[50] = 18; p[51] = 74; p[52] = 42; p[53] = -71; p[54] = 73;
        p[55] = -87; p[56] = 105; p[57] = -7; p[58] = 46; p[59] = -53; p[60] = -65;
        p[61] = 58; p[62] = -71; p[63] = 121; p[64] = -126; p[65] = -64; p[66] = -39;
        p[67] = -48; p[68] = -104; p[69] = 107; p[70] = -128; p[71] = 12; p[72] = 43;
        p[73] = -10; p[74] = 49; p[75] = 43; p[76] = -120; p[77] = -39; p[78] = 63;
        p[79] = -90; p[80] = -61; p[81] = -92; p[82] = 114; p[83] = -107; p[84] = -73;
        p[85] = -38; p[86] = -34; p[87] = 86; p[88] = -18; p[89] = -74; p[90] = 12;
        p[91] = -119; p[93] = -128; p[94] = 16; p[95] = 118; p[96] = 51; p[97] = 78;
        p[98] = -94; p[99] = -91; p[100] = -31; p[101] = 41; p[102] = -39; p[103] = -83;
        p[104] = -33; p[105] = 89; p[106] = 120; p[107] = 114; p[108] = -54; p[109] = -110;
        p[110] = 87; p[111] = -90; p[112] = 72; p[113] = 30; p[114] = 48; p[115] = 44;
        p[116] = 19; p[117] = 37; p[118] = -16; p[119] = -97; p[120] = -13; p[121] = -19;
        p[122] = -82; p[123] = -108; p[124] = -96; p[125] = 96; p[126] = -75; p[127] = 48;
        p[128] = 69; p[130] = 24; p[131] = 52; p[132] = 88; p[133] = -15; p[134] = -64;
        p[135] = 79; p[136] = 7; p[137] = 57; p[138] = -94; p[139] = -96; p[140] = -4;
        p[141] = 77; p[142] = 59; p[144] = -102; p[145] = -10; p[146] = -31; p[147] = -116;
        p[148] = 115; p[149] = 79; p[150] = 126; p[151] = 57; p[152] = 9; p[153] = -40;
        p[154] = 20; p[155] = -55; p[156] = 85; p[157] = -30; p[158] = -57; p[159] = 102;
        p[160] = -40; p[161] = -114; p[162] = -48; p[163] = -68; p[164] = -93; p[165] = -91;
        p[166] = 96; p[167] = -17; p[168] = 115; p[169] = -42; p[170] = 82; p[171] = 83;
        p[172] = -13; p[173] = -110; p[174] = 73; p[175] = -88; p[176] = 66; p[177] = 112;
        p[178] = -120; p[179] = -112; p[180] = -19; p[181] = 19; p[182] = -14; p[183] = -11;
        p[184] = -57; p[185] = 102; p[186] = 104; p[187] = 97; p[188] = 38; p[189] = -13;
        p[190] = -87; p[191] = -95; p[192] = 74; p[193] = -73; p[194] = 22; p[195] = 58;
        p[196] = 2; p[197] = 43; p[198] = -8; p[199] = -91; p[200] = -73; p[201] = 60;
        p[202] = -68; p[203] = -93; p[204] = 8; p[205] = 88; p[206] = -83; p[207] = 61;
        p[208] = 89; p[209] = 16; p[210] = 40; p[211] = 4; p[212] = 13; p[213] = -13;
        p[214] = 38; p[215] = 85; p[216] = 103; p[217] = 10; p[218] = 8; p[219] = 1;
        p[220] = -118; p[221] = 34; p[222] = -121; p[223] = 6; p[224] = -17; p[225] = 11;
        p[226] = -70; p[227] = 90; p[228] = 97; p[229] = -87; p[230] = 70; p[231] = -41;
        p[232] = 121; p[233] = -56; p[234] = 14; p[235] = -37; p[236] = 78; p[237] = 58;
        p[238] = -119; p[239] = 104; p[240] = -4; p[241] = 89; p[242] = -124; p[243] = 12;
        p[244] = -117; p[245] = -103; p[246] = -98; p[247] = -46; p[248] = 41; p[249] = -71;
        p[250] = 105; p[251] = -87; p[252] = 70; p[253] = -62; p[254] = 38; p[255] = -105;
        p[256] = -35; p[257] = 97; p[258] = 66; p[259] = -123; p[260] = -52; p[261] = 73;
        p[262] = -71; p[263] = 48; p[264] = -39; p[265] = 105; p[266] = 105; p[267] = -69;
        p[268] = 47; p[269] = -121; p[270] = 41; p[271] = -119; p[272] = 31; p[273] = 118;
        p[274] = 17; p[275] = 12; p[276] = -14; p[277] = 36; p[278] = 16; p[279] = -68;
        p[280] = -52; p[281] = 6; p[282] = -95; p[283] = -76; p[284] = 56; p[285] = 73;
        p[286] = 86; p[287] = 54; p[288] = 115; p[289] = 31; p[290] = -127; p[291] = -102;
        p[292] = -72; p[293] = -12; p[294] = 51; p[295] = -7; p[296] = -97; p[297] = 62;
        p[298] = -38; p[299] = -28; p[300] = 104; p[301] = 121; p[302] = -106; p[303] = -58;
        p[304] = -93; p[305] = -33; p[306] = -46; p[307] = 53; p[308] = 84; p[309] = -101;
        p[310] = 25; p[311] = 117; p[312] = 64; p[313] = -123; p[314] = -24; p[315] = -31;
        p[316] = -7; p[317] = 2; p[318] = -25; p[319] = 49; p[320] = -72; p[321] = -18;
        p[322] = -89; p[323] = -100; p[324] = -125; p[325] = 86; p[326] = -19; p[327] = -101;
        p[328] = -126; p[329] = 94; p[330] = 58; p[331] = 15; p[332] = -106; p[333] = -81;
        p[334] = 105; p[335] = 72; p[336] = -79; p[337] = -73; p[338] = -69; p[339] = -52;
        p[340] = -77; p[341] = -126; p[342] = 57; p[343] = 111; p[344] = 86; p[345] = 106;
        p[346] = 21; p[347] = 29; p[348] = -26; p[349] = -16; p[350] = 63; p[351] = -95;
        p[352] = 24; p[353] = 78; p[354] = 13; p[355] = -38; p[356] = -119; p[357] = 41;
        p[358] = -58; p[359] = 126; p[360] = -33; p[361] = 99; p[362] = 120; p[363] = 113;
        p[364] = -7; p[365] = -110; p[366] = 87; p[367] = -47; p[368] = 72; p[369] = 30;
        p[370] = 39; p[371] = 44; p[372] = 19; p[373] = 54; p[374] = -16; p[375] = -97;
        p[376] = -30; p[377] = 77; p[378] = -25; p[379] = 11; p[380] = -2; p[381] = 9;
        p[382] = -7; p[383] = 56; p[384] = 53; p[386] = 24; p[387] = 33; p[388] = 125;
        p[389] = -29; p[390] = 3; p[391] = 101; p[392] = 119; p[393] = -15; p[394] = -121;
        p[395] = -117; p[396] = -57; p[397] = -96; p[398] = 92; p[399] = 114; p[400] = -118;
        p[401] = 25; p[402] = -48; p[403] = -12; p[404] = 77; p[405] = -77; p[406] = 93;
        p[407] = 41; p[408] = 50; p[409] = -122; p[410] = 34; p[411] = 40; p[412] = -93;
        p[413] = -36; p[414] = -103; p[415] = 88; p[416] = -31; p[417] = -96; p[418] = -72;
        p[419] = -11; p[420] = -99; p[421] = 67; p[422] = -105; p[423] = -59; p[424] = 23;
        p[425] = -123; p[426] = -72; p[427] = -79; p[428] = 25; p[429] = 69; p[430] = -80;
        p[431] = -50; p[432] = 42; p[433] = -68; p[434] = 82; p[435] = -78; p[436] = -38;
        p[437] = 57; p[438] = -42; p[439] = -40; p[440] = -23; p[441] = 120; p[442] = -97;
        p[443] = 75; p[444] = 62; p[445] = -73; p[446] = -58; p[447] = -100; p[448] = 24;
        p[449] = 1;
        // This result becomes the charset for the first fifteen fonts built in the static block.
        decodedDefaultText = decodeString(p);

        decodedBodyPath = decodeString(new byte[]{});
        decodedDataPath = decodeString(new byte[]{});
        decodedInfoPath = decodeString(new byte[]{});
        decodedMenuPath = decodeString(new byte[]{});
        decodedLabelPath = decodeString(new byte[]{});
        // Each 27-byte array decodes to 25 bytes before UTF-8 conversion. The dialog, alt and bold
        // arrays share their first fourteen bytes.
        p = new byte[27];
        p[0] = 70; p[1] = 5; p[2] = -52; p[3] = 81; p[4] = -120; p[5] = -1;
        p[6] = -1; p[7] = 101; p[8] = -94; p[9] = -92; p[10] = 36; p[11] = 59;
        p[12] = 74; p[13] = 4; p[14] = -82; p[15] = -28; p[16] = 94; p[17] = -85;
        p[18] = 58; p[19] = -101; p[20] = 73; p[21] = -82; p[22] = -93; p[24] = -13;
        p[25] = -46; p[26] = 54;
        decodedDialogPath = decodeString(p);

        p = new byte[27];
        p[0] = 70; p[1] = 5; p[2] = -52; p[3] = 81; p[4] = -120; p[5] = -1;
        p[6] = -1; p[7] = 101; p[8] = -94; p[9] = -92; p[10] = 36; p[11] = 59;
        p[12] = 74; p[13] = 4; p[14] = -82; p[15] = -28; p[16] = -82; p[17] = -95;
        p[18] = 54; p[19] = -120; p[20] = -66; p[21] = -82; p[22] = -93; p[24] = -13;
        p[25] = -40; p[26] = 16;
        decodedAltPath = decodeString(p);

        decodedScorePath = decodeString(new byte[]{});
        decodedImagePath = decodeString(new byte[]{});
        decodedDigitPath = decodeString(new byte[]{});
        decodedSubtitlePath = decodeString(new byte[]{});
        p = new byte[27];
        p[0] = 70; p[1] = 5; p[2] = -52; p[3] = 81; p[4] = -120; p[5] = -1;
        p[6] = -1; p[7] = 101; p[8] = -94; p[9] = -92; p[10] = 36; p[11] = 59;
        p[12] = 74; p[13] = 4; p[14] = -85; p[15] = -50; p[16] = -84; p[17] = -81;
        p[18] = 63; p[19] = -98; p[20] = -73; p[21] = -82; p[22] = -93; p[24] = -13;
        p[25] = 58; p[26] = 61;
        decodedBoldPath = decodeString(p);

        decodedTitlePath = decodeString(new byte[]{});
        decodedHudPath = decodeString(new byte[]{});
        decodedHeaderPath = decodeString(new byte[]{});
        decodedSymbolPath = decodeString(new byte[]{});
        decodedTinyPath = decodeString(new byte[]{});
        decodedNumericPath = decodeString(new byte[]{});
        decodedFontName = decodeString(new byte[]{});
        decodedCaptionPath = decodeString(new byte[]{});
        decodedResourcePath = decodeString(new byte[]{});
        decodedFooterPath = decodeString(new byte[]{});
        decodedWarningPath = decodeString(new byte[]{});
        decodedSmallPath = decodeString(new byte[]{});
        decodedFallbackPath = decodeString(new byte[]{});
    }
}
