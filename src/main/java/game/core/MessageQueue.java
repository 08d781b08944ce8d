/*
 * Static message bar across the top of the screen that shows queued messages one at a time.
 * enqueue appends to a history list capped at eleven entries, drops exact repeats and merges a
 * message sharing its first eight characters into the previous one. update runs a state machine: 5
 * takes the next entry, 0 slides it in from the right, 2 holds it for its duration, 3 scrolls it
 * off to the left and 4 waits ten ticks before returning to 5. render draws the current entry at
 * scrollX.
 */
package game.core;

public final class MessageQueue {
	private static SyncVector history = new SyncVector();
	private static MessageEntry current;
	private static int textWidth;
	private static int state = 5;
	private static int timer;
	private static int scrollX;
	private static int targetX = 2;

	public static int barHeight = 15;

	public static void reset() {
		history.removeAllElements();
		current = null;
		state = 5;
		timer = 0;
	}

	public static void render(Graphics2 painter) {
		boolean paused = GameScreen.paused;
		int width = GameScreen.screenWidth;

		if (current != null) {
			painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			if (!GameScreen.hasPointer) {
				Colors.drawPanel(-6, -4, width + 10, barHeight + 8, painter);
			} else {
				painter.setColor(0);
				painter.fillRect(0, 0, width, barHeight);
			}

			painter.setClip(0, 0, width, barHeight + 5);
			current.font.drawString(painter, current.text, scrollX, 5, 0);
		}
	}

	public static void enqueue(String text, int duration, BitmapFont font) {
		if (Menu.isMutedFor(text)) {
			return;
		}

		boolean suppress = false;

		// Exact repeats of the shown or last queued text are dropped.
		if (current != null && current.text != null && text.equals(current.text)) {
			suppress = true;
		} else if (history.size() > 0 && text.equals(((MessageEntry) history.lastElement()).text)) {
			suppress = true;
		} else if (text.length() >= 8) {
			int idx;

			// Merges into the shown message only while it slides in or holds (state below 3),
			// appending the differing tail and restarting the hold; "Picked up coin" plus "Picked
			// up gem" stop matching at index 10, giving "Picked up coin, gem".
			if (current != null && current.text != null && state < 3 && current.text.length() >= 8 && text.substring(0, 8).equals(current.text.substring(0, 8))) {
				idx = 7;

				while (idx < text.length() && idx < current.text.length() && text.charAt(idx) == current.text.charAt(idx)) {
					idx++;
				}

				String tail = text.substring(idx, text.length());
				current.text = current.text + ", " + tail;
				state = 2;
				timer = 0;
				suppress = true;
			} else if (history.size() > 0) {
				String lastText = ((MessageEntry) history.lastElement()).text;

				if (lastText.length() >= 8 && text.substring(0, 8).equals(lastText.substring(0, 8))) {
					idx = 7;

					while (idx < text.length() && idx < lastText.length() && text.charAt(idx) == lastText.charAt(idx)) {
						idx++;
					}

					String tail = text.substring(idx, text.length());
					((MessageEntry) history.lastElement()).text = lastText + ", " + tail;
					suppress = true;
				}
			}
		}

		if (!suppress) {
			if (GameScreen.screenWidth == 128) {
				targetX = 1;
			}

			// The oldest entry is dropped once more than ten are queued.
			if (history.size() > 10) {
				history.removeElementAt(0);
			}

			history.addElement(new MessageEntry(text, font, duration));
		}
	}

	public static void update() {
		if (GameScreen.hasPointer) {
			barHeight = 20;
		}

		if (state == 0) {
			// Eases toward targetX by a third of the remaining gap; from 240 to target 2, the gap
			// of -238 gives a step of -79, moving it to 161.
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
			// Text still running past the right end crawls 2 pixels per tick, then speeds up to 6
			// once its end is within screenWidth - 160 of the target.
			if (scrollX + textWidth < targetX + GameScreen.screenWidth - 160) {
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

				// A duplicate of the shown text is consumed while state stays 5, so the next
				// update tries the following entry.
				if (current != null && next.text.equals(current.text)) {
					return;
				}

				current = next;
				textWidth = current.font.measureWidth(current.text);
				timer = 0;
				state = 0;
				scrollX = GameScreen.screenWidth;
				return;
			}

			current = null;

			// On pointer screens barHeight is reset to 20 at the start of each update, so it stays
			// 0 only while nothing is queued.
			if (GameScreen.hasPointer) {
				barHeight = 0;
			}
		}
	}
}
