/*
 * Keeps the shared colours and draws the common pieces of each screen: rounded panels, bevelled
 * frames, input boxes and fields, and the soft-key bar with its three keys. The public colour
 * fields are read on every draw, so changing one changes all later drawing, while the private
 * shades are fixed. drawButtons places each soft key by its side. A key then either lets a placed
 * button paint itself, or gets the pressed image or fill followed by its label.
 */
package game.core;

import javax.microedition.lcdui.Image;

/**
 * Colours and the shared drawing of panels, frames, text boxes and the soft-key bar.
 */
public class Colors {

	// fill of the menu title pill and of the list rows
	public static int panelFill = 0x2E2626;

	// outline of the title pill and fill of the selected list row
	public static int panelAccent = 0x7D6B6B;

	// fill of an idle button in the profile menu
	public static int buttonColor = 0x574949;

	// fill of the selected button in the profile menu
	public static int selectedButtonColor = 0xA8A8A8;

	// fill of the focused button on the mode screen
	public static int highlightColor = 0xA8A8A8;

	// distance from the bottom of the screen to the top of the soft-key labels
	public static int labelGap = 18;

	private static final int panelBack = 0x1E1818;

	private static final int frameDark = 0x574949;

	private static final int frameLight = 0xA8A8A8;

	private static final int fieldBack = 0x0F0C0C;

	private static final int barColor = 0x141010;

	// a window panel: rounded background with a dark and a light border
	public static void drawPanel(int x, int y, int width, int height, Graphics2 g) {
		g.setColor(panelBack);
		g.fillRoundRect(x, y, width, height, 10, 10);
		g.setColor(frameDark);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(frameLight);
		// The inner light outline is inset by one pixel on each side, giving a two-tone rim.
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
	}

	// a bevelled frame around a button the caller has filled: light top and left, dark bottom and right
	public static void drawFrame(int x, int y, int width, int height, Graphics2 g) {
		g.setColor(frameLight);
		// The lines run to x + width and y + height, so the frame covers width + 1 by height + 1
		// pixels.
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);
		g.setColor(frameDark);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x + width, y, x + width, y + height);
	}

	// the soft-key bar along the bottom of the screen
	public static void drawFrame(Graphics2 g) {
		// The bar is as tall as a soft key, filled dark and topped by one frame-coloured line.
		int height = MainScreen3.buttonHeight;
		int top = GameScreen.screenHeight - height;
		g.setColor(barColor);
		g.fillRect(0, top, GameScreen.screenWidth, height);
		g.setColor(frameDark);
		g.drawLine(0, top, GameScreen.screenWidth, top);
	}

	// the three soft keys: left, center and right
	public static void drawButtons(Graphics2 g, MenuItem2 left, MenuItem2 center, MenuItem2 right) {
		drawSoftKey(g, left, 0);
		drawSoftKey(g, center, 1);
		drawSoftKey(g, right, 2);
	}

	// side: 0 = left, 1 = center, 2 = right (as MainScreen3.pressedSide)
	private static void drawSoftKey(Graphics2 g, MenuItem2 item, int side) {
		if (item == null) {
			return;
		}
		// Both coordinates must be nonzero; a button at x 0 or y 0 is laid out in the bar like an
		// unplaced one.
		if (item.x != 0 && item.y != 0) {
			// a button placed on the screen draws itself
			item.paint(g);
			return;
		}
		int width = MainScreen3.buttonWidth;
		int height = MainScreen3.buttonHeight;
		int x;
		if (side == 0) {
			x = 0;
		} else if (side == 1) {
			// Subtraction binds tighter than the shift, so this halves the free space: a 240-wide
			// screen with 80-pixel keys gives 80.
			x = GameScreen.screenWidth - width >> 1;
		} else {
			x = GameScreen.screenWidth - width;
		}
		int y = GameScreen.screenHeight - height;
		boolean pressed = MainScreen3.pressedSide == side;
		Image image = null;
		// Images are used only on pointer devices. Without them, only a pressed key gets a fill,
		// and an idle key shows just its label.
		if (GameScreen.hasPointer && GameScreen.buttonImages != null) {
			image = GameScreen.buttonImages[pressed ? 1 : 0];
		}
		if (image != null) {
			g.drawImage(image, x + width / 2, y + height / 2, 3);
		} else if (pressed) {
			g.setColor(selectedButtonColor);
			g.fillRect(x, y + 1, width, height - 1);
		}
		if (item.label == null) {
			return;
		}
		// The label's y comes from labelGap, not from the key's top; the codes 0, 2 and 1 go with
		// the left, centre and right x positions used.
		int labelY = GameScreen.screenHeight - labelGap;
		if (side == 0) {
			BitmapFont.fontE.drawString(g, item.label, x + 4, labelY, 0);
		} else if (side == 1) {
			BitmapFont.fontE.drawString(g, item.label, x + width / 2, labelY, 2);
		} else {
			BitmapFont.fontE.drawString(g, item.label, x + width - 4, labelY, 1);
		}
	}

	// an input box: background, border (highlighted when focused) and the text, clipped to the box;
	// the caller sets its own clip afterwards
	public static void drawTextBox(Graphics2 g, boolean focus, int x, int y, int width, int height, int textX, int textY, String text) {
		g.setColor(fieldBack);
		g.fillRect(x, y, width, height);
		g.setColor(focus ? highlightColor : frameDark);
		g.drawRect(x, y, width, height);
		// The clip leaves a margin inside the border and is not restored here.
		g.setClip(x + 3, y + 1, width - 4, height - 4);
		if (text != null) {
			BitmapFont.fontO.drawString(g, text, textX, textY, 0);
		}
	}

	// a one-line input without a box (drawn inside a scrolled list, whose clip it keeps):
	// the text over an underline (highlighted when focused)
	public static void drawTextField(Graphics2 g, boolean focus, int x, int y, int width, int textX, int textY, String text) {
		// The underline sits on the last pixel row of a list row that is two pixels taller than
		// rowHeight.
		int height = MainScreen3.rowHeight + 2;
		if (text != null) {
			BitmapFont.fontO.drawString(g, text, textX, textY, 0);
		}
		g.setColor(focus ? highlightColor : frameDark);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
	}

	// a panel holding lines of text, centred, 13 pixels apart; font null = the default text font
	public final void drawTextBox(Graphics2 g, int x, int y, int width, int height, String[] lines, BitmapFont font) {
		drawPanel(x, y, width, height, g);
		if (lines == null) {
			return;
		}
		BitmapFont textFont = font != null ? font : BitmapFont.fontO;
		// Lines start 8 pixels below the panel top, so three lines fall at y + 8, y + 21 and y +
		// 34.
		int lineY = y + 8;
		for (int i = 0; i < lines.length; i++) {
			textFont.drawString(g, lines[i], x + width / 2, lineY, 2);
			lineY += 13;
		}
	}
}
