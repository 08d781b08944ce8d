/*
 * Draws strings by copying glyph rectangles out of a font image onto a ScaledGraphics. Each
 * character's index in a charset string picks a row of x, y, width and height read from a metrics
 * resource. A static initializer first fills the charset and path fields through initStrings and
 * decodeString, then builds every shared font, so those fields must be set before any constructor
 * runs. Text can be measured, drawn plain or with a one-pixel shadow taken from another font's
 * image, and wrapped into lines that fit a pixel width. The image can be dropped and reloaded
 * while the metrics stay in memory.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Renders text using an image containing character graphics. */
public final class BitmapFont
{
	/**
	 * Charset for the first fifteen fonts the static block builds, copied from
	 * decodedPrimaryCharset once initStrings has run.
	 */
	private static String primaryCharset;
	/**
	 * Written only by initStrings and read once by the static block, so it holds the value between
	 * the two steps.
	 */
	private static String decodedPrimaryCharset;
	/**
	 * Charset for the last five fonts (pause, quote, row, score, title); it must list glyphs in
	 * the same order as pauseMetricsPath's rows.
	 */
	private static String secondaryCharset;
	/**
	 * The path fields from here down are all assigned by initStrings. Image paths are kept by each
	 * font for loadImage; metrics paths are opened only once, in the constructor.
	 */
	private static String defaultImagePath;
	private static String defaultMetricsPath;
	private static String bodyImagePath;
	private static String dialogImagePath;
	private static String errorImagePath;
	private static String fixedImagePath;
	private static String discardedImagePath;
	private static String gameImagePath;
	private static String gameMetricsPath;
	private static String headerImagePath;
	private static String iconImagePath;
	private static String jumboImagePath;
	private static String keyImagePath;
	private static String labelImagePath;
	private static String menuImagePath;
	private static String noteImagePath;
	private static String outlineImagePath;
	private static String outlineMetricsPath;
	private static String pauseImagePath;
	private static String pauseMetricsPath;
	private static String quoteImagePath;
	private static String rowImagePath;
	private static String scoreImagePath;
	private static String titleImagePath;

	/**
	 * Shared instances, each built once during class initialization; nothing in this class
	 * reassigns them.
	 */
	public static BitmapFont defaultFont;
	public static BitmapFont jumboFont;
	public static BitmapFont bodyFont;
	public static BitmapFont dialogFont;
	public static BitmapFont errorFont;
	public static BitmapFont fixedFont;
	public static BitmapFont gameFont;
	public static BitmapFont headerFont;
	public static BitmapFont iconFont;
	public static BitmapFont keyFont;
	public static BitmapFont labelFont;
	public static BitmapFont menuFont;
	public static BitmapFont noteFont;
	public static BitmapFont outlineFont;
	public static BitmapFont pauseFont;
	public static BitmapFont quoteFont;
	public static BitmapFont rowFont;
	public static BitmapFont scoreFont;
	public static BitmapFont titleFont;

	/**
	 * Kept after construction so loadImage can reload the same image after unloadImage.
	 */
	private String resourcePath;
	/**
	 * The character at index i uses row i of glyphMetrics, so its order must match the order of
	 * rows in the metrics resource.
	 */
	private String charset;
	/**
	 * One row per glyph: {x, y, width, height} in the image. Index 2, the width, is also the
	 * horizontal advance. If reading stops early, this stays null or the rows not yet read stay
	 * null.
	 */
	private int[][] glyphMetrics;
	/**
	 * Holds the height of the last glyph read, not the tallest one. For example, heights 10, 12
	 * and 9 leave 9 here.
	 */
	private int lineHeight;
	/**
	 * Pixels added after every glyph, including the last, both when drawing and in measureWidth.
	 * The outline font passes -1, so its glyphs overlap by one pixel.
	 */
	private int letterSpacing;
	/**
	 * Null after unloadImage until loadImage runs again; it is passed to drawImageRegion both for
	 * this font's own glyphs and when this font serves as another's shadow.
	 */
	private Image image;

