package game.core;

/**
 * Per-stage background data (stage styles 0 to 16, see GameScreen.setStage) and the anchors of a few tiles.
 */
public class DrawStyle {

	// sky colour behind the background layers of each stage style
	public static int[] backgroundColors = {
		0x9CD3F0, 0x9CD3F0, 0x6FB7E8, 0x86C5E0, 0xB8DDEB,
		0xD9C59B, 0x7A9CC0, 0x2A3A5C, 0x101018, 0x4A6A8A,
		0x3C2A48, 0x1A2A1A, 0x1A1A2A, 0x5A80B0, 0x203040,
		0x402020, 0x000000
	};

	// image number of the four background layers of each stage style (front layer first); -1 = no such layer
	// (style 10 takes layers 1 and 2, style 12 layer 3 from their own images; style 2 draws none of them, styles 8, 11 and 12 fewer)
	public static int[][] layerIds = {
		{ 0, 0, 0, 0 },
		{ 1, 1, 1, 1 },
		{ 2, 2, -1, -1 },
		{ 3, 3, 3, 3 },
		{ 4, 4, 4, 4 },
		{ 5, 5, 5, 5 },
		{ 6, 6, 6, 6 },
		{ 7, 7, 7, 7 },
		{ 8, 8, -1, -1 },
		{ 9, 9, 9, 9 },
		{ 10, -1, -1, 10 },
		{ 11, -1, -1, 11 },
		{ 12, -1, -1, -1 },
		{ 13, 13, 13, 13 },
		{ 14, 14, 14, 14 },
		{ 15, 15, 15, 15 },
		{ 16, 16, 16, 16 }
	};

	// anchor of the selection arrows on the mode screen (top left)
	public static int accent = 20;

	// anchor of a cooldown icon: centred on its point, as its 18x18 overlay
	public static int plain = 3;
}
