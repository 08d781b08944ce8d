/*
 * Renders strings from a sprite-sheet image using per-glyph rectangles read from a binary metrics
 * resource, and measures and word-wraps them. A static initializer first decodes the resource
 * names and character sets, then builds every font instance, each of which loads its image and
 * metrics immediately. A character's position in the instance's charset selects its glyph
 * rectangle, and measureWidth, splitLines, drawText and drawTextShadow all share that lookup,
 * falling back to glyph 0 for unknown characters. splitLines depends on measureWidth to decide
 * where lines break, and wrapText turns its result into an array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// BitmapFont - bitmap font renderer with tracking and word wrap
public final class BitmapFont {

	// ===== CHARSET STRINGS =====
	private static String charset;
	/**
	 * Per-instance character set, where index i of this string corresponds to row i of glyphs.
	 */
	private String charset2;

	// ===== DECODED STRINGS =====
	private static String charsetDefault;
	private static String nameC;
	private static String glyphPathA;
	private static String nameB;
	private static String nameD;
	private static String nameE;
	private static String nameF;

	private static String nameUnused;
	private static String nameG;
	private static String glyphPathB;
	private static String nameH;
	private static String nameI;
	private static String nameJ;
	private static String nameK;
	private static String nameL;
	private static String nameM;
	private static String nameN;
	private static String nameO;
	private static String glyphPathC;
	private static String charsetAlt;
	private static String nameP;
	private static String glyphPathD;
	private static String nameQ;
	private static String nameR;
	private static String nameS;
	private static String nameT;

	/**
	 * Turns each payload byte into one output byte by XOR and subtraction against index-derived
	 * values. The final two bytes hold a big-endian checksum, and any mismatch or encoding failure
	 * returns an empty string.
	 */
	private static String decodeString(byte[] enc) {
		int len = enc.length - 2;
		byte[] buf = new byte[len];
		byte[] key = new byte[]{};

		// XOR-based decoding
		for (int i = 0; i < len; i++) {
			buf[i] = (byte)((((enc[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF)) & 0xFF);
		}

		// Verify checksum
		int sum = 0;
		// Rolling hash of the decoded bytes kept to 16 bits. For example, decoded bytes {1, 2}
		// give 0*31+1 = 1, then 1*31+2 = 33, so the trailing bytes must be 0 and 33.
		for (int i = 0; i < len; i++) {
			sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
		}
		int expected = ((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF);
		if (sum != expected) {
			return "";
		}

		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	// fonts, initialized statically
	public static BitmapFont fontBody;
	public static BitmapFont fontSmall;
	public static BitmapFont fontLarge;
	public static BitmapFont fontHeading;
	public static BitmapFont fontCaption;
	public static BitmapFont fontNarrow;
	public static BitmapFont fontWide;
	public static BitmapFont fontBold;
	public static BitmapFont fontItalic;
	public static BitmapFont fontOutline;
	public static BitmapFont fontShadow;
	public static BitmapFont fontInverse;
	public static BitmapFont fontMono;
	public static BitmapFont fontDigits;
	public static BitmapFont fontGlyphsA;
	public static BitmapFont fontGlyphsB;
	public static BitmapFont fontGlyphsC;
	public static BitmapFont fontGlyphsD;
	public static BitmapFont fontGlyphsE;

	// per-font data
	private String imageName;
	/**
	 * Added after every glyph, including the last, in both measuring and drawing, and it may be
	 * negative.
	 */
	private int letterSpacing;
	/**
	 * Ends up as the height of the last glyph read from the metrics, not the tallest one.
	 */
	private int lineHeight;
	/**
	 * One row per glyph, read in order from the metrics resource.
	 */
	private int[][] glyphs; // [4] = x, y, w, h

	// loaded image
	private Image image;

	static {
		// Must run before the assignments below, because every constructor argument comes from the
		// strings it decodes.
		initStrings();
		charset = charsetDefault;
		fontBody = new BitmapFont(charset, nameC, glyphPathA, 0, (byte) 0);
		fontSmall = new BitmapFont(charset, nameB, glyphPathA, 0, (byte) 0);
		fontLarge = new BitmapFont(charset, nameD, glyphPathA, 0, (byte) 0);
		fontHeading = new BitmapFont(charset, nameE, glyphPathA, 0, (byte) 0);
		fontCaption = new BitmapFont(charset, nameF, glyphPathA, 0, (byte) 0);
		new BitmapFont(charset, nameUnused, glyphPathA, 0, (byte) 0);
		fontNarrow = new BitmapFont(charset, nameG, glyphPathB, 0, (byte) 0);
		fontWide = new BitmapFont(charset, nameH, glyphPathB, 0, (byte) 0);
		fontBold = new BitmapFont(charset, nameI, glyphPathB, 0, (byte) 0);
		fontItalic = new BitmapFont(charset, nameJ, glyphPathB, 0, (byte) 0);
		fontOutline = new BitmapFont(charset, nameK, glyphPathB, 0, (byte) 0);
		fontShadow = new BitmapFont(charset, nameL, glyphPathB, 0, (byte) 0);
		fontInverse = new BitmapFont(charset, nameM, glyphPathB, 0, (byte) 0);
		fontMono = new BitmapFont(charset, nameN, glyphPathB, 0, (byte) 0);
		// A spacing of -1 tightens the text, so widths 5 and 6 measure 10 instead of 11.
		fontDigits = new BitmapFont(charset, nameO, glyphPathC, -1, (byte) 0);
		// These fonts use the alternate charset, so their metrics rows are indexed by positions in
		// charsetAlt.
		fontGlyphsA = new BitmapFont(charsetAlt, nameP, glyphPathD, 0, (byte) 0);
		fontGlyphsB = new BitmapFont(charsetAlt, nameQ, glyphPathD, 0, (byte) 0);
		fontGlyphsC = new BitmapFont(charsetAlt, nameR, glyphPathD, 0, (byte) 0);
		fontGlyphsD = new BitmapFont(charsetAlt, nameS, glyphPathD, 0, (byte) 0);
		fontGlyphsE = new BitmapFont(charsetAlt, nameT, glyphPathD, 0, (byte) 0);
	}

	// loads font image and metrics from resource files
	private BitmapFont(String charset, String imageName_, String metricsPath, int letterSpacing_, byte flag) {
		// Any exception here is swallowed, which leaves the font with whatever fields were already
		// set, possibly without glyphs.
		try {
			this.charset2 = charset;
			this.letterSpacing = letterSpacing_;
			this.imageName = imageName_;
			DataInputStream dis = null;
			// The image is loaded before the metrics, so the image is set even when reading the
			// metrics fails.
			loadImage();

			try {
				dis = new DataInputStream(getClass().getResourceAsStream(metricsPath));
				// The metrics stream starts with a short glyph count, followed by four shorts per
				// glyph in x, y, w, h order.
				glyphs = new int[dis.readShort()][];
				for (int i = 0; i < glyphs.length; i++) {
					glyphs[i] = new int[4];
					glyphs[i][0] = dis.readShort();
					glyphs[i][1] = dis.readShort();
					glyphs[i][2] = dis.readShort();
					glyphs[i][3] = dis.readShort();
					lineHeight = glyphs[i][3];
				}
			} catch (Exception e) {
				// The stream is closed only on this failure path.
				try {
					dis.close();
				} catch (IOException e1) {
				}
			}
		} catch (Exception e) {
		}
	}

	// wraps text to max width, returns array of lines
	public final String[] wrapText(String text, int maxWidth) {
		ObjectList tmp;
		// Collects the lines from splitLines and copies each element into a String array of the
		// same size.
		String[] result = new String[(tmp = this.splitLines(text, maxWidth)).size()];
		for (int i = 0; i < tmp.size(); i++) {
			result[i] = tmp.elementAt(i).toString();
		}
		return result;
	}

	// loads font image from resources
	public final void loadImage() {
		// Reloads using the stored name, which lets a font be restored after releaseImage.
		image = MainCanvas.loadImage(imageName);
	}

	// releases font image
	public final void releaseImage() {
		// Drops only the image. The glyph metrics stay in memory, so loadImage can restore drawing
		// without reading them again.
		image = null;
	}

	// splits text into lines that fit within max width (picks last space if possible)
	public final ObjectList splitLines(String text, int maxWidth) {
		// Grows a line one character at a time and checks its measured width after each addition.
		String line = "";
		ObjectList lines = new ObjectList();

		for (int idx = 0; idx < text.length(); idx++) {
			// each line ends with a newline (split by '\n')
			if (text.charAt(idx) == '\n') {
				// An explicit newline ends the line even if it is empty, so "a\n\nb" yields "a",
				// "", "b".
				lines.addElement(line);
				line = "";
			} else {
				line += text.charAt(idx);
				// Once the line is too wide, the code rewinds idx so the text after the break
				// point is scanned again for the next line.
				if (this.measureWidth(line) > maxWidth) { // end of line
					int i;
					// Searches backward for the last space, leaving i at -1 when there is none.
					for (i = line.length() - 1; i >= 0 && line.charAt(i) != ' '; i--) {}
					// With no space, the line breaks just before the overflowing character. For
					// "abcd" overflowing at 'd', "abc" is added and idx lands back on 'd' after
					// the loop increment.
					if (i < 0 && (i = line.length() - 1) > 0) {
						idx--; // no space: the char that overflowed starts the next line
					}
					lines.addElement(line.substring(0, i));
					// With a space, the space itself is skipped. For "ab c" overflowing at idx 3,
					// i = 2 and "ab" is added, and idx = 3-2+1 = 2, so the next pass resumes at
					// 'c'.
					idx = idx - (line.length() - i) + 1;
					line = "";
				}
				// The final partial line is added only at the last character and only if it is not
				// all whitespace. A trailing newline is therefore handled by the branch above and
				// adds no extra line.
				if (idx == text.length() - 1 && !line.trim().equals("")) { // last line
					lines.addElement(line);
				}
			}
		}

		return lines;
	}

	// calculates total pixel width of string including tracking
	public final int measureWidth(String string) {
		int width = 0;
		for (int i = 0; i < string.length(); i++) {
			int i2;
			if ((i2 = this.charset2.indexOf(string.charAt(i))) == -1) {
				i2 = 0;
			}
			// Each character adds its glyph width plus the spacing. Characters missing from the
			// charset count as glyph 0.
			width += this.glyphs[i2][2] + this.letterSpacing;
		}
		return width;
	}

	// returns line height in pixels
	public final int getLineHeight() {
		return this.lineHeight;
	}

	// draws text with drop shadow at anchor (0=left, 1=right, else center)
	// uses shadowFont image for shadow pixels, then normal font
	public final void drawTextShadow(ScaledGraphics g, String text, int x, int y, int anchor, BitmapFont shadowFont) {
		int textLen = text.length();
		if (anchor == 0) { // left
			x = x;
		} else if (anchor == 1) { // right
			x -= this.measureWidth(text);
		} else { // center
			// Centering shifts x left by half the measured width, rounded down by the shift. A
			// width of 41 moves x left by 20.
			x -= this.measureWidth(text) >> 1;
		}
		for (int k = 0; k < textLen; k++) {
			int charPos;
			if ((charPos = this.charset2.indexOf(text.charAt(k))) == -1) {
				charPos = 0;
			}
			// The two shadow copies are cut from shadowFont's image using this font's rectangles,
			// so both images must share a glyph layout. The main glyph is drawn last so it stays
			// on top.
			if (charPos >= 0) {
				// shadow offset one pixel right
				g.drawRegion(shadowFont.image, this.glyphs[charPos][0], this.glyphs[charPos][1], this.glyphs[charPos][2], this.glyphs[charPos][3], 0, x + 1, y, 20); // char + 1 px
				// shadow offset one pixel down
				g.drawRegion(shadowFont.image, this.glyphs[charPos][0], this.glyphs[charPos][1], this.glyphs[charPos][2], this.glyphs[charPos][3], 0, x, y + 1, 20); // char below 1 px
				// main character
				g.drawRegion(this.image, this.glyphs[charPos][0], this.glyphs[charPos][1], this.glyphs[charPos][2], this.glyphs[charPos][3], 0, x, y, 20);
			}
			// The pen advances by the glyph width plus spacing, matching measureWidth, so the
			// right and center alignment computed above line up.
			x += this.glyphs[charPos][2] + this.letterSpacing;
		}
	}

	// init all encoded strings
	private static void initStrings() {
		// Each call decodes one encoded byte array, and a failed checksum leaves the field as an
		// empty string.
		charsetDefault = decodeString(new byte[]{
				57,51,18,13,75,-28,60,72,115,-17,
				-16,-31,-68,9,-11,28,-90,-14,-3,-61,
				112,-66,98,31,5,-104,-28,43,89,-96,
				-36,114,-41,101,-87,-9,-43,66,96,103,
				-7,112,-9,27,-113,16,-81,0,-120,-39,
				18,74,42,-71,73,-87,105,-7,46,-53,
				-65,58,-71,121,-126,-64,-39,-48,-104,107,
				-128,12,43,-10,49,43,-120,-39,63,-90,
				-61,-92,114,-107,-73,-38,-34,86,-18,-74,
				12,-119,0,-128,16,118,51,78,-94,-91,
				-31,41,-39,-83,-33,89,120,114,-54,-110,
				87,-90,72,30,48,44,19,37,-16,-97,
				-13,-19,-82,-108,-96,96,-75,48,69,0,
				24,52,88,-15,-64,79,7,57,-94,-96,
				-4,77,59,0,-102,-10,-31,-116,115,79,
				126,57,9,-40,20,-55,85,-30,-57,102,
				-40,-114,-48,-68,-93,-91,96,-17,115,-42,
				82,83,-13,-110,73,-88,66,112,-120,-112,
				-19,19,-14,-11,-57,102,104,97,38,-13,
				-87,-95,74,-73,22,58,2,43,-8,-91,
				-73,60,-68,-93,8,88,-83,61,89,16,
				40,4,13,-13,38,85,103,10,8,1,
				-118,34,-121,6,-17,11,-70,90,97,-87,
				70,-41,121,-56,14,-37,78,58,-119,104,
				-4,89,-124,12,-117,-103,-98,-46,41,-71,
				105,-87,70,-62,38,-105,-35,97,66,-123,
				-52,73,-71,48,-39,105,105,-69,47,-121,
				41,-119,31,118,17,12,-14,36,16,-68,
				-52,6,-95,-76,56,73,86,54,115,31,
				-127,-102,-72,-12,51,-7,-97,62,-38,-28,
				104,121,-106,-58,-93,-33,-46,53,84,-101,
				25,117,64,-123,-24,-31,-7,2,-25,49,
				-72,-18,-89,-100,-125,86,-19,-101,-126,94,
				58,15,-106,-81,105,72,-79,-73,-69,-52,
				-77,-126,57,111,86,106,21,29,-26,-16,
				63,-95,24,78,13,-38,-119,41,-58,126,
				-33,99,120,113,-7,-110,87,-47,72,30,
				39,44,19,54,-16,-97,-30,77,-25,11,
				-2,9,-7,56,53,0,24,33,125,-29,
				3,101,119,-15,-121,-117,-57,-96,92,114,
				-118,25,-48,-12,77,-77,93,41,50,-122,
				34,40,-93,-36,-103,88,-31,-96,-72,-11,
				-99,67,-105,-59,23,-123,-72,-79,25,69,
				-80,-50,42,-68,82,-78,-38,57,-42,-40,
				-23,120,-97,75,62,-73,-58,-100,24,1});
		nameC = decodeString(new byte[]{});
		glyphPathA = decodeString(new byte[]{});
		nameB = decodeString(new byte[]{});
		nameD = decodeString(new byte[]{});
		nameE = decodeString(new byte[]{});
		nameF = decodeString(new byte[]{70,5,-52,81,-120,-1,-1,101,-94,-92,36,59,74,4,-82,-28,94,-85,58,-101,73,-82,-93,0,-13,-46,54});
		nameUnused = decodeString(new byte[]{70,5,-52,81,-120,-1,-1,101,-94,-92,36,59,74,4,-82,-28,-82,-95,54,-120,-66,-82,-93,0,-13,-40,16});
		nameG = decodeString(new byte[]{});
		glyphPathB = decodeString(new byte[]{});
		nameH = decodeString(new byte[]{});
		nameI = decodeString(new byte[]{});
		nameJ = decodeString(new byte[]{70,5,-52,81,-120,-1,-1,101,-94,-92,36,59,74,4,-85,-50,-84,-81,63,-98,-73,-82,-93,0,-13,58,61});
		nameK = decodeString(new byte[]{});
		nameL = decodeString(new byte[]{});
		nameM = decodeString(new byte[]{});
		nameN = decodeString(new byte[]{});
		nameO = decodeString(new byte[]{});
		glyphPathC = decodeString(new byte[]{});
		charsetAlt = decodeString(new byte[]{});
		nameP = decodeString(new byte[]{});
		glyphPathD = decodeString(new byte[]{});
		nameQ = decodeString(new byte[]{});
		nameR = decodeString(new byte[]{});
		nameS = decodeString(new byte[]{});
		nameT = decodeString(new byte[]{});
	}

	// draws text at pixel position with anchor alignment (0=left, 1=right, else center)
	public final void drawText(ScaledGraphics g, String text, int x, int y, int anchor) {
		// The anchor only shifts the starting x, and glyphs are then placed left to right from
		// there.
		int textLen = text.length();
		if (anchor == 0) { // left
			x = x;
		} else if (anchor == 1) { // right
			x -= this.measureWidth(text);
		} else { // center
			x -= this.measureWidth(text) >> 1;
		}
		for (int k = 0; k < textLen; k++) {
			int charPos;
			if ((charPos = this.charset2.indexOf(text.charAt(k))) == -1) {
				charPos = 0; // unknown chars use initial glyph
			}
			if (charPos >= 0) {
				// Anchor 20 is the MIDP TOP|LEFT combination, so each glyph's top-left corner
				// lands at (x, y).
				g.drawRegion(this.image, this.glyphs[charPos][0], this.glyphs[charPos][1], this.glyphs[charPos][2], this.glyphs[charPos][3], 0, x, y, 20); // TOP|LEFT
			}
			// The advance is applied even when a glyph draws nothing, keeping positions consistent
			// with measureWidth.
			x += this.glyphs[charPos][2] + this.letterSpacing;
		}
	}
}
