/*
 * Static top-of-screen banner that shows queued messages one at a time. enqueue drops repeats,
 * merges similar messages and queues the rest. update, called once per tick, runs a phase machine:
 * 5 takes the next entry and places it off the right edge, 0 eases it in, 2 holds it for the
 * entry's duration, 3 scrolls it off to the left, and 4 pauses 10 ticks before returning to 5.
 * draw renders the current entry at scrollX, or nothing when there is none.
 */
package unnamed;

public final class MessageBanner
{
	public static void clear() {
		MessageBanner.queue.removeAllElements();
		MessageBanner.current = null;
		MessageBanner.phase = 5;
		MessageBanner.timer = 0;
	}
	
	public static void draw(final ScaledGraphics scaledGraphics) {
		final boolean started = MainCanvas.isStarted;
		final int n = MainCanvas.screenWidth;
		if (MessageBanner.current == null) {
			return;
		}
		scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (!MainCanvas.hasPointerEvents) {
			// Keypad devices get a frame drawn past the screen edges; pointer devices get a plain
			// black strip.
			ButtonFrame.drawFrame(-6, -4, n + 10, MessageBanner.bannerHeight + 8, scaledGraphics);
		}
		else {
			scaledGraphics.setColor(0);
			scaledGraphics.fillRect(0, 0, n, MessageBanner.bannerHeight);
		}
		// The clip keeps the scrolling text inside the banner strip.
		scaledGraphics.setClip(0, 0, n, MessageBanner.bannerHeight + 5);
		MessageBanner.current.font.drawText(scaledGraphics, MessageBanner.current.text, MessageBanner.scrollX, 5, 0);
	}
	
	public static void enqueue(final String s, final int n, final BitmapFont font) {
		if (MenuState.isMuted(s)) {
			return;
		}
		final String s2 = s;
		int n2 = 0;
		if (MessageBanner.current != null && MessageBanner.current.text != null && s.equals(MessageBanner.current.text)) {
			n2 = 1;
		}
		else if (MessageBanner.queue.size() > 0 && s.equals(((MessageEntry) MessageBanner.queue.lastElement()).text)) {
			n2 = 1;
		}
		else if (s.length() >= 8) {
			// While the current message is still arriving or holding (phase below 3), a message
			// that shares its first 8 characters is merged into it. The scan skips the shared
			// prefix from index 7, appends the remainder after a comma and restarts the hold. For
			// example, current "Picked up apple" plus "Picked up pear" becomes "Picked up apple,
			// pear".
			if (MessageBanner.current != null && MessageBanner.current.text != null && MessageBanner.phase < 3 && MessageBanner.current.text.length() >= 8 && s.substring(0, 8).equals(MessageBanner.current.text.substring(0, 8))) {
				int index = 7;
				while (index < s2.length() && index < MessageBanner.current.text.length() && s2.charAt(index) == MessageBanner.current.text.charAt(index)) {
					++index;
				}
				final String substring = s2.substring(index, s2.length());
				final MessageEntry current = MessageBanner.current;
				current.text = current.text + ", " + substring;
				MessageBanner.phase = 2;
				MessageBanner.timer = 0;
				n2 = 1;
			}
			else if (MessageBanner.queue.size() > 0) {
				final String text = ((MessageEntry) MessageBanner.queue.lastElement()).text;
				if (text.length() >= 8 && s.substring(0, 8).equals(text.substring(0, 8))) {
					int index2 = 7;
					while (index2 < s2.length() && index2 < text.length() && s2.charAt(index2) == text.charAt(index2)) {
						++index2;
					}
					final String substring2 = s2.substring(index2, s2.length());
					((MessageEntry) MessageBanner.queue.lastElement()).text = new StringBuffer(String.valueOf(text)).append(", ").append(substring2).toString();
					n2 = 1;
				}
			}
		}
		if (n2 == 0) {
			if (MainCanvas.screenWidth == 128) {
				MessageBanner.restX = 1;
			}
			// The oldest entry is dropped once more than 10 are queued, so the queue never holds
			// more than 11.
			if (MessageBanner.queue.size() > 10) {
				MessageBanner.queue.removeElementAt(0);
			}
			MessageBanner.queue.addElement(new MessageEntry(s, font, n));
		}
	}
	
	public static void update() {
		if (MainCanvas.hasPointerEvents) {
			MessageBanner.bannerHeight = 20;
		}
		if (MessageBanner.phase == 0) {
			// The text moves a third of the remaining distance per tick (from 240 toward 2: 161,
			// then 108, and so on) and snaps to restX + 2 once it is within 3 px.
			if ((MessageBanner.scrollX += (MessageBanner.restX - MessageBanner.scrollX) / 3) - MessageBanner.restX < 3) {
				MessageBanner.scrollX = MessageBanner.restX + 2;
				MessageBanner.phase = 2;
				MessageBanner.timer = 0;
			}
		}
		else if (MessageBanner.phase == 2) {
			if (++MessageBanner.timer > MessageBanner.current.duration) {
				MessageBanner.phase = 3;
				MessageBanner.timer = 0;
			}
		}
		else if (MessageBanner.phase == 3) {
			// The text moves 6 px per tick while its right end is left of restX + screenWidth −
			// 160, and 2 px otherwise; the phase ends once the right end passes restX.
			if (MessageBanner.scrollX + MessageBanner.scrollTarget < MessageBanner.restX + MainCanvas.screenWidth - 160) {
				MessageBanner.scrollX -= 6;
			}
			else {
				MessageBanner.scrollX -= 2;
			}
			if (MessageBanner.scrollX + MessageBanner.scrollTarget < MessageBanner.restX) {
				MessageBanner.phase = 4;
				MessageBanner.timer = 0;
			}
		}
		else if (MessageBanner.phase == 4) {
			if (++MessageBanner.timer > 10) {
				MessageBanner.phase = 5;
				MessageBanner.timer = 0;
			}
		}
		else if (MessageBanner.phase == 5) {
			if (MessageBanner.queue.size() > 0) {
				final MessageEntry current = (MessageEntry) MessageBanner.queue.firstElement();
				MessageBanner.queue.removeElementAt(0);
				// An entry equal to the message just shown is discarded, and the machine stays in
				// phase 5 to try again next tick.
				if (MessageBanner.current != null && current.text.equals(MessageBanner.current.text)) {
					return;
				}
				MessageBanner.current = current;
				MessageBanner.scrollTarget = MessageBanner.current.font.measureWidth(MessageBanner.current.text);
				MessageBanner.timer = 0;
				MessageBanner.phase = 0;
				MessageBanner.scrollX = MainCanvas.screenWidth;
			}
			else {
				MessageBanner.current = null;
				// On pointer devices the banner shrinks to height 0 when idle; the start of update
				// sets it back to 20 on every tick.
				if (MainCanvas.hasPointerEvents) {
					MessageBanner.bannerHeight = 0;
				}
			}
		}
	}
	
	private static MessageEntry current;
	private static SyncVector queue = new SyncVector();
	private static int restX = 2;
	private static int scrollX;
	private static int scrollTarget;
	private static int phase = 5;
	private static int timer;
	public static int bannerHeight = 15;
}
