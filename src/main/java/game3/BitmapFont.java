/*
 * Renders text with bitmap fonts. Each font pairs a glyph image with a binary table of glyph
 * rectangles and a character string whose positions index that table. The static initializer first
 * runs initStrings, which fills the static charset and path fields through decodeString, and then
 * builds the shared font instances; several of these share one data file and charset and differ
 * only in image or spacing. measureWidth, wrapLines and both drawString methods map each character
 * to a glyph row by its position in the charset, and a character that is not found uses row 0.
 * Each glyph advances the pen by its width plus the font's spacing, and loadImage and releaseImage
 * let callers drop and reload the image while the glyph table stays in memory.
 */
package game3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Shared font instances. Each one is assigned once by the static initializer and read from
	 * elsewhere through these public fields.
	 */
	public static BitmapFont fallbackFont;
	public static BitmapFont accentFont;
	public static BitmapFont digitFont;
	public static BitmapFont charSet;
	public static BitmapFont labelFont;
	public static BitmapFont altMainFont;

	public static BitmapFont smallFont;
	public static BitmapFont largeFont;
	public static BitmapFont boldFont;

	public static BitmapFont mainFont;
	public static BitmapFont infoFont;
	public static BitmapFont smallFontAlt;

	public static BitmapFont titleFont;
	public static BitmapFont captionFont;
	public static BitmapFont menuFont;
	public static BitmapFont hintFont;
	public static BitmapFont statusFont;
	public static BitmapFont outlineFont;

	public static BitmapFont symbolFont;

	/**
	 * Ends up as the height of the last glyph read from the data file, because the loading loop
	 * overwrites it for every glyph; it is not the tallest glyph.
	 */
	private int lineHeight;
	/**
	 * One row per glyph holding {x, y, width, height} of its rectangle in the image. The row index
	 * equals the character's position in glyphCharSet.
	 */
	private int[][] glyphs;

	/**
	 * Pixels added after every glyph when measuring and drawing. The outline font uses -1, so its
	 * glyphs overlap by one pixel.
	 */
	private int charSpacing;

	/**
	 * Lookup string: indexOf(c) gives the glyph row for character c.
	 */
	private String glyphCharSet;
	/**
	 * Kept so that loadImage can reload the image after releaseImage has dropped it.
	 */
	private String imagePath;

	/**
	 * These static paths and charsets are filled by initStrings and must be set before any
	 * constructor in the static block reads them.
	 */
	private static String baseFontDataPath;
	private static String defaultCharSet;
	private static String smallFontImagePath;
	private static String secondaryFontDataPath;
	private static String boldFontImagePath;
	private static String fallbackFontImagePath;
	private static String mainFontCharSet;
	private static String mainFontDataPath;
	private static String mainFontImagePath;
	private static String altMainFontImagePath;
	private static String outlineFontDataPath;
	private static String outlineFontImagePath;
	private static String hintFontImagePath;
	private static String infoFontImagePath;
	private static String statusFontImagePath;
	private static String spareFontImagePath;
	private static String largeFontImagePath;
	private static String charSetImagePath;
	private static String digitFontImagePath;
	private static String symbolFontImagePath;
	private static String accentFontImagePath;
	private static String titleFontImagePath;
	private static String captionFontImagePath;
	private static String labelFontImagePath;
	private static String menuFontImagePath;
	private static String smallFontAltImagePath;
	private static String defaultCharSetText;

	static {
		// Must run first, because every constructor call below reads the static path and charset
		// fields that this call fills in.
		initStrings();

		defaultCharSet = defaultCharSetText;

		// This group shares baseFontDataPath and the default charset, so its fonts have identical
		// glyph metrics and differ only in image.
		smallFont = new BitmapFont(defaultCharSet, smallFontImagePath, baseFontDataPath, 0);
		smallFontAlt = new BitmapFont(defaultCharSet, smallFontAltImagePath, baseFontDataPath, 0);
		charSet = new BitmapFont(defaultCharSet, charSetImagePath, baseFontDataPath, 0);
		largeFont = new BitmapFont(defaultCharSet, largeFontImagePath, baseFontDataPath, 0);
		boldFont = new BitmapFont(defaultCharSet, boldFontImagePath, baseFontDataPath, 0);
		new BitmapFont(defaultCharSet, spareFontImagePath, baseFontDataPath, 0);

		// The secondary group shares one glyph table, so text measured with one of these fonts has
		// the same width in the others.
		digitFont = new BitmapFont(defaultCharSet, digitFontImagePath, secondaryFontDataPath, 0);
		symbolFont = new BitmapFont(defaultCharSet, symbolFontImagePath, secondaryFontDataPath, 0);
		accentFont = new BitmapFont(defaultCharSet, accentFontImagePath, secondaryFontDataPath, 0);

		titleFont = new BitmapFont(defaultCharSet, titleFontImagePath, secondaryFontDataPath, 0);
		captionFont = new BitmapFont(defaultCharSet, captionFontImagePath, secondaryFontDataPath, 0);
		labelFont = new BitmapFont(defaultCharSet, labelFontImagePath, secondaryFontDataPath, 0);
		menuFont = new BitmapFont(defaultCharSet, menuFontImagePath, secondaryFontDataPath, 0);
		hintFont = new BitmapFont(defaultCharSet, hintFontImagePath, secondaryFontDataPath, 0);
		// This font has its own data file and a spacing of -1, so its widths differ from the rest
		// of this group's.
		outlineFont = new BitmapFont(defaultCharSet, outlineFontImagePath, outlineFontDataPath, -1);

		// The main group maps characters through mainFontCharSet rather than the default charset,
		// so the same text can select different glyph rows here.
		mainFont = new BitmapFont(mainFontCharSet, mainFontImagePath, mainFontDataPath, 0);
		altMainFont = new BitmapFont(mainFontCharSet, altMainFontImagePath, mainFontDataPath, 0);
		infoFont = new BitmapFont(mainFontCharSet, infoFontImagePath, mainFontDataPath, 0);
		statusFont = new BitmapFont(mainFontCharSet, statusFontImagePath, mainFontDataPath, 0);
		fallbackFont = new BitmapFont(mainFontCharSet, fallbackFontImagePath, mainFontDataPath, 0);
	}

	/**
	 * Loads the image, then reads the glyph table. The table format is a big-endian short count
	 * followed by four shorts per glyph, so a count of 2 takes 2 + 2*8 = 18 bytes. Exceptions are
	 * caught and dropped, so a failed load leaves whatever fields were set before the failure.
	 */
	private BitmapFont(String charSet, String imagePath, String dataPath, int spacing) {
		try {
			this.glyphCharSet = charSet;
			this.charSpacing = spacing;

			this.imagePath = imagePath;

			DataInputStream in = null;


			// The image load does not depend on the glyph table, so it can run before the data is
			// read.
			loadImage();

			try {
				in = new DataInputStream(getClass().getResourceAsStream(dataPath));
				// readShort reads two bytes big-endian and sign-extends them, so the count and
				// coordinates come in as signed 16-bit values.
				glyphs = new int[in.readShort()][];

				for (int i = 0; i < glyphs.length; i++) {
					glyphs[i] = new int[4];
					glyphs[i][0] = in.readShort();
					glyphs[i][1] = in.readShort();
					glyphs[i][2] = in.readShort();
					glyphs[i][3] = in.readShort();
					// Overwritten on each pass; after the loop it holds the last glyph's height.
					lineHeight = glyphs[i][3];
				}

			} catch (Exception ex) {
				// On a read error the stream is closed, and an IOException from close is ignored.
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Converts the wrapLines result into an array, calling toString on each element and keeping
	 * the line order.
	 */
	public final String[] wrap(String inputText, int maxWidth) {
		ObjectList segmentList = wrapLines(inputText, maxWidth);
		String[] result = new String[segmentList.size()];
		for (int idx = 0; idx < segmentList.size(); idx++) {
			result[idx] = segmentList.elementAt(idx).toString();
		}
		return result;
	}

	// Decodes an encoded byte block; the last two bytes hold a 16-bit checksum, mismatch yields ""
	private static String decodeString(byte[] raw) {
		// The last two bytes of raw are the checksum, so the payload is two bytes shorter.
		byte[] output = new byte[raw.length - 2];
		byte[] key = { };
		// Each output byte is (raw[i] ^ (i*13 mod 256) ^ key[(7i+3) mod 16]) minus key[i mod 16],
		// kept to 8 bits. For i = 2 the position term is 26.
		for (int i = 0; i < output.length; i++) {
			int a = raw[i] & 0xFF;
			int b = (i * 13) & 0xFF;
			int c = key[(i * 7 + 3) & 0xF] & 0xFF;
			int d = key[i & 0xF] & 0xFF;
			output[i] = (byte) (((a ^ b ^ c) - d) & 0xFF);
		}
		int checksum = 0;
		// Polynomial hash with base 31 kept to 16 bits. For payload {1, 2}: 0*31+1 = 1, then
		// 1*31+2 = 33.
		for (int i = 0; i < output.length; i++) {
			checksum = ((checksum * 31) + (output[i] & 0xFF)) & 0xFFFF;
		}
		// The stored checksum is big-endian: trailing bytes 0x01, 0x02 give 258.
		int expected = ((raw[output.length] & 0xFF) << 8) | (raw[output.length + 1] & 0xFF);
		// On a mismatch the caller gets an empty string instead of an exception.
		if (checksum != expected) return "";
		try {
			// If the UTF-8 conversion throws, the catch falls through to the empty-string return.
			return new String(output, 0, output.length, "UTF-8");
		} catch (Exception ex) { }
		return "";
	}

	/**
	 * Called by the constructor and again after releaseImage; drawString needs the image to be
	 * loaded.
	 */
	public final void loadImage() {
		image = ImageLoader.loadImage(imagePath);
	}

	/**
	 * Drops only the image reference. measureWidth, wrapLines and getLineHeight keep working
	 * because they use the glyph table alone.
	 */
	public final void releaseImage() {
		image = null;
	}

	/**
	 * Builds lines one character at a time. A newline emits the current line, even an empty one,
	 * so blank lines survive. When a line grows past maxWidth it is cut at its last space, the
	 * space is dropped, and idx is rewound so the characters after the space are read again. For
	 * "ab cd" overflowing at the 'd' at idx 4, breakIdx is 2, "ab" is emitted, and idx becomes
	 * 4-(5-2)+1 = 2, so the loop resumes at 'c'.
	 */
	public final ObjectList wrapLines(String inputText, int maxWidth) {
		ObjectList lines = new ObjectList();
		String currentLine = "";

		for (int idx = 0; idx < inputText.length(); idx++) {
			if (inputText.charAt(idx) == '\n') {
				lines.addElement(currentLine);
				currentLine = "";
			} else {
				currentLine = currentLine + inputText.charAt(idx);
				// Re-measures the whole line after each character, so the cost grows with line
				// length.
				if (measureWidth(currentLine) > maxWidth) {
					int breakIdx = currentLine.length() - 1;

					// Scans back from the end for the last space in the line.
					while (breakIdx >= 0 && currentLine.charAt(breakIdx) != ' ') {
						breakIdx--;
					}

					if (breakIdx < 0 && (breakIdx = currentLine.length() - 1) > 0)
						idx--; // no space: the char that overflowed starts the next line

					lines.addElement(currentLine.substring(0, breakIdx));
					// Sets idx so that the loop's increment lands on the first character not yet
					// emitted.
					idx = idx - (currentLine.length() - breakIdx) + 1;
					currentLine = "";
				}

				// The last line is added only while handling the final character and only if it
				// holds more than spaces. Input ending in '\n' adds nothing here, and empty input
				// yields an empty list.
				if (idx == (inputText.length() - 1) && !currentLine.trim().equals("")) {
					lines.addElement(currentLine);
				}
			}
		}

		return lines;
	}

	/**
	 * Sums width plus spacing for each character, including spacing after the last one. Widths 5
	 * and 6 give 11 with spacing 0 and 9 with spacing -1; empty text gives 0.
	 */
	public final int measureWidth(String text) {
		int totalWidth = 0;

		for (int i = 0; i < text.length(); i++) {
			int ch = glyphCharSet.indexOf(text.charAt(i));

			// Characters missing from the charset are measured with glyph row 0.
			if (ch == -1) ch = 0;

			totalWidth += glyphs[ch][2] + charSpacing;
		}

		return totalWidth;
	}

	/**
	 * Returns the height read for the last glyph in the data file.
	 */
	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Fills each static charset and path field by passing one byte block to decodeString. Each
	 * block sits in its own scope, so its array is not kept after the assignment.
	 */
	private static void initStrings() {
		{
			byte[] d0 = new byte [450];
			d0[ 0] = 57; d0[ 1] = 51; d0[ 2] = 18; d0[ 3] = 13;
			d0[ 4] = 75; d0[ 5] = -28; d0[ 6] = 60; d0[ 7] = 72;
			d0[ 8] = 115; d0[ 9] = -17; d0[ 10] = -16; d0[ 11] = -31;
			d0[ 12] = -68; d0[ 13] = 9; d0[ 14] = -11; d0[ 15] = 28;
			d0[ 16] = -90; d0[ 17] = -14; d0[ 18] = -3; d0[ 19] = -61;
			d0[ 20] = 112; d0[ 21] = -66; d0[ 22] = 98; d0[ 23] = 31;
			d0[ 24] = 5; d0[ 25] = -104; d0[ 26] = -28; d0[ 27] = 43;
			d0[ 28] = 89; d0[ 29] = -96; d0[ 30] = -36; d0[ 31] = 114;
			d0[ 32] = -41; d0[ 33] = 101; d0[ 34] = -87; d0[ 35] = -9;
			d0[ 36] = -43; d0[ 37] = 66; d0[ 38] = 96; d0[ 39] = 103;
			d0[ 40] = -7; d0[ 41] = 112; d0[ 42] = -9; d0[ 43] = 27;
			d0[ 44] = -113; d0[ 45] = 16; d0[ 46] = -81;
			d0[ 48] = -120; d0[ 49] = -39; d0[ 50] = 18; d0[ 51] = 74;
			d0[ 52] = 42; d0[ 53] = -71; d0[ 54] = 73; d0[ 55] = -87;
			d0[ 56] = 105; d0[ 57] = -7; d0[ 58] = 46; d0[ 59] = -53;
			d0[ 60] = -65; d0[ 61] = 58; d0[ 62] = -71; d0[ 63] = 121;
			d0[ 64] = -126; d0[ 65] = -64; d0[ 66] = -39; d0[ 67] = -48;
			d0[ 68] = -104; d0[ 69] = 107; d0[ 70] = -128; d0[ 71] = 12;
			d0[ 72] = 43; d0[ 73] = -10; d0[ 74] = 49; d0[ 75] = 43;
			d0[ 76] = -120; d0[ 77] = -39; d0[ 78] = 63; d0[ 79] = -90;
			d0[ 80] = -61; d0[ 81] = -92; d0[ 82] = 114; d0[ 83] = -107;
			d0[ 84] = -73; d0[ 85] = -38; d0[ 86] = -34; d0[ 87] = 86;
			d0[ 88] = -18; d0[ 89] = -74; d0[ 90] = 12; d0[ 91] = -119;
			d0[ 93] = -128; d0[ 94] = 16; d0[ 95] = 118;
			d0[ 96] = 51; d0[ 97] = 78; d0[ 98] = -94; d0[ 99] = -91;
			d0[ 100] = -31; d0[ 101] = 41; d0[ 102] = -39; d0[ 103] = -83;
			d0[ 104] = -33; d0[ 105] = 89; d0[ 106] = 120; d0[ 107] = 114;
			d0[ 108] = -54; d0[ 109] = -110; d0[ 110] = 87; d0[ 111] = -90;
			d0[ 112] = 72; d0[ 113] = 30; d0[ 114] = 48; d0[ 115] = 44;
			d0[ 116] = 19; d0[ 117] = 37; d0[ 118] = -16; d0[ 119] = -97;
			d0[ 120] = -13; d0[ 121] = -19; d0[ 122] = -82; d0[ 123] = -108;
			d0[ 124] = -96; d0[ 125] = 96; d0[ 126] = -75; d0[ 127] = 48;
			d0[ 128] = 69; d0[ 130] = 24; d0[ 131] = 52;
			d0[ 132] = 88; d0[ 133] = -15; d0[ 134] = -64; d0[ 135] = 79;
			d0[ 136] = 7; d0[ 137] = 57; d0[ 138] = -94; d0[ 139] = -96;
			d0[ 140] = -4; d0[ 141] = 77; d0[ 142] = 59;
			d0[ 144] = -102; d0[ 145] = -10; d0[ 146] = -31; d0[ 147] = -116;
			d0[ 148] = 115; d0[ 149] = 79; d0[ 150] = 126; d0[ 151] = 57;
			d0[ 152] = 9; d0[ 153] = -40; d0[ 154] = 20; d0[ 155] = -55;
			d0[ 156] = 85; d0[ 157] = -30; d0[ 158] = -57; d0[ 159] = 102;
			d0[ 160] = -40; d0[ 161] = -114; d0[ 162] = -48; d0[ 163] = -68;
			d0[ 164] = -93; d0[ 165] = -91; d0[ 166] = 96; d0[ 167] = -17;
			d0[ 168] = 115; d0[ 169] = -42; d0[ 170] = 82; d0[ 171] = 83;
			d0[ 172] = -13; d0[ 173] = -110; d0[ 174] = 73; d0[ 175] = -88;
			d0[ 176] = 66; d0[ 177] = 112; d0[ 178] = -120; d0[ 179] = -112;
			d0[ 180] = -19; d0[ 181] = 19; d0[ 182] = -14; d0[ 183] = -11;
			d0[ 184] = -57; d0[ 185] = 102; d0[ 186] = 104; d0[ 187] = 97;
			d0[ 188] = 38; d0[ 189] = -13; d0[ 190] = -87; d0[ 191] = -95;
			d0[ 192] = 74; d0[ 193] = -73; d0[ 194] = 22; d0[ 195] = 58;
			d0[ 196] = 2; d0[ 197] = 43; d0[ 198] = -8; d0[ 199] = -91;
			d0[ 200] = -73; d0[ 201] = 60; d0[ 202] = -68; d0[ 203] = -93;
			d0[ 204] = 8; d0[ 205] = 88; d0[ 206] = -83; d0[ 207] = 61;
			d0[ 208] = 89; d0[ 209] = 16; d0[ 210] = 40; d0[ 211] = 4;
			d0[ 212] = 13; d0[ 213] = -13; d0[ 214] = 38; d0[ 215] = 85;
			d0[ 216] = 103; d0[ 217] = 10; d0[ 218] = 8; d0[ 219] = 1;
			d0[ 220] = -118; d0[ 221] = 34; d0[ 222] = -121; d0[ 223] = 6;
			d0[ 224] = -17; d0[ 225] = 11; d0[ 226] = -70; d0[ 227] = 90;
			d0[ 228] = 97; d0[ 229] = -87; d0[ 230] = 70; d0[ 231] = -41;
			d0[ 232] = 121; d0[ 233] = -56; d0[ 234] = 14; d0[ 235] = -37;
			d0[ 236] = 78; d0[ 237] = 58; d0[ 238] = -119; d0[ 239] = 104;
			d0[ 240] = -4; d0[ 241] = 89; d0[ 242] = -124; d0[ 243] = 12;
			d0[ 244] = -117; d0[ 245] = -103; d0[ 246] = -98; d0[ 247] = -46;
			d0[ 248] = 41; d0[ 249] = -71; d0[ 250] = 105; d0[ 251] = -87;
			d0[ 252] = 70; d0[ 253] = -62; d0[ 254] = 38; d0[ 255] = -105;
			d0[ 256] = -35; d0[ 257] = 97; d0[ 258] = 66; d0[ 259] = -123;
			d0[ 260] = -52; d0[ 261] = 73; d0[ 262] = -71; d0[ 263] = 48;
			d0[ 264] = -39; d0[ 265] = 105; d0[ 266] = 105; d0[ 267] = -69;
			d0[ 268] = 47; d0[ 269] = -121; d0[ 270] = 41; d0[ 271] = -119;
			d0[ 272] = 31; d0[ 273] = 118; d0[ 274] = 17; d0[ 275] = 12;
			d0[ 276] = -14; d0[ 277] = 36; d0[ 278] = 16; d0[ 279] = -68;
			d0[ 280] = -52; d0[ 281] = 6; d0[ 282] = -95; d0[ 283] = -76;
			d0[ 284] = 56; d0[ 285] = 73; d0[ 286] = 86; d0[ 287] = 54;
			d0[ 288] = 115; d0[ 289] = 31; d0[ 290] = -127; d0[ 291] = -102;
			d0[ 292] = -72; d0[ 293] = -12; d0[ 294] = 51; d0[ 295] = -7;
			d0[ 296] = -97; d0[ 297] = 62; d0[ 298] = -38; d0[ 299] = -28;
			d0[ 300] = 104; d0[ 301] = 121; d0[ 302] = -106; d0[ 303] = -58;
			d0[ 304] = -93; d0[ 305] = -33; d0[ 306] = -46; d0[ 307] = 53;
			d0[ 308] = 84; d0[ 309] = -101; d0[ 310] = 25; d0[ 311] = 117;
			d0[ 312] = 64; d0[ 313] = -123; d0[ 314] = -24; d0[ 315] = -31;
			d0[ 316] = -7; d0[ 317] = 2; d0[ 318] = -25; d0[ 319] = 49;
			d0[ 320] = -72; d0[ 321] = -18; d0[ 322] = -89; d0[ 323] = -100;
			d0[ 324] = -125; d0[ 325] = 86; d0[ 326] = -19; d0[ 327] = -101;
			d0[ 328] = -126; d0[ 329] = 94; d0[ 330] = 58; d0[ 331] = 15;
			d0[ 332] = -106; d0[ 333] = -81; d0[ 334] = 105; d0[ 335] = 72;
			d0[ 336] = -79; d0[ 337] = -73; d0[ 338] = -69; d0[ 339] = -52;
			d0[ 340] = -77; d0[ 341] = -126; d0[ 342] = 57; d0[ 343] = 111;
			d0[ 344] = 86; d0[ 345] = 106; d0[ 346] = 21; d0[ 347] = 29;
			d0[ 348] = -26; d0[ 349] = -16; d0[ 350] = 63; d0[ 351] = -95;
			d0[ 352] = 24; d0[ 353] = 78; d0[ 354] = 13; d0[ 355] = -38;
			d0[ 356] = -119; d0[ 357] = 41; d0[ 358] = -58; d0[ 359] = 126;
			d0[ 360] = -33; d0[ 361] = 99; d0[ 362] = 120; d0[ 363] = 113;
			d0[ 364] = -7; d0[ 365] = -110; d0[ 366] = 87; d0[ 367] = -47;
			d0[ 368] = 72; d0[ 369] = 30; d0[ 370] = 39; d0[ 371] = 44;
			d0[ 372] = 19; d0[ 373] = 54; d0[ 374] = -16; d0[ 375] = -97;
			d0[ 376] = -30; d0[ 377] = 77; d0[ 378] = -25; d0[ 379] = 11;
			d0[ 380] = -2; d0[ 381] = 9; d0[ 382] = -7; d0[ 383] = 56;
			d0[ 384] = 53; d0[ 386] = 24; d0[ 387] = 33;
			d0[ 388] = 125; d0[ 389] = -29; d0[ 390] = 3; d0[ 391] = 101;
			d0[ 392] = 119; d0[ 393] = -15; d0[ 394] = -121; d0[ 395] = -117;
			d0[ 396] = -57; d0[ 397] = -96; d0[ 398] = 92; d0[ 399] = 114;
			d0[ 400] = -118; d0[ 401] = 25; d0[ 402] = -48; d0[ 403] = -12;
			d0[ 404] = 77; d0[ 405] = -77; d0[ 406] = 93; d0[ 407] = 41;
			d0[ 408] = 50; d0[ 409] = -122; d0[ 410] = 34; d0[ 411] = 40;
			d0[ 412] = -93; d0[ 413] = -36; d0[ 414] = -103; d0[ 415] = 88;
			d0[ 416] = -31; d0[ 417] = -96; d0[ 418] = -72; d0[ 419] = -11;
			d0[ 420] = -99; d0[ 421] = 67; d0[ 422] = -105; d0[ 423] = -59;
			d0[ 424] = 23; d0[ 425] = -123; d0[ 426] = -72; d0[ 427] = -79;
			d0[ 428] = 25; d0[ 429] = 69; d0[ 430] = -80; d0[ 431] = -50;
			d0[ 432] = 42; d0[ 433] = -68; d0[ 434] = 82; d0[ 435] = -78;
			d0[ 436] = -38; d0[ 437] = 57; d0[ 438] = -42; d0[ 439] = -40;
			d0[ 440] = -23; d0[ 441] = 120; d0[ 442] = -97; d0[ 443] = 75;
			d0[ 444] = 62; d0[ 445] = -73; d0[ 446] = -58; d0[ 447] = -100;
			d0[ 448] = 24; d0[ 449] = 1;
			defaultCharSetText = decodeString(d0);
		}
		{
			byte[] d1 = new byte [0];
			smallFontImagePath = decodeString(d1);
		}
		{
			byte[] d2 = new byte [0];
			baseFontDataPath = decodeString(d2);
		}
		{
			byte[] d3 = new byte [0];
			smallFontAltImagePath = decodeString(d3);
		}
		{
			byte[] d4 = new byte [0];
			charSetImagePath = decodeString(d4);
		}
		{
			byte[] d5 = new byte [0];
			largeFontImagePath = decodeString(d5);
		}
		{
			byte[] d6 = new byte [27];
			d6[ 0] = 70; d6[ 1] = 5; d6[ 2] = -52; d6[ 3] = 81;
			d6[ 4] = -120; d6[ 5] = -1; d6[ 6] = -1; d6[ 7] = 101;
			d6[ 8] = -94; d6[ 9] = -92; d6[ 10] = 36; d6[ 11] = 59;
			d6[ 12] = 74; d6[ 13] = 4; d6[ 14] = -82; d6[ 15] = -28;
			d6[ 16] = 94; d6[ 17] = -85; d6[ 18] = 58; d6[ 19] = -101;
			d6[ 20] = 73; d6[ 21] = -82; d6[ 22] = -93;
			d6[ 24] = -13; d6[ 25] = -46; d6[ 26] = 54;
			boldFontImagePath = decodeString(d6);
		}
		{
			byte[] d7 = new byte [27];
			d7[ 0] = 70; d7[ 1] = 5; d7[ 2] = -52; d7[ 3] = 81;
			d7[ 4] = -120; d7[ 5] = -1; d7[ 6] = -1; d7[ 7] = 101;
			d7[ 8] = -94; d7[ 9] = -92; d7[ 10] = 36; d7[ 11] = 59;
			d7[ 12] = 74; d7[ 13] = 4; d7[ 14] = -82; d7[ 15] = -28;
			d7[ 16] = -82; d7[ 17] = -95; d7[ 18] = 54; d7[ 19] = -120;
			d7[ 20] = -66; d7[ 21] = -82; d7[ 22] = -93;
			d7[ 24] = -13; d7[ 25] = -40; d7[ 26] = 16;
			spareFontImagePath = decodeString(d7);
		}
		{
			byte[] d8 = new byte [0];
			digitFontImagePath = decodeString(d8);
		}
		{
			byte[] d9 = new byte [0];
			secondaryFontDataPath = decodeString(d9);
		}
		{
			byte[] d10 = new byte [0];
			symbolFontImagePath = decodeString(d10);
		}
		{
			byte[] d11 = new byte [0];
			accentFontImagePath = decodeString(d11);
		}
		{
			byte[] d12 = new byte [27];
			d12[ 0] = 70; d12[ 1] = 5; d12[ 2] = -52; d12[ 3] = 81;
			d12[ 4] = -120; d12[ 5] = -1; d12[ 6] = -1; d12[ 7] = 101;
			d12[ 8] = -94; d12[ 9] = -92; d12[ 10] = 36; d12[ 11] = 59;
			d12[ 12] = 74; d12[ 13] = 4; d12[ 14] = -85; d12[ 15] = -50;
			d12[ 16] = -84; d12[ 17] = -81; d12[ 18] = 63; d12[ 19] = -98;
			d12[ 20] = -73; d12[ 21] = -82; d12[ 22] = -93;
			d12[ 24] = -13; d12[ 25] = 58; d12[ 26] = 61;
			titleFontImagePath = decodeString(d12);
		}
		{
			byte[] d13 = new byte [0];
			captionFontImagePath = decodeString(d13);
		}
		{
			byte[] d14 = new byte [0];
			labelFontImagePath = decodeString(d14);
		}
		{
			byte[] d15 = new byte [0];
			menuFontImagePath = decodeString(d15);
		}
		{
			byte[] d16 = new byte [0];
			hintFontImagePath = decodeString(d16);
		}
		{
			byte[] d17 = new byte [0];
			outlineFontImagePath = decodeString(d17);
		}
		{
			byte[] d18 = new byte [0];
			outlineFontDataPath = decodeString(d18);
		}
		{
			byte[] d19 = new byte [0];
			mainFontCharSet = decodeString(d19);
		}
		{
			byte[] d20 = new byte [0];
			mainFontImagePath = decodeString(d20);
		}
		{
			byte[] d21 = new byte [0];
			mainFontDataPath = decodeString(d21);
		}
		{
			byte[] d22 = new byte [0];
			altMainFontImagePath = decodeString(d22);
		}
		{
			byte[] d23 = new byte [0];
			infoFontImagePath = decodeString(d23);
		}
		{
			byte[] d24 = new byte [0];
			statusFontImagePath = decodeString(d24);
		}
		{
			byte[] d25 = new byte [0];
			fallbackFontImagePath = decodeString(d25);
		}
	}

	// align: 0 = left, 1 = right, otherwise centered; the glyphs are first drawn
	// from the shadow font's image one pixel right and one pixel down
	public final void drawString(GameGraphics g, String text, int x, int y, int align, BitmapFont shadowFont) {
		// The glyph rectangles come from this font's table even when cutting from shadowFont's
		// image, so shadowFont's image must share this font's layout.
		int length = text.length();
		int drawX;
		if (align == 0) {
			drawX = x;
		} else if (align == 1) {
			drawX = x - measureWidth(text);
		} else {
			// The centered start is x minus half the width rounded down: a width of 11 starts at
			// x-5.
			drawX = x - (measureWidth(text) >> 1);
		}

		for (int i = 0; i < length; i++) {
			int ch = glyphCharSet.indexOf(text.charAt(i));

			if (ch == -1) ch = 0;

			if (ch >= 0) {
				// Two shadow copies are drawn, one shifted right and one shifted down, before the
				// main glyph. Because later draws cover earlier ones, the main glyph ends up on
				// top.
				g.drawRegion(shadowFont.image, glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], 0, drawX + 1, y, 20);
				g.drawRegion(shadowFont.image, glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], 0, drawX, y + 1, 20);
				g.drawRegion(image, glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], 0, drawX, y, 20);
			}

			// Advances by the same width plus spacing that measureWidth sums, so right and
			// centered alignment line up with what is drawn.
			drawX += glyphs[ch][2] + charSpacing;
		}
	}

	// align: 0 = left, 1 = right, otherwise centered
	public final void drawString(GameGraphics g, String text, int x, int y, int align) {
		// Same layout as the shadowed variant, but each glyph is drawn once from this font's own
		// image.
		int length = text.length();
		int drawX;
		if (align == 0) {
			drawX = x;
		} else if (align == 1) {
			drawX = x - measureWidth(text);
		} else {
			drawX = x - (measureWidth(text) >> 1);
		}

		for (int i = 0; i < length; i++) {
			int ch = glyphCharSet.indexOf(text.charAt(i));

			if (ch == -1) ch = 0;

			if (ch >= 0) {
				g.drawRegion(image, glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], 0, drawX, y, 20);
			}

			// Uses the same advance as measureWidth, keeping the alignment offsets consistent with
			// the drawn text.
			drawX += glyphs[ch][2] + charSpacing;
		}
	}

	/**
	 * Set by loadImage and cleared by releaseImage; both drawString methods read it.
	 */
	private Image image;

}
