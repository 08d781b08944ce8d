/*
 * Static scrolling ticker near the bottom of the screen, with the same queue-and-slide state
 * machine as the top message bar. add and enqueue append a MessageEntry unless isDuplicate drops
 * it or merges it into another message. update steps through states 5, 0, 2, 3 and 4, and render
 * draws the current text. On pointer screens render also moves the bar inward and rewrites
 * targetX, so the slide-in target depends on render having run. isIdle is true only when the
 * machine is waiting with nothing queued.
 */
package game.core;

public final class MessageTicker {
	private static SyncVector history = new SyncVector();
	private static MessageEntry current;
	private static int textWidth;
	private static int state = 5;
	private static int timer;
	private static int scrollX;
	private static int targetX = 2;
	private static int barHeight = 20;

	/**
	 * Queues with the default font and a 20-tick hold.
	 */
	public static void add(String text) {
		if (Menu.isMutedFor(text)) {
			return;
		}
		if (!isDuplicate(text)) {
			if (GameScreen.screenWidth == 128) {
				targetX = 1;
			}

			if (history.size() > 10) {
				history.removeElementAt(0);
			}

			history.addElement(new MessageEntry(text));
		}
	}

	/**
	 * Returns true when the text must not be queued: it equals the shown or last queued text, or
	 * it was merged into one of them.
	 */
	private static boolean isDuplicate(String text) {
		int idx = 0;

		if (current != null && current.text != null && text.equals(current.text)) {
			return true;
		}

		if (history.size() > 0) {
			String lastText = ((MessageEntry) history.lastElement()).text;
			if (text.equals(lastText)) {
				return true;
			}
		}

		if (text.length() < 8) {
			return false;
		}

		// Merging into the shown message is allowed only while it slides in or holds, and it
		// restarts the hold.
		if (current != null && current.text != null && state < 3 && current.text.length() >= 8 && text.substring(0, 8).equals(current.text.substring(0, 8))) {
			// The shared-prefix scan also stops at any ASCII digit, so numbers always land in the
			// tail: "Score is 15" plus "Score is 16" stop at index 9 and give "Score is 15, 16".
			for (idx = 7; idx < text.length() && idx < current.text.length() && (text.charAt(idx) < 48 || text.charAt(idx) > 57) && text.charAt(idx) == current.text.charAt(idx); idx++) {
			}

			String tail = text.substring(idx, text.length());
			current.text = current.text + ", " + tail;
			state = 2;
			timer = 0;
			return true;
		}

		// A merge into the last queued entry leaves the state machine unchanged.
		if (history.size() > 0) {
			String lastText = ((MessageEntry) history.lastElement()).text;

			if (lastText.length() >= 8 && text.substring(0, 8).equals(lastText.substring(0, 8))) {
				idx = 7;

				while (idx < text.length() && idx < lastText.length() && (text.charAt(idx) < 48 || text.charAt(idx) > 57) && text.charAt(idx) == lastText.charAt(idx)) {
					idx++;
				}

				String tail = text.substring(idx, text.length());
				((MessageEntry) history.lastElement()).text = lastText + ", " + tail;
				return true;
			}
		}

		return false;
	}

	public static void reset() {
		history.removeAllElements();
		current = null;
		state = 5;
		timer = 0;
	}

	public static void render(Graphics2 painter) {
		int x = targetX;
		int y = GameScreen.screenHeight - 23;
		int barLength = GameScreen.screenWidth;

		// Pointer screens inset the bar from the sides: x becomes 130 on screens at least 450
		// wide, and 80 otherwise.
		if (GameScreen.hasPointer) {
			if (GameScreen.screenWidth >= 450) {
				x = 80 + 50;
				barLength = GameScreen.screenWidth - 260;
			} else {
				x = 80;
				barLength = GameScreen.screenWidth - (80 * 2) - 10;
			}

			y = GameScreen.screenHeight - 60;
			targetX = x + 2;
		}

		if (current != null) {
			// Nothing is drawn while an overlay with a main button is shown, but update keeps
			// advancing the message.
			if (GameScreen.overlay != null && GameScreen.overlay.mainLayer != null) {
				return;
			}

			painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			if (!GameScreen.hasPointer) {
				painter.setColor(0);
				painter.fillRect(x - 2, y, barLength + 2, barHeight);
			} else {
				Colors.drawPanel(x, y - 4, barLength + 10, barHeight + 8, painter);
			}

			painter.setClip(x, y, barLength, barHeight);
			current.font.drawString(painter, current.text, scrollX, y + 3, 0);
		}
	}

	public static void update() {
		if (state == 0) {
			scrollX += (targetX - scrollX) / 3;

			if (scrollX - targetX < 3) {
				scrollX = targetX + 2;
				state = 2;
				timer = 0;
			}
		} else if (state == 2) {
			timer++;

			if (timer > current.duration) {
				state = 3;
				timer = 0;
			}
		} else if (state == 3) {
			// The crawl threshold here is screenWidth - 20 from the target, not screenWidth - 160
			// as in the top bar.
			if (scrollX + textWidth < targetX + GameScreen.screenWidth - 20) {
				scrollX -= 6;
			} else {
				scrollX -= 2;
			}

			if (scrollX + textWidth < targetX) {
				state = 4;
				timer = 0;
			}
		} else if (state == 4) {
			timer++;

			if (timer > 10) {
				state = 5;
				timer = 0;
			}
		} else if (state == 5) {
			if (history.size() > 0) {
				MessageEntry next = (MessageEntry) history.firstElement();
				history.removeElementAt(0);

				// A duplicate of the shown text is consumed and state stays 5 for the next update.
				if (current != null && next.text.equals(current.text)) {
					return;
				}

				current = next;
				textWidth = current.font.measureWidth(current.text);
				timer = 0;
				state = 0;
				scrollX = GameScreen.screenWidth;
			} else {
				current = null;
			}
		}
	}

	/**
	 * Same as add, but with a caller-chosen font and hold duration.
	 */
	public static void enqueue(String text, int duration, BitmapFont font) {
		if (Menu.isMutedFor(text)) {
			return;
		}
		if (!isDuplicate(text)) {
			if (GameScreen.screenWidth == 128) {
				targetX = 1;
			}

			if (history.size() > 10) {
				history.removeElementAt(0);
			}

			history.addElement(new MessageEntry(text, font, duration));
		}
	}

	public static boolean isIdle() {
		return state == 5 && history.size() == 0;
	}
}
