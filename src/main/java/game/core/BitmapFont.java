/*
 * Loads bitmap fonts, each a sheet image plus a table of glyph rectangles read from a resource,
 * and measures, wraps and draws text with them. The static initializer must run initStrings before
 * it builds the shared fonts, because initStrings turns embedded byte arrays into the charsets and
 * resource paths through decode. A character's position in a font's charset picks its glyph
 * rectangle. measureWidth, wrapLines and both draw methods use this same lookup and send unknown
 * characters to glyph 0, so measured widths match drawn widths. wrapText returns the lines from
 * wrapLines as an array.
 */
package game.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Shared fonts built once in the static initializer; groups of them share one charset and
	 * glyph table and differ only in sheet image, so fonts in a group measure text the same while
	 * looking different.
	 */
	public static BitmapFont fontB;

	public static BitmapFont fontC;

	public static BitmapFont fontD7;

	public static BitmapFont fontE;

	public static BitmapFont fontF;

	public static BitmapFont fontG2;

	public static BitmapFont fontH;

	public static BitmapFont fontI;

	public static BitmapFont fontJ;

	public static BitmapFont fontK;

	public static BitmapFont fontL;

	public static BitmapFont fontM;

	public static BitmapFont fontN;

	public static BitmapFont fontO;

	public static BitmapFont fontP;

	public static BitmapFont fontQ;

	public static BitmapFont fontR;

	public static BitmapFont fontS;

	public static BitmapFont fontT;

	private static String defaultCharset;

	private static String decodedCharset;

	private static String charsetP;

	private static String glyphsPathC;

	private static String glyphsPathG;

	private static String glyphsPathO;

	private static String glyphsPathP;

	private static String imagePathB;

	private static String imagePathC;

	private static String imagePathD7;

	private static String imagePathE;

	private static String imagePathF;

	private static String imagePathUnused;

	private static String imagePathG2;

	private static String imagePathH;

	private static String imagePathI;

	private static String imagePathJ;

	private static String imagePathK;

	private static String imagePathL;

	private static String imagePathM;

	private static String imagePathN;

	private static String imagePathO;

	private static String imagePathP;

	private static String imagePathQ;

	private static String imagePathR;

	private static String imagePathS;

	private static String imagePathT;

	/**
	 * The index of a character in this string is its row in glyphs.
	 */
	private String charset;

	private String imagePath;

	/**
	 * One row per glyph: x, y, width and height within the sheet image; while null, measureWidth
	 * returns 0 and both draw methods return without drawing.
	 */
	private int[][] glyphs;

	/**
	 * Pixels added after every glyph, the last one included; may be negative, as it is for fontO.
	 */
	private int spacing;

	/**
	 * Height of the last glyph in the table, not the tallest; stays 0 when the table was not read.
	 */
	private int lineHeight;

	/**
	 * Sheet image, null before loadImage, after releaseImage or when loading gave null; the draw
	 * methods then return at once.
	 */
	private Image image;

	static {
          // This must come first: every charset and path field is still null until initStrings
          // runs, and each constructor below reads them.
          initStrings();
          defaultCharset = decodedCharset;
          // C, B, D7, E and F share glyphsPathC and the default charset; G2 to N share
          // glyphsPathG; P to T share charsetP and glyphsPathP.
          fontC = new BitmapFont(defaultCharset, imagePathC, glyphsPathC, 0,
                            (byte) 0);
          fontB = new BitmapFont(defaultCharset, imagePathB, glyphsPathC, 0,
                            (byte) 0);
          fontD7 = new BitmapFont(defaultCharset, imagePathD7, glyphsPathC, 0,
                            (byte) 0);
          fontE = new BitmapFont(defaultCharset, imagePathE, glyphsPathC, 0,
                            (byte) 0);
          fontF = new BitmapFont(defaultCharset, imagePathF, glyphsPathC, 0,
                            (byte) 0);
          new BitmapFont(defaultCharset, imagePathUnused, glyphsPathC, 0,
                            (byte) 0);
          fontG2 = new BitmapFont(defaultCharset, imagePathG2, glyphsPathG, 0,
                            (byte) 0);
          fontH = new BitmapFont(defaultCharset, imagePathH, glyphsPathG, 0,
                            (byte) 0);
          fontI = new BitmapFont(defaultCharset, imagePathI, glyphsPathG, 0,
                            (byte) 0);
          fontJ = new BitmapFont(defaultCharset, imagePathJ, glyphsPathG, 0,
                            (byte) 0);
          fontK = new BitmapFont(defaultCharset, imagePathK, glyphsPathG, 0,
                            (byte) 0);
          fontL = new BitmapFont(defaultCharset, imagePathL, glyphsPathG, 0,
                            (byte) 0);
          fontM = new BitmapFont(defaultCharset, imagePathM, glyphsPathG, 0,
                            (byte) 0);
          fontN = new BitmapFont(defaultCharset, imagePathN, glyphsPathG, 0,
                            (byte) 0);
          // Spacing -1 draws each of fontO's glyphs one pixel closer to the one before it.
          fontO = new BitmapFont(defaultCharset, imagePathO, glyphsPathO, -1,
                            (byte) 0);
          fontP = new BitmapFont(charsetP, imagePathP, glyphsPathP, 0,
                            (byte) 0);
          fontQ = new BitmapFont(charsetP, imagePathQ, glyphsPathP, 0,
                            (byte) 0);
          fontR = new BitmapFont(charsetP, imagePathR, glyphsPathP, 0,
                            (byte) 0);
          fontS = new BitmapFont(charsetP, imagePathS, glyphsPathP, 0,
                            (byte) 0);
          fontT = new BitmapFont(charsetP, imagePathT, glyphsPathP, 0, (byte) 0);
    }

	/**
	 * The image is loaded before the table is read, so a failed table read still leaves the image
	 * set; any exception ends construction quietly, leaving glyphs null and lineHeight 0.
	 */
	private BitmapFont(String s, String s1, String s2, int i, byte byte0) {
		try {
			charset = s;
			spacing = i;
			imagePath = s1;
			DataInputStream datainputstream = null;
			loadImage();
			try {
				datainputstream = new DataInputStream(getClass()
						.getResourceAsStream(s2));
				// each glyph: x, y, width, height in the font image;
				// the table is kept only when it was read whole
				int[][] table = new int[datainputstream.readShort()][];
				// height ends as the last row's height: for glyph heights 12, 12, 14 lineHeight is
				// 14, but for 14, 12 it is 12.
				int height = 0;
				for (int i1 = 0; i1 < table.length; i1++) {
					table[i1] = new int[4];
					table[i1][0] = datainputstream.readShort();
					table[i1][1] = datainputstream.readShort();
					table[i1][2] = datainputstream.readShort();
					table[i1][3] = datainputstream.readShort();
					height = table[i1][3];
				}
				// Both fields are set only after the loop finishes, so a short or failed read
				// never leaves a half-filled table.
				glyphs = table;
				lineHeight = height;

				return;
			} catch (Exception exception) {
				// If close throws anything other than IOException, the outer catch ends
				// construction the same way.
				try {
					datainputstream.close();
					return;
				} catch (IOException ioexception) {
					return;
				}
			}
		} catch (Exception exception1) {
			return;
		}
	}

	/**
	 * Keeps the order of wrapLines and calls toString on each element.
	 */
	public final String[] wrapText(String s, int i) {
		SyncVector syncvector;
		String as[] = new String[(syncvector = wrapLines(s, i)).size()];
		for (int j = 0; j < syncvector.size(); j++)
			as[j] = syncvector.elementAt(j).toString();
		return as;
	}

	/**
	 * Returns "" when the input is shorter than two bytes, when the checksum does not match, or
	 * when building the UTF-8 string throws, so callers get "" rather than an exception.
	 */
	private static String decode(byte data[]) {
		if (data.length < 2) return "";
		int i = data.length - 2;
		byte decoded[] = new byte[i];
		byte key[] = {};
		if (key.length == 0) return "";
		// Each byte is XORed with its position times 13 and with one key byte, then another key
		// byte is subtracted, all modulo 256; both key indices are masked to 0..15.
		for (int j = 0; j < i; j++)
			decoded[j] = (byte) (((data[j] & 0xff ^ j * 13 & 0xff ^ key[j * 7 + 3 & 0xf] & 0xff)
					- (key[j & 0xf] & 0xff)) & 0xff);

		// the last two bytes hold a checksum of the decoded text
		int k = 0;
		// A rolling hash kept to 16 bits: for decoded bytes 65, 66 it goes 65, then 65*31+66 =
		// 2081, which must equal the big-endian pair 8, 33.
		for (int l = 0; l < i; l++)
			k = k * 31 + (decoded[l] & 0xff) & 0xffff;

		if (k != ((data[i] & 0xff) << 8 | data[i + 1] & 0xff))
			return "";
		try {
			return new String(decoded, 0, i, "UTF-8");
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Can be called again after releaseImage to make drawing work again.
	 */
	public final void loadImage() {
		image = GameScreen.loadImage(imagePath);
	}

	/**
	 * Drops only the image: measuring and wrapping still work because the glyph table is kept, but
	 * both draw methods do nothing until loadImage runs again.
	 */
	public final void releaseImage() {
		image = null;
	}

	/**
	 * Builds each line one character at a time and measures the whole line after each one; when it
	 * grows wider than i, the line is cut at its last space and j is moved back so the text after
	 * the cut is read again into the next line. Empty input gives an empty vector.
	 */
	public final SyncVector wrapLines(String s, int i) {
		SyncVector syncvector = new SyncVector();
		String s1 = "";
		for (int j = 0; j < s.length(); j++)
			if (s.charAt(j) == '\n') {
				syncvector.addElement(s1);
				s1 = "";
			} else {
				s1 = s1 + s.charAt(j);
				// Trace for "ab cd" where "ab c" is too wide at j=3: the last space is at k=2,
				// "ab" is added, and j becomes 3-(4-2)+1 = 2, so the loop carries on at 'c' and
				// the space itself is dropped.
				if (measureWidth(s1) > i) {
					int k;
					for (k = s1.length() - 1; k >= 0 && s1.charAt(k) != ' '; k--)
						;
					// With no space, k becomes the last index: for "abcd" too wide at j=3, "abc"
					// is added, j drops to 2 and is set back to 2, so 'd' is read again.
					if (k < 0 && (k = s1.length() - 1) > 0)
						j--; // no space: the char that overflowed starts the next line
					syncvector.addElement(s1.substring(0, k));
					j = (j - (s1.length() - k)) + 1;
					s1 = "";
				}
				// The last piece is added only at the final character and only when not blank, so
				// trailing spaces or a trailing newline add no line, while "a\n\nb" still yields
				// "a", "" and "b".
				if (j == s.length() - 1 && !s1.trim().equals(""))
					syncvector.addElement(s1);
			}

		return syncvector;
	}

	/**
	 * Adds glyph width plus spacing for every character, the spacing after the last glyph
	 * included: widths 5 and 6 with spacing -1 give 4 + 5 = 9.
	 */
	public final int measureWidth(String s) {
		int i = 0;
		if (glyphs == null || glyphs.length == 0)
			return 0; // no glyph table: the text takes no room
		for (int j = 0; j < s.length(); j++) {
			int k;
			// Characters not in charset, or whose index lies past the end of the table, are
			// measured as glyph 0.
			if ((k = charset.indexOf(s.charAt(j))) == -1 || k >= glyphs.length)
				k = 0;
			i += glyphs[k][2] + spacing;
		}

		return i;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Fills every charset and path field through decode; in the large array the entries never
	 * assigned stay 0, because new Java arrays are zero-filled, and its last two bytes are the
	 * checksum decode checks.
	 */
	private static void initStrings()
	{
		byte[] data;

		data = new byte[450];
		data[0] = 57; data[1] = 51; data[2] = 18; data[3] = 13; data[4] = 75; data[5] = -28;
		data[6] = 60; data[7] = 72; data[8] = 115; data[9] = -17; data[10] = -16; data[11] = -31;
		data[12] = -68; data[13] = 9; data[14] = -11; data[15] = 28; data[16] = -90; data[17] = -14;
		data[18] = -3; data[19] = -61; data[20] = 112; data[21] = -66; data[22] = 98; data[23] = 31;
		data[24] = 5; data[25] = -104; data[26] = -28; data[27] = 43; data[28] = 89; data[29] = -96;
		data[30] = -36; data[31] = 114; data[32] = -41; data[33] = 101; data[34] = -87; data[35] = -9;
		data[36] = -43; data[37] = 66; data[38] = 96; data[39] = 103; data[40] = -7; data[41] = 112;
		data[42] = -9; data[43] = 27; data[44] = -113; data[45] = 16; data[46] = -81; data[48] = -120;
		data[49] = -39; data[50] = 18; data[51] = 74; data[52] = 42; data[53] = -71; data[54] = 73;
		data[55] = -87; data[56] = 105; data[57] = -7; data[58] = 46; data[59] = -53; data[60] = -65;
		data[61] = 58; data[62] = -71; data[63] = 121; data[64] = -126; data[65] = -64; data[66] = -39;
		data[67] = -48; data[68] = -104; data[69] = 107; data[70] = -128; data[71] = 12; data[72] = 43;
		data[73] = -10; data[74] = 49; data[75] = 43; data[76] = -120; data[77] = -39; data[78] = 63;
		data[79] = -90; data[80] = -61; data[81] = -92; data[82] = 114; data[83] = -107; data[84] = -73;
		data[85] = -38; data[86] = -34; data[87] = 86; data[88] = -18; data[89] = -74; data[90] = 12;
		data[91] = -119; data[93] = -128; data[94] = 16; data[95] = 118; data[96] = 51; data[97] = 78;
		data[98] = -94; data[99] = -91; data[100] = -31; data[101] = 41; data[102] = -39; data[103] = -83;
		data[104] = -33; data[105] = 89; data[106] = 120; data[107] = 114; data[108] = -54; data[109] = -110;
		data[110] = 87; data[111] = -90; data[112] = 72; data[113] = 30; data[114] = 48; data[115] = 44;
		data[116] = 19; data[117] = 37; data[118] = -16; data[119] = -97; data[120] = -13; data[121] = -19;
		data[122] = -82; data[123] = -108; data[124] = -96; data[125] = 96; data[126] = -75; data[127] = 48;
		data[128] = 69; data[130] = 24; data[131] = 52; data[132] = 88; data[133] = -15; data[134] = -64;
		data[135] = 79; data[136] = 7; data[137] = 57; data[138] = -94; data[139] = -96; data[140] = -4;
		data[141] = 77; data[142] = 59; data[144] = -102; data[145] = -10; data[146] = -31; data[147] = -116;
		data[148] = 115; data[149] = 79; data[150] = 126; data[151] = 57; data[152] = 9; data[153] = -40;
		data[154] = 20; data[155] = -55; data[156] = 85; data[157] = -30; data[158] = -57; data[159] = 102;
		data[160] = -40; data[161] = -114; data[162] = -48; data[163] = -68; data[164] = -93; data[165] = -91;
		data[166] = 96; data[167] = -17; data[168] = 115; data[169] = -42; data[170] = 82; data[171] = 83;
		data[172] = -13; data[173] = -110; data[174] = 73; data[175] = -88; data[176] = 66; data[177] = 112;
		data[178] = -120; data[179] = -112; data[180] = -19; data[181] = 19; data[182] = -14; data[183] = -11;
		data[184] = -57; data[185] = 102; data[186] = 104; data[187] = 97; data[188] = 38; data[189] = -13;
		data[190] = -87; data[191] = -95; data[192] = 74; data[193] = -73; data[194] = 22; data[195] = 58;
		data[196] = 2; data[197] = 43; data[198] = -8; data[199] = -91; data[200] = -73; data[201] = 60;
		data[202] = -68; data[203] = -93; data[204] = 8; data[205] = 88; data[206] = -83; data[207] = 61;
		data[208] = 89; data[209] = 16; data[210] = 40; data[211] = 4; data[212] = 13; data[213] = -13;
		data[214] = 38; data[215] = 85; data[216] = 103; data[217] = 10; data[218] = 8; data[219] = 1;
		data[220] = -118; data[221] = 34; data[222] = -121; data[223] = 6; data[224] = -17; data[225] = 11;
		data[226] = -70; data[227] = 90; data[228] = 97; data[229] = -87; data[230] = 70; data[231] = -41;
		data[232] = 121; data[233] = -56; data[234] = 14; data[235] = -37; data[236] = 78; data[237] = 58;
		data[238] = -119; data[239] = 104; data[240] = -4; data[241] = 89; data[242] = -124; data[243] = 12;
		data[244] = -117; data[245] = -103; data[246] = -98; data[247] = -46; data[248] = 41; data[249] = -71;
		data[250] = 105; data[251] = -87; data[252] = 70; data[253] = -62; data[254] = 38; data[255] = -105;
		data[256] = -35; data[257] = 97; data[258] = 66; data[259] = -123; data[260] = -52; data[261] = 73;
		data[262] = -71; data[263] = 48; data[264] = -39; data[265] = 105; data[266] = 105; data[267] = -69;
		data[268] = 47; data[269] = -121; data[270] = 41; data[271] = -119; data[272] = 31; data[273] = 118;
		data[274] = 17; data[275] = 12; data[276] = -14; data[277] = 36; data[278] = 16; data[279] = -68;
		data[280] = -52; data[281] = 6; data[282] = -95; data[283] = -76; data[284] = 56; data[285] = 73;
		data[286] = 86; data[287] = 54; data[288] = 115; data[289] = 31; data[290] = -127; data[291] = -102;
		data[292] = -72; data[293] = -12; data[294] = 51; data[295] = -7; data[296] = -97; data[297] = 62;
		data[298] = -38; data[299] = -28; data[300] = 104; data[301] = 121; data[302] = -106; data[303] = -58;
		data[304] = -93; data[305] = -33; data[306] = -46; data[307] = 53; data[308] = 84; data[309] = -101;
		data[310] = 25; data[311] = 117; data[312] = 64; data[313] = -123; data[314] = -24; data[315] = -31;
		data[316] = -7; data[317] = 2; data[318] = -25; data[319] = 49; data[320] = -72; data[321] = -18;
		data[322] = -89; data[323] = -100; data[324] = -125; data[325] = 86; data[326] = -19; data[327] = -101;
		data[328] = -126; data[329] = 94; data[330] = 58; data[331] = 15; data[332] = -106; data[333] = -81;
		data[334] = 105; data[335] = 72; data[336] = -79; data[337] = -73; data[338] = -69; data[339] = -52;
		data[340] = -77; data[341] = -126; data[342] = 57; data[343] = 111; data[344] = 86; data[345] = 106;
		data[346] = 21; data[347] = 29; data[348] = -26; data[349] = -16; data[350] = 63; data[351] = -95;
		data[352] = 24; data[353] = 78; data[354] = 13; data[355] = -38; data[356] = -119; data[357] = 41;
		data[358] = -58; data[359] = 126; data[360] = -33; data[361] = 99; data[362] = 120; data[363] = 113;
		data[364] = -7; data[365] = -110; data[366] = 87; data[367] = -47; data[368] = 72; data[369] = 30;
		data[370] = 39; data[371] = 44; data[372] = 19; data[373] = 54; data[374] = -16; data[375] = -97;
		data[376] = -30; data[377] = 77; data[378] = -25; data[379] = 11; data[380] = -2; data[381] = 9;
		data[382] = -7; data[383] = 56; data[384] = 53; data[386] = 24; data[387] = 33; data[388] = 125;
		data[389] = -29; data[390] = 3; data[391] = 101; data[392] = 119; data[393] = -15; data[394] = -121;
		data[395] = -117; data[396] = -57; data[397] = -96; data[398] = 92; data[399] = 114; data[400] = -118;
		data[401] = 25; data[402] = -48; data[403] = -12; data[404] = 77; data[405] = -77; data[406] = 93;
		data[407] = 41; data[408] = 50; data[409] = -122; data[410] = 34; data[411] = 40; data[412] = -93;
		data[413] = -36; data[414] = -103; data[415] = 88; data[416] = -31; data[417] = -96; data[418] = -72;
		data[419] = -11; data[420] = -99; data[421] = 67; data[422] = -105; data[423] = -59; data[424] = 23;
		data[425] = -123; data[426] = -72; data[427] = -79; data[428] = 25; data[429] = 69; data[430] = -80;
		data[431] = -50; data[432] = 42; data[433] = -68; data[434] = 82; data[435] = -78; data[436] = -38;
		data[437] = 57; data[438] = -42; data[439] = -40; data[440] = -23; data[441] = 120; data[442] = -97;
		data[443] = 75; data[444] = 62; data[445] = -73; data[446] = -58; data[447] = -100; data[448] = 24;
		data[449] = 1;
		decodedCharset = decode(data);

		imagePathC = decode(new byte[] {});
		glyphsPathC = decode(new byte[] {});
		imagePathB = decode(new byte[] {});
		imagePathD7 = decode(new byte[] {});
		imagePathE = decode(new byte[] {});

		// Each array ends in its own two checksum bytes, so changing any earlier byte means
		// working out those two again, or decode returns "".
		data = new byte[] {70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59, 74, 4,
			-82, -28, 94, -85, 58, -101, 73, -82, -93, 0, -13, -46, 54};
		imagePathF = decode(data);
		data = new byte[] {70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59, 74, 4,
			-82, -28, -82, -95, 54, -120, -66, -82, -93, 0, -13, -40, 16};
		imagePathUnused = decode(data);

		imagePathG2 = decode(new byte[] {});
		glyphsPathG = decode(new byte[] {});
		imagePathH = decode(new byte[] {});
		imagePathI = decode(new byte[] {});

		data = new byte[] {70, 5, -52, 81, -120, -1, -1, 101, -94, -92, 36, 59,
				74, 4, -85, -50, -84, -81, 63, -98, -73, -82, -93, 0, -13, 58, 61};
		imagePathJ = decode(data);

		imagePathK = decode(new byte[] {});
		imagePathL = decode(new byte[] {});
		imagePathM = decode(new byte[] {});
		imagePathN = decode(new byte[] {});
		imagePathO = decode(new byte[] {});
		glyphsPathO = decode(new byte[] {});
		charsetP = decode(new byte[] {});
		imagePathP = decode(new byte[] {});
		glyphsPathP = decode(new byte[] {});
		imagePathQ = decode(new byte[] {});
		imagePathR = decode(new byte[] {});
		imagePathS = decode(new byte[] {});
		imagePathT = decode(new byte[] {});
	}

	// align: 0 = left, 1 = right, anything else = centered;
	// draws a one-pixel shadow using the glyph image of shadowFont
	public final void drawStringShadowed(Graphics2 graphics, String s, int x, int y, int align, BitmapFont shadowFont) {
		// The shadow copies use shadowFont's image but this font's glyph rectangles, so both
		// sheets must have the same layout.
		if (glyphs == null || glyphs.length == 0 || image == null || shadowFont.image == null)
			return; // font sheet or glyph table missing: nothing to draw
		int length = s.length();
		int drawX;
		if (align == 0) {
			drawX = x;
		} else if (align == 1) {
			drawX = x - measureWidth(s);
		} else {
			// The shift halves the width and rounds down for positive widths: a width of 11 starts
			// the text 5 pixels left of x.
			drawX = x - (measureWidth(s) >> 1);
		}
		for (int j = 0; j < length; j++) {
			int k;
			if ((k = charset.indexOf(s.charAt(j))) == -1 || k >= glyphs.length)
				k = 0;
			// After the remap above k is never negative, so every character is drawn; the two
			// shadow copies, one pixel right and one pixel down, go first so the main glyph covers
			// them.
			if (k >= 0) {
				// Anchor 20 is the value of MIDP's Graphics.TOP | Graphics.LEFT, that is 16 | 4.
				graphics.drawRegion(shadowFont.image, glyphs[k][0], glyphs[k][1], glyphs[k][2], glyphs[k][3], 0, drawX + 1, y, 20);
				graphics.drawRegion(shadowFont.image, glyphs[k][0], glyphs[k][1], glyphs[k][2], glyphs[k][3], 0, drawX, y + 1, 20);
				graphics.drawRegion(image, glyphs[k][0], glyphs[k][1], glyphs[k][2], glyphs[k][3], 0, drawX, y, 20);
			}
			// Advances just as measureWidth counts, so right and centered alignment agree with the
			// measured width.
			drawX += glyphs[k][2] + spacing;
		}
	}

	// align: 0 = left, 1 = right, anything else = centered
	public final void drawString(Graphics2 graphics, String s, int x, int y, int align) {
		// Same lookup, alignment and advance as drawStringShadowed, without the shadow copies or a
		// second font.
		if (glyphs == null || glyphs.length == 0 || image == null)
			return; // font sheet or glyph table missing: nothing to draw
		int length = s.length();
		int drawX;
		if (align == 0) {
			drawX = x;
		} else if (align == 1) {
			drawX = x - measureWidth(s);
		} else {
			drawX = x - (measureWidth(s) >> 1);
		}
		for (int j = 0; j < length; j++) {
			int k;
			if ((k = charset.indexOf(s.charAt(j))) == -1 || k >= glyphs.length)
				k = 0;
			if (k >= 0) {
				graphics.drawRegion(image, glyphs[k][0], glyphs[k][1], glyphs[k][2], glyphs[k][3], 0, drawX, y, 20);
			}
			drawX += glyphs[k][2] + spacing;
		}
	}

}