	static
	{
		// Must come first: each constructor below reads the charset and path fields, which stay
		// null until initStrings fills them.
		initStrings();

		primaryCharset = decodedPrimaryCharset;
		// These five fonts share defaultMetricsPath, so their images must place each glyph at the
		// same rectangle. That shared layout also lets one of them act as the shadow font of
		// another in drawTextShadowed.
		defaultFont = new BitmapFont(primaryCharset, defaultImagePath, defaultMetricsPath, 0);
		bodyFont = new BitmapFont(primaryCharset, bodyImagePath, defaultMetricsPath, 0);
		dialogFont = new BitmapFont(primaryCharset, dialogImagePath, defaultMetricsPath, 0);
		errorFont = new BitmapFont(primaryCharset, errorImagePath, defaultMetricsPath, 0);
		fixedFont = new BitmapFont(primaryCharset, fixedImagePath, defaultMetricsPath, 0);
		new BitmapFont(primaryCharset, discardedImagePath, defaultMetricsPath, 0);
		// The next eight fonts share gameMetricsPath and so share one glyph layout.
		gameFont = new BitmapFont(primaryCharset, gameImagePath, gameMetricsPath, 0);
		headerFont = new BitmapFont(primaryCharset, headerImagePath, gameMetricsPath, 0);
		iconFont = new BitmapFont(primaryCharset, iconImagePath, gameMetricsPath, 0);
		jumboFont = new BitmapFont(primaryCharset, jumboImagePath, gameMetricsPath, 0);
		keyFont = new BitmapFont(primaryCharset, keyImagePath, gameMetricsPath, 0);
		labelFont = new BitmapFont(primaryCharset, labelImagePath, gameMetricsPath, 0);
		menuFont = new BitmapFont(primaryCharset, menuImagePath, gameMetricsPath, 0);
		noteFont = new BitmapFont(primaryCharset, noteImagePath, gameMetricsPath, 0);
		// Outline font: it has its own metrics and a spacing of -1, so each advance is the glyph
		// width minus one.
		outlineFont = new BitmapFont(primaryCharset, outlineImagePath, outlineMetricsPath, -1);
		// Fonts using secondaryCharset pair it with pauseMetricsPath; a charset and a metrics file
		// must be changed together, or characters map to the wrong rows.
		pauseFont = new BitmapFont(secondaryCharset, pauseImagePath, pauseMetricsPath, 0);
		quoteFont = new BitmapFont(secondaryCharset, quoteImagePath, pauseMetricsPath, 0);
		rowFont = new BitmapFont(secondaryCharset, rowImagePath, pauseMetricsPath, 0);
		scoreFont = new BitmapFont(secondaryCharset, scoreImagePath, pauseMetricsPath, 0);
		titleFont = new BitmapFont(secondaryCharset, titleImagePath, pauseMetricsPath, 0);
	}

	/**
	 * Sets the fields, loads the image, then reads the metrics. Any exception is swallowed by the
	 * outer catch, so class initialization does not fail on a bad resource, but the font may be
	 * left without an image or without metrics.
	 */
	private BitmapFont(String charset, String resourcePath, String metricsPath, int letterSpacing)
	{
		try
		{
			this.charset = charset;
			this.letterSpacing = letterSpacing;
			this.resourcePath = resourcePath;
			// Declared before the inner try so that its catch block can reach the stream.
			DataInputStream dataInputStream = null;

			this.loadImage();

			try
			{
				// Glyph count, then per glyph: x, y, width and height in the font image
				dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(metricsPath));
				// The first short is the glyph count. A negative count throws inside the try and
				// lands in the catch below.
				this.glyphMetrics = new int[dataInputStream.readShort()][];
				for (int n = 0; n < this.glyphMetrics.length; n++)
				{
					this.glyphMetrics[n] = new int[4];
					this.glyphMetrics[n][0] = dataInputStream.readShort();
					this.glyphMetrics[n][1] = dataInputStream.readShort();
					this.glyphMetrics[n][2] = dataInputStream.readShort();
					this.glyphMetrics[n][3] = dataInputStream.readShort();
					// Overwritten on every row, so the final value is the last glyph's height.
					this.lineHeight = this.glyphMetrics[n][3];
				}
			} catch (Exception exception)
			{
				// Reached when opening or reading the metrics fails. An IOException from close is
				// ignored, and any other exception falls through to the outer catch.
				try
				{
					dataInputStream.close();
				} catch (IOException iOException)
				{
				}
			}
		} catch (Exception exception)
		{
		}
	}

	/**
	 * Draws like drawText, but each glyph is painted three times: from bitmapFont's image one
	 * pixel right, again one pixel down, then from this font's image on top. All three passes use
	 * this font's metrics, so bitmapFont must share its glyph layout. n and n2 are x and y; n3 is
	 * the alignment (0 means x is the left edge, 1 the right edge, and any other value the
	 * centre).
	 */
	public final void drawTextShadowed(
			final ScaledGraphics scaledGraphics, String string, int n, int n2, int n3, final BitmapFont bitmapFont)
	{
		int n5;
		int n4;
		// The value given to n6 here is overwritten by the glyph lookup before it is used.
		int n6 = n4 = string.length();
		if (n3 == 0)
		{
			n = n;
		} else if (n3 == 1)
		{
			// Example: for "Hi" with widths 4 and 2, spacing 0 and x 50, right alignment starts
			// drawing at 44.
			n -= this.measureWidth(string);
		} else
		{
			// Centre alignment halves the width with a shift, rounding down for positive widths.
			// The same "Hi" (width 6) starts at 47; a width of 7 would shift it by 3.
			n -= this.measureWidth(string) >> 1;
		}
		for (n5 = 0; n5 < n4; ++n5)
		{
			// Characters missing from the charset fall back to glyph 0, so after this the index is
			// never negative and the check below always passes.
			if ((n6 = this.charset.indexOf(string.charAt(n5))) == -1)
			{
				n6 = 0;
			}
			if (n6 >= 0)
			{
				scaledGraphics.drawImageRegion(bitmapFont.image, this.glyphMetrics[n6][0], this.glyphMetrics[n6][1],
						this.glyphMetrics[n6][2], this.glyphMetrics[n6][3], 0, n + 1, n2, 20);
				scaledGraphics.drawImageRegion(bitmapFont.image, this.glyphMetrics[n6][0], this.glyphMetrics[n6][1],
						this.glyphMetrics[n6][2], this.glyphMetrics[n6][3], 0, n, n2 + 1, 20);
				scaledGraphics.drawImageRegion(this.image, this.glyphMetrics[n6][0], this.glyphMetrics[n6][1],
						this.glyphMetrics[n6][2], this.glyphMetrics[n6][3], 0, n, n2, 20);
			}
			// The pen advances by the glyph width plus letterSpacing after every character, with
			// the same widths measureWidth sums, so alignment and drawing agree.
			n += this.glyphMetrics[n6][2];
			n += this.letterSpacing;
		}
	}

	/**
	 * Draws each character's glyph left to right from (n, n2), with the same alignment codes and
	 * missing-character fallback as drawTextShadowed but no shadow passes.
	 */
	public final void drawText(final ScaledGraphics scaledGraphics, String string, int n, int n2, int n3)
	{
		int n4;
		int n5 = n4 = string.length();
		int n6 = 0;
		if (n3 == 0)
		{
			n = n;
		} else if (n3 == 1)
		{
			n -= this.measureWidth(string);
		} else
		{
			n -= this.measureWidth(string) >> 1;
		}
		while (n6 < n5)
		{
			if ((n4 = this.charset.indexOf(string.charAt(n6))) == -1)
			{
				n4 = 0;
			}
			if (n4 >= 0)
			{
				scaledGraphics.drawImageRegion(this.image, this.glyphMetrics[n4][0], this.glyphMetrics[n4][1],
						this.glyphMetrics[n4][2], this.glyphMetrics[n4][3], 0, n, n2, 20);
			}
			n += this.glyphMetrics[n4][2];
			n += this.letterSpacing;
			++n6;
		}
	}

	/**
	 * Returns the last glyph's height from the metrics; it is 0 if no metrics row was read.
	 */
	public final int getLineHeight()
	{
		return this.lineHeight;
	}

	/**
	 * Sums each character's glyph width plus letterSpacing, with unknown characters measured as
	 * glyph 0. For example, two glyphs 5 wide give 10 with spacing 0, or 8 in the outline font
	 * (-1). An empty string gives 0.
	 */
	public final int measureWidth(final String string)
	{
		int n;
		int n2 = 0;
		int n3 = 0;
		while (n3 < string.length())
		{
			if ((n = this.charset.indexOf(string.charAt(n3))) == -1)
			{
				n = 0;
			}
			n2 += this.glyphMetrics[n][2];
			n2 += this.letterSpacing;
			++n3;
		}
		return n2;
	}

	/**
	 * Builds lines one character at a time, re-measuring the pending text after each one. A '\n'
	 * closes the pending line, even an empty one. When the text grows wider than n, it breaks at
	 * the last space, dropping that space and resuming after it; with no space, the overflowing
	 * character is read again as the first character of the next line.
	 */
	public final SyncVector wrapLines(final String string, final int n)
	{
		SyncVector syncVector = new SyncVector();
		String string2 = "";
		int n2 = 0;
		while (n2 < string.length())
		{
			if (string.charAt(n2) == '\n')
			{
				syncVector.addElement(string2);
				string2 = "";
			} else
			{
				String string3 = string2 + string.charAt(n2);
				string2 = string3;
				// Example: n is 10 and every glyph is 3 wide with no spacing. For "ab cd", the
				// widths go 3, 6, 9, then 12 at 'c', so "ab" is emitted and scanning resumes at
				// 'c'.
				if (this.measureWidth(string3) > n)
				{
					// Break at the last space, or before the last character if there is none
					int n5;
					int n3 = string3.length();
					while (--n3 >= 0 && string3.charAt(n3) != ' ')
					{
					}
					// n3 < 0 means no space was found, so everything but the overflowing last
					// character is kept. A single character wider than n gives n4 = 0, which adds
					// an empty line and skips that character.
					int n4 = n5 = ((n3 < 0) ? (string3.length() - 1) : n3);
					if (n3 < 0 && n4 > 0)
						--n2; // no space: the char that overflowed starts the next line
					String string4 = string3.substring(0, n5);
					syncVector.addElement(string4);
					string2 = "";
					// Rewinds the index so that, after the increment below, it points just past
					// the space, or back at the overflowing character when there was no space. In
					// the example, the index moves from 'c' back to 'c'.
					n2 = n2 - (string3.length() - n4) + 1;
				}
				// After the last input character, any pending text that is not all whitespace
				// becomes the final line. Trailing text made only of spaces is dropped, and input
				// ending in '\n' adds nothing more. Empty input returns an empty vector.
				if (n2 == string.length() - 1 && !string2.trim().equals(""))
				{
					syncVector.addElement(string2);
				}
			}
			++n2;
		}
		return syncVector;
	}

	/**
	 * Runs wrapLines with the same width and copies its lines, in order, into an array of the same
	 * size.
	 */
	public final String[] splitLines(String string, int n)
	{
		SyncVector syncVector;
		String[] stringArray = new String[(syncVector = this.wrapLines(string, n)).size()];

		for (int i = 0; i < syncVector.size(); i++)
		{
			stringArray[i] = syncVector.elementAt(i).toString();
		}
		return stringArray;
	}

	/**
	 * Called by the constructor; call it again after unloadImage, before drawing with this font or
	 * using it as a shadow font.
	 */
	public final void loadImage()
	{
		image = GameCanvas.loadImage(resourcePath);
	}

	public final void unloadImage()
	{
		// Only the image reference is cleared; the metrics stay, so measureWidth, wrapLines and
		// splitLines keep working.
		image = null;
	}

	/** Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "". */
	private static String decodeString(final byte[] byArray)
	{
		int n;
		String string;
		// The result is two bytes shorter than the input, because the last two input bytes are the
		// check value.
		byte[] byArray3 = new byte[n = byArray.length - 2];
		byte[] byArray4 = {};
		for (int i = 0; i < n; i++)
		{
			byArray3[i] = (byte) (((byArray[i] & 0xFF) ^ (i * 13) & 0xFF ^ byArray4[(3 + i * 7) & 0xF]
					& 0xFF) - (byArray4[i & 0xF] & 0xFF) & 0xFF);
		}
		int hash = 0;
		for (int sum = 0; sum < n; sum++)
		{
			// A 16-bit rolling hash over the decoded bytes: h = (h * 31 + b) & 0xFFFF. For
			// example, the bytes 1 and 2 give 1 * 31 + 2 = 33.
			hash = (hash * 31 + (byArray3[sum] & 0xFF)) & 0xFFFF;
		}
		// The check value is read big-endian from the last two input bytes; for the example above,
		// those bytes would be 0x00 and 0x21.
		if (hash != (((byArray[n] & 0xFF) << 8) | (byArray[n + 1] & 0xFF)))
		{
			return "";
		}
		try
		{
			// The decoded bytes are read as UTF-8; an encoding error also returns "" rather than
			// throwing.
			string = new String(byArray3, 0, n, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
		return string;
	}

	private static void initStrings()
	{
		// Each array passed to decodeString is the encoded bytes followed by two check bytes. Each
		// field receives its own decoded result, so these assignments must finish before any font
		// is constructed.
		byte[] byArray = new byte[450];
		byArray[0] = (byte) 57;
		byArray[1] = (byte) 51;
		byArray[2] = (byte) 18;
		byArray[3] = (byte) 13;
		byArray[4] = (byte) 75;
		byArray[5] = (byte) -28;
		byArray[6] = (byte) 60;
		byArray[7] = (byte) 72;
		byArray[8] = (byte) 115;
		byArray[9] = (byte) -17;
		byArray[10] = (byte) -16;
		byArray[11] = (byte) -31;
		byArray[12] = (byte) -68;
		byArray[13] = (byte) 9;
		byArray[14] = (byte) -11;
		byArray[15] = (byte) 28;
		byArray[16] = (byte) -90;
		byArray[17] = (byte) -14;
		byArray[18] = (byte) -3;
		byArray[19] = (byte) -61;
		byArray[20] = (byte) 112;
		byArray[21] = (byte) -66;
		byArray[22] = (byte) 98;
		byArray[23] = (byte) 31;
		byArray[24] = (byte) 5;
		byArray[25] = (byte) -104;
		byArray[26] = (byte) -28;
		byArray[27] = (byte) 43;
		byArray[28] = (byte) 89;
		byArray[29] = (byte) -96;
		byArray[30] = (byte) -36;
		byArray[31] = (byte) 114;
		byArray[32] = (byte) -41;
		byArray[33] = (byte) 101;
		byArray[34] = (byte) -87;
		byArray[35] = (byte) -9;
		byArray[36] = (byte) -43;
		byArray[37] = (byte) 66;
		byArray[38] = (byte) 96;
		byArray[39] = (byte) 103;
		byArray[40] = (byte) -7;
		byArray[41] = (byte) 112;
		byArray[42] = (byte) -9;
		byArray[43] = (byte) 27;
		byArray[44] = (byte) -113;
		byArray[45] = (byte) 16;
		byArray[46] = (byte) -81;
		byArray[48] = (byte) -120;
		byArray[49] = (byte) -39;
		byArray[50] = (byte) 18;
		byArray[51] = (byte) 74;
		byArray[52] = (byte) 42;
		byArray[53] = (byte) -71;
		byArray[54] = (byte) 73;
		byArray[55] = (byte) -87;
		byArray[56] = (byte) 105;
		byArray[57] = (byte) -7;
		byArray[58] = (byte) 46;
		byArray[59] = (byte) -53;
		byArray[60] = (byte) -65;
		byArray[61] = (byte) 58;
		byArray[62] = (byte) -71;
		byArray[63] = (byte) 121;
		byArray[64] = (byte) -126;
		byArray[65] = (byte) -64;
		byArray[66] = (byte) -39;
		byArray[67] = (byte) -48;
		byArray[68] = (byte) -104;
		byArray[69] = (byte) 107;
		byArray[70] = (byte) -128;
		byArray[71] = (byte) 12;
		byArray[72] = (byte) 43;
		byArray[73] = (byte) -10;
		byArray[74] = (byte) 49;
		byArray[75] = (byte) 43;
		byArray[76] = (byte) -120;
		byArray[77] = (byte) -39;
		byArray[78] = (byte) 63;
		byArray[79] = (byte) -90;
		byArray[80] = (byte) -61;
		byArray[81] = (byte) -92;
		byArray[82] = (byte) 114;
		byArray[83] = (byte) -107;
		byArray[84] = (byte) -73;
		byArray[85] = (byte) -38;
		byArray[86] = (byte) -34;
		byArray[87] = (byte) 86;
		byArray[88] = (byte) -18;
		byArray[89] = (byte) -74;
		byArray[90] = (byte) 12;
		byArray[91] = (byte) -119;
		byArray[93] = (byte) -128;
		byArray[94] = (byte) 16;
		byArray[95] = (byte) 118;
		byArray[96] = (byte) 51;
		byArray[97] = (byte) 78;
		byArray[98] = (byte) -94;
		byArray[99] = (byte) -91;
		byArray[100] = (byte) -31;
		byArray[101] = (byte) 41;
		byArray[102] = (byte) -39;
		byArray[103] = (byte) -83;
		byArray[104] = (byte) -33;
		byArray[105] = (byte) 89;
		byArray[106] = (byte) 120;
		byArray[107] = (byte) 114;
		byArray[108] = (byte) -54;
		byArray[109] = (byte) -110;
		byArray[110] = (byte) 87;
		byArray[111] = (byte) -90;
		byArray[112] = (byte) 72;
		byArray[113] = (byte) 30;
		byArray[114] = (byte) 48;
		byArray[115] = (byte) 44;
		byArray[116] = (byte) 19;
		byArray[117] = (byte) 37;
		byArray[118] = (byte) -16;
		byArray[119] = (byte) -97;
		byArray[120] = (byte) -13;
		byArray[121] = (byte) -19;
		byArray[122] = (byte) -82;
		byArray[123] = (byte) -108;
		byArray[124] = (byte) -96;
		byArray[125] = (byte) 96;
		byArray[126] = (byte) -75;
		byArray[127] = (byte) 48;
		byArray[128] = (byte) 69;
		byArray[130] = (byte) 24;
		byArray[131] = (byte) 52;
		byArray[132] = (byte) 88;
		byArray[133] = (byte) -15;
		byArray[134] = (byte) -64;
		byArray[135] = (byte) 79;
		byArray[136] = (byte) 7;
		byArray[137] = (byte) 57;
		byArray[138] = (byte) -94;
		byArray[139] = (byte) -96;
		byArray[140] = (byte) -4;
		byArray[141] = (byte) 77;
		byArray[142] = (byte) 59;
		byArray[144] = (byte) -102;
		byArray[145] = (byte) -10;
		byArray[146] = (byte) -31;
		byArray[147] = (byte) -116;
		byArray[148] = (byte) 115;
		byArray[149] = (byte) 79;
		byArray[150] = (byte) 126;
		byArray[151] = (byte) 57;
		byArray[152] = (byte) 9;
		byArray[153] = (byte) -40;
		byArray[154] = (byte) 20;
		byArray[155] = (byte) -55;
		byArray[156] = (byte) 85;
		byArray[157] = (byte) -30;
		byArray[158] = (byte) -57;
		byArray[159] = (byte) 102;
		byArray[160] = (byte) -40;
		byArray[161] = (byte) -114;
		byArray[162] = (byte) -48;
		byArray[163] = (byte) -68;
		byArray[164] = (byte) -93;
		byArray[165] = (byte) -91;
		byArray[166] = (byte) 96;
		byArray[167] = (byte) -17;
		byArray[168] = (byte) 115;
		byArray[169] = (byte) -42;
		byArray[170] = (byte) 82;
		byArray[171] = (byte) 83;
		byArray[172] = (byte) -13;
		byArray[173] = (byte) -110;
		byArray[174] = (byte) 73;
		byArray[175] = (byte) -88;
		byArray[176] = (byte) 66;
		byArray[177] = (byte) 112;
		byArray[178] = (byte) -120;
		byArray[179] = (byte) -112;
		byArray[180] = (byte) -19;
		byArray[181] = (byte) 19;
		byArray[182] = (byte) -14;
		byArray[183] = (byte) -11;
		byArray[184] = (byte) -57;
		byArray[185] = (byte) 102;
		byArray[186] = (byte) 104;
		byArray[187] = (byte) 97;
		byArray[188] = (byte) 38;
		byArray[189] = (byte) -13;
		byArray[190] = (byte) -87;
		byArray[191] = (byte) -95;
		byArray[192] = (byte) 74;
		byArray[193] = (byte) -73;
		byArray[194] = (byte) 22;
		byArray[195] = (byte) 58;
		byArray[196] = (byte) 2;
		byArray[197] = (byte) 43;
		byArray[198] = (byte) -8;
		byArray[199] = (byte) -91;
		byArray[200] = (byte) -73;
		byArray[201] = (byte) 60;
		byArray[202] = (byte) -68;
		byArray[203] = (byte) -93;
		byArray[204] = (byte) 8;
		byArray[205] = (byte) 88;
		byArray[206] = (byte) -83;
		byArray[207] = (byte) 61;
		byArray[208] = (byte) 89;
		byArray[209] = (byte) 16;
		byArray[210] = (byte) 40;
		byArray[211] = (byte) 4;
		byArray[212] = (byte) 13;
		byArray[213] = (byte) -13;
		byArray[214] = (byte) 38;
		byArray[215] = (byte) 85;
		byArray[216] = (byte) 103;
		byArray[217] = (byte) 10;
		byArray[218] = (byte) 8;
		byArray[219] = (byte) 1;
		byArray[220] = (byte) -118;
		byArray[221] = (byte) 34;
		byArray[222] = (byte) -121;
		byArray[223] = (byte) 6;
		byArray[224] = (byte) -17;
		byArray[225] = (byte) 11;
		byArray[226] = (byte) -70;
		byArray[227] = (byte) 90;
		byArray[228] = (byte) 97;
		byArray[229] = (byte) -87;
		byArray[230] = (byte) 70;
		byArray[231] = (byte) -41;
		byArray[232] = (byte) 121;
		byArray[233] = (byte) -56;
		byArray[234] = (byte) 14;
		byArray[235] = (byte) -37;
		byArray[236] = (byte) 78;
		byArray[237] = (byte) 58;
		byArray[238] = (byte) -119;
		byArray[239] = (byte) 104;
		byArray[240] = (byte) -4;
		byArray[241] = (byte) 89;
		byArray[242] = (byte) -124;
		byArray[243] = (byte) 12;
		byArray[244] = (byte) -117;
		byArray[245] = (byte) -103;
		byArray[246] = (byte) -98;
		byArray[247] = (byte) -46;
		byArray[248] = (byte) 41;
		byArray[249] = (byte) -71;
		byArray[250] = (byte) 105;
		byArray[251] = (byte) -87;
		byArray[252] = (byte) 70;
		byArray[253] = (byte) -62;
		byArray[254] = (byte) 38;
		byArray[255] = (byte) -105;
		byArray[256] = (byte) -35;
		byArray[257] = (byte) 97;
		byArray[258] = (byte) 66;
		byArray[259] = (byte) -123;
		byArray[260] = (byte) -52;
		byArray[261] = (byte) 73;
		byArray[262] = (byte) -71;
		byArray[263] = (byte) 48;
		byArray[264] = (byte) -39;
		byArray[265] = (byte) 105;
		byArray[266] = (byte) 105;
		byArray[267] = (byte) -69;
		byArray[268] = (byte) 47;
		byArray[269] = (byte) -121;
		byArray[270] = (byte) 41;
		byArray[271] = (byte) -119;
		byArray[272] = (byte) 31;
		byArray[273] = (byte) 118;
		byArray[274] = (byte) 17;
		byArray[275] = (byte) 12;
		byArray[276] = (byte) -14;
		byArray[277] = (byte) 36;
		byArray[278] = (byte) 16;
		byArray[279] = (byte) -68;
		byArray[280] = (byte) -52;
		byArray[281] = (byte) 6;
		byArray[282] = (byte) -95;
		byArray[283] = (byte) -76;
		byArray[284] = (byte) 56;
		byArray[285] = (byte) 73;
		byArray[286] = (byte) 86;
		byArray[287] = (byte) 54;
		byArray[288] = (byte) 115;
		byArray[289] = (byte) 31;
		byArray[290] = (byte) -127;
		byArray[291] = (byte) -102;
		byArray[292] = (byte) -72;
		byArray[293] = (byte) -12;
		byArray[294] = (byte) 51;
		byArray[295] = (byte) -7;
		byArray[296] = (byte) -97;
		byArray[297] = (byte) 62;
		byArray[298] = (byte) -38;
		byArray[299] = (byte) -28;
		byArray[300] = (byte) 104;
		byArray[301] = (byte) 121;
		byArray[302] = (byte) -106;
		byArray[303] = (byte) -58;
		byArray[304] = (byte) -93;
		byArray[305] = (byte) -33;
		byArray[306] = (byte) -46;
		byArray[307] = (byte) 53;
		byArray[308] = (byte) 84;
		byArray[309] = (byte) -101;
		byArray[310] = (byte) 25;
		byArray[311] = (byte) 117;
		byArray[312] = (byte) 64;
		byArray[313] = (byte) -123;
		byArray[314] = (byte) -24;
		byArray[315] = (byte) -31;
		byArray[316] = (byte) -7;
		byArray[317] = (byte) 2;
		byArray[318] = (byte) -25;
		byArray[319] = (byte) 49;
		byArray[320] = (byte) -72;
		byArray[321] = (byte) -18;
		byArray[322] = (byte) -89;
		byArray[323] = (byte) -100;
		byArray[324] = (byte) -125;
		byArray[325] = (byte) 86;
		byArray[326] = (byte) -19;
		byArray[327] = (byte) -101;
		byArray[328] = (byte) -126;
		byArray[329] = (byte) 94;
		byArray[330] = (byte) 58;
		byArray[331] = (byte) 15;
		byArray[332] = (byte) -106;
		byArray[333] = (byte) -81;
		byArray[334] = (byte) 105;
		byArray[335] = (byte) 72;
		byArray[336] = (byte) -79;
		byArray[337] = (byte) -73;
		byArray[338] = (byte) -69;
		byArray[339] = (byte) -52;
		byArray[340] = (byte) -77;
		byArray[341] = (byte) -126;
		byArray[342] = (byte) 57;
		byArray[343] = (byte) 111;
		byArray[344] = (byte) 86;
		byArray[345] = (byte) 106;
		byArray[346] = (byte) 21;
		byArray[347] = (byte) 29;
		byArray[348] = (byte) -26;
		byArray[349] = (byte) -16;
		byArray[350] = (byte) 63;
		byArray[351] = (byte) -95;
		byArray[352] = (byte) 24;
		byArray[353] = (byte) 78;
		byArray[354] = (byte) 13;
		byArray[355] = (byte) -38;
		byArray[356] = (byte) -119;
		byArray[357] = (byte) 41;
		byArray[358] = (byte) -58;
		byArray[359] = (byte) 126;
		byArray[360] = (byte) -33;
		byArray[361] = (byte) 99;
		byArray[362] = (byte) 120;
		byArray[363] = (byte) 113;
		byArray[364] = (byte) -7;
		byArray[365] = (byte) -110;
		byArray[366] = (byte) 87;
		byArray[367] = (byte) -47;
		byArray[368] = (byte) 72;
		byArray[369] = (byte) 30;
		byArray[370] = (byte) 39;
		byArray[371] = (byte) 44;
		byArray[372] = (byte) 19;
		byArray[373] = (byte) 54;
		byArray[374] = (byte) -16;
		byArray[375] = (byte) -97;
		byArray[376] = (byte) -30;
		byArray[377] = (byte) 77;
		byArray[378] = (byte) -25;
		byArray[379] = (byte) 11;
		byArray[380] = (byte) -2;
		byArray[381] = (byte) 9;
		byArray[382] = (byte) -7;
		byArray[383] = (byte) 56;
		byArray[384] = (byte) 53;
		byArray[386] = (byte) 24;
		byArray[387] = (byte) 33;
		byArray[388] = (byte) 125;
		byArray[389] = (byte) -29;
		byArray[390] = (byte) 3;
		byArray[391] = (byte) 101;
		byArray[392] = (byte) 119;
		byArray[393] = (byte) -15;
		byArray[394] = (byte) -121;
		byArray[395] = (byte) -117;
		byArray[396] = (byte) -57;
		byArray[397] = (byte) -96;
		byArray[398] = (byte) 92;
		byArray[399] = (byte) 114;
		byArray[400] = (byte) -118;
		byArray[401] = (byte) 25;
		byArray[402] = (byte) -48;
		byArray[403] = (byte) -12;
		byArray[404] = (byte) 77;
		byArray[405] = (byte) -77;
		byArray[406] = (byte) 93;
		byArray[407] = (byte) 41;
		byArray[408] = (byte) 50;
		byArray[409] = (byte) -122;
		byArray[410] = (byte) 34;
		byArray[411] = (byte) 40;
		byArray[412] = (byte) -93;
		byArray[413] = (byte) -36;
		byArray[414] = (byte) -103;
		byArray[415] = (byte) 88;
		byArray[416] = (byte) -31;
		byArray[417] = (byte) -96;
		byArray[418] = (byte) -72;
		byArray[419] = (byte) -11;
		byArray[420] = (byte) -99;
		byArray[421] = (byte) 67;
		byArray[422] = (byte) -105;
		byArray[423] = (byte) -59;
		byArray[424] = (byte) 23;
		byArray[425] = (byte) -123;
		byArray[426] = (byte) -72;
		byArray[427] = (byte) -79;
		byArray[428] = (byte) 25;
		byArray[429] = (byte) 69;
		byArray[430] = (byte) -80;
		byArray[431] = (byte) -50;
		byArray[432] = (byte) 42;
		byArray[433] = (byte) -68;
		byArray[434] = (byte) 82;
		byArray[435] = (byte) -78;
		byArray[436] = (byte) -38;
		byArray[437] = (byte) 57;
		byArray[438] = (byte) -42;
		byArray[439] = (byte) -40;
		byArray[440] = (byte) -23;
		byArray[441] = (byte) 120;
		byArray[442] = (byte) -97;
		byArray[443] = (byte) 75;
		byArray[444] = (byte) 62;
		byArray[445] = (byte) -73;
		byArray[446] = (byte) -58;
		byArray[447] = (byte) -100;
		byArray[448] = (byte) 24;
		byArray[449] = (byte) 1;
		decodedPrimaryCharset = decodeString(byArray);
		// byArray2 is reused for many fields, so all of them receive whatever that one array
		// decodes to.
		byte[] byArray2 = {};
		defaultImagePath = decodeString(byArray2);
		defaultMetricsPath = decodeString(byArray2);
		bodyImagePath = decodeString(byArray2);
		dialogImagePath = decodeString(byArray2);
		errorImagePath = decodeString(byArray2);
		byte[] byArray3 = new byte[27];
		byArray3[0] = (byte) 70;
		byArray3[1] = (byte) 5;
		byArray3[2] = (byte) -52;
		byArray3[3] = (byte) 81;
		byArray3[4] = (byte) -120;
		byArray3[5] = (byte) -1;
		byArray3[6] = (byte) -1;
		byArray3[7] = (byte) 101;
		byArray3[8] = (byte) -94;
		byArray3[9] = (byte) -92;
		byArray3[10] = (byte) 36;
		byArray3[11] = (byte) 59;
		byArray3[12] = (byte) 74;
		byArray3[13] = (byte) 4;
		byArray3[14] = (byte) -82;
		byArray3[15] = (byte) -28;
		byArray3[16] = (byte) 94;
		byArray3[17] = (byte) -85;
		byArray3[18] = (byte) 58;
		byArray3[19] = (byte) -101;
		byArray3[20] = (byte) 73;
		byArray3[21] = (byte) -82;
		byArray3[22] = (byte) -93;
		byArray3[24] = (byte) -13;
		byArray3[25] = (byte) -46;
		byArray3[26] = (byte) 54;
		fixedImagePath = decodeString(byArray3);
		byte[] byArray4 = new byte[27];
		byArray4[0] = (byte) 70;
		byArray4[1] = (byte) 5;
		byArray4[2] = (byte) -52;
		byArray4[3] = (byte) 81;
		byArray4[4] = (byte) -120;
		byArray4[5] = (byte) -1;
		byArray4[6] = (byte) -1;
		byArray4[7] = (byte) 101;
		byArray4[8] = (byte) -94;
		byArray4[9] = (byte) -92;
		byArray4[10] = (byte) 36;
		byArray4[11] = (byte) 59;
		byArray4[12] = (byte) 74;
		byArray4[13] = (byte) 4;
		byArray4[14] = (byte) -82;
		byArray4[15] = (byte) -28;
		byArray4[16] = (byte) -82;
		byArray4[17] = (byte) -95;
		byArray4[18] = (byte) 54;
		byArray4[19] = (byte) -120;
		byArray4[20] = (byte) -66;
		byArray4[21] = (byte) -82;
		byArray4[22] = (byte) -93;
		byArray4[24] = (byte) -13;
		byArray4[25] = (byte) -40;
		byArray4[26] = (byte) 16;
		discardedImagePath = decodeString(byArray4);
		gameImagePath = decodeString(byArray2);
		gameMetricsPath = decodeString(byArray2);
		headerImagePath = decodeString(byArray2);
		iconImagePath = decodeString(byArray2);
		byte[] byArray5 = new byte[27];
		byArray5[0] = (byte) 70;
		byArray5[1] = (byte) 5;
		byArray5[2] = (byte) -52;
		byArray5[3] = (byte) 81;
		byArray5[4] = (byte) -120;
		byArray5[5] = (byte) -1;
		byArray5[6] = (byte) -1;
		byArray5[7] = (byte) 101;
		byArray5[8] = (byte) -94;
		byArray5[9] = (byte) -92;
		byArray5[10] = (byte) 36;
		byArray5[11] = (byte) 59;
		byArray5[12] = (byte) 74;
		byArray5[13] = (byte) 4;
		byArray5[14] = (byte) -85;
		byArray5[15] = (byte) -50;
		byArray5[16] = (byte) -84;
		byArray5[17] = (byte) -81;
		byArray5[18] = (byte) 63;
		byArray5[19] = (byte) -98;
		byArray5[20] = (byte) -73;
		byArray5[21] = (byte) -82;
		byArray5[22] = (byte) -93;
		byArray5[24] = (byte) -13;
		byArray5[25] = (byte) 58;
		byArray5[26] = (byte) 61;
		jumboImagePath = decodeString(byArray5);
		keyImagePath = decodeString(byArray2);
		labelImagePath = decodeString(byArray2);
		menuImagePath = decodeString(byArray2);
		noteImagePath = decodeString(byArray2);
		outlineImagePath = decodeString(byArray2);
		outlineMetricsPath = decodeString(byArray2);
		// The secondary charset is assigned here, in the same pass as the paths, before the static
		// block reads it for the last five fonts.
		secondaryCharset = decodeString(byArray2);
		pauseImagePath = decodeString(byArray2);
		pauseMetricsPath = decodeString(byArray2);
		quoteImagePath = decodeString(byArray2);
		rowImagePath = decodeString(byArray2);
		scoreImagePath = decodeString(byArray2);
		titleImagePath = decodeString(byArray2);
	}
}
