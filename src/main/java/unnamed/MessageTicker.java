/*
 * Static bottom-of-screen ticker with the same queue and phase machine as the top banner.
 * enqueueText and enqueueWithFont filter messages through isRecentDuplicate, update moves through
 * phases 5, 0, 2, 3 and 4 once per tick, and draw renders the current entry. On pointer devices
 * draw also fixes the ticker's slot between the softkeys and writes its left edge into restX.
 * update uses restX as the slide-in target, so draw's layout feeds the next update. isIdle reports
 * phase 5 with an empty queue.
 */
package unnamed;

public final class MessageTicker
{
	/**
	 * Returns true when s needs no new queue entry, either because it repeats the current or
	 * newest queued text or because it was merged into one of them. Merging works as in the
	 * banner, but the shared-prefix scan also stops at any digit, so numbers stay in the appended
	 * part: "You got 12 coins" plus "You got 15 coins" gives "You got 12 coins, 15 coins".
	 */
	private static boolean isRecentDuplicate(final String s) {
		if (MessageTicker.current != null && MessageTicker.current.text != null && s.equals(MessageTicker.current.text)) {
			return true;
		}
		if (MessageTicker.queue.size() > 0 && s.equals(((MessageEntry) MessageTicker.queue.lastElement()).text)) {
			return true;
		}
		if (s.length() < 8) {
			return false;
		}
		if (MessageTicker.current != null && MessageTicker.current.text != null && MessageTicker.phase < 3 && MessageTicker.current.text.length() >= 8 && s.substring(0, 8).equals(MessageTicker.current.text.substring(0, 8))) {
			int index = 7;
			while (index < s.length() && index < MessageTicker.current.text.length() && ((s.charAt(index) < '0' || s.charAt(index) > '9') && s.charAt(index) == MessageTicker.current.text.charAt(index))) {
				++index;
			}
			final String substring = s.substring(index, s.length());
			final MessageEntry current = MessageTicker.current;
			current.text = current.text + ", " + substring;
			// Merging into the current message restarts its hold.
			MessageTicker.phase = 2;
			timer = 0;
			return true;
		}
		if (MessageTicker.queue.size() > 0) {
			final String text = ((MessageEntry) MessageTicker.queue.lastElement()).text;
			if (text.length() >= 8 && s.substring(0, 8).equals(text.substring(0, 8))) {
				int index2 = 7;
				while (index2 < s.length() && index2 < text.length() && ((s.charAt(index2) < '0' || s.charAt(index2) > '9') && s.charAt(index2) == text.charAt(index2))) {
					++index2;
				}
				((MessageEntry) MessageTicker.queue.lastElement()).text = new StringBuffer(String.valueOf(text)).append(", ").append(s.substring(index2, s.length())).toString();
				return true;
			}
		}
		return false;
	}
	
	public static void enqueueText(final String s) {
		if (MenuState.isMuted(s)) {
			return;
		}
		if (!isRecentDuplicate(s)) {
			if (MainCanvas.screenWidth == 128) {
				MessageTicker.restX = 1;
			}
			// The same cap as the banner applies: above 10 entries the oldest is dropped, so at
			// most 11 wait.
			if (MessageTicker.queue.size() > 10) {
				MessageTicker.queue.removeElementAt(0);
			}
			MessageTicker.queue.addElement(new MessageEntry(s));
		}
	}
	
	public static void clear() {
		MessageTicker.queue.removeAllElements();
		MessageTicker.current = null;
		MessageTicker.phase = 5;
		MessageTicker.timer = 0;
	}
	
	public static void draw(final ScaledGraphics scaledGraphics) {
		int restX = MessageTicker.restX;
		int screenHeight = MainCanvas.screenHeight - 23;
		int width = MainCanvas.screenWidth;
		if (MainCanvas.hasPointerEvents) {
			// Wide pointer screens (450 px and up) leave 130 px on each side; narrower ones start
			// at 80 px and leave 90 px on the right.
			if (MainCanvas.screenWidth >= 450) {
				restX = 130;
				width = MainCanvas.screenWidth - 260;
			}
			else {
				restX = 80;
				width = MainCanvas.screenWidth - 160 - 10;
			}
			screenHeight = MainCanvas.screenHeight - 60;
			MessageTicker.restX = restX + 2;
		}
		// The ticker stays hidden while an overlay with a right softkey is open, but update keeps
		// advancing it meanwhile.
		if (MessageTicker.current == null || (MainCanvas.overlay != null && MainCanvas.overlay.rightKey != null)) {
			return;
		}
		scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// This is the reverse of the banner: keypad devices get a black strip and pointer devices
		// get a frame.
		if (!MainCanvas.hasPointerEvents) {
			scaledGraphics.setColor(0);
			scaledGraphics.fillRect(restX - 2, screenHeight, width + 2, MessageTicker.bannerHeight);
		}
		else {
			ButtonFrame.drawFrame(restX, screenHeight - 4, width + 10, MessageTicker.bannerHeight + 8, scaledGraphics);
		}
		scaledGraphics.setClip(restX, screenHeight, width, MessageTicker.bannerHeight);
		MessageTicker.current.font.drawText(scaledGraphics, MessageTicker.current.text, MessageTicker.scrollX, screenHeight + 3, 0);
	}
	
	public static void update() {
		if (MessageTicker.phase == 0) {
			// Eases in by a third of the distance per tick and snaps to restX + 2 within 3 px, as
			// the banner does.
			if ((MessageTicker.scrollX += (MessageTicker.restX - MessageTicker.scrollX) / 3) - MessageTicker.restX < 3) {
				MessageTicker.scrollX = MessageTicker.restX + 2;
				MessageTicker.phase = 2;
				MessageTicker.timer = 0;
			}
		}
		else if (MessageTicker.phase == 2) {
			if (++MessageTicker.timer > MessageTicker.current.duration) {
				MessageTicker.phase = 3;
				MessageTicker.timer = 0;
			}
		}
		else if (MessageTicker.phase == 3) {
			// Scroll-off uses screenWidth − 20 as the fast/slow boundary, where the banner uses
			// screenWidth − 160.
			if (MessageTicker.scrollX + MessageTicker.textWidth < MessageTicker.restX + MainCanvas.screenWidth - 20) {
				MessageTicker.scrollX -= 6;
			}
			else {
				MessageTicker.scrollX -= 2;
			}
			if (MessageTicker.scrollX + MessageTicker.textWidth < MessageTicker.restX) {
				MessageTicker.phase = 4;
				MessageTicker.timer = 0;
			}
		}
		else if (MessageTicker.phase == 4) {
			if (++MessageTicker.timer > 10) {
				MessageTicker.phase = 5;
				MessageTicker.timer = 0;
			}
		}
		else if (MessageTicker.phase == 5) {
			if (MessageTicker.queue.size() > 0) {
				final MessageEntry current = (MessageEntry) MessageTicker.queue.firstElement();
				MessageTicker.queue.removeElementAt(0);
				// A repeat of the message just shown is dropped, and the machine retries next
				// tick.
				if (MessageTicker.current != null && current.text.equals(MessageTicker.current.text)) {
					return;
				}
				MessageTicker.current = current;
				MessageTicker.textWidth = MessageTicker.current.font.measureWidth(MessageTicker.current.text);
				MessageTicker.timer = 0;
				MessageTicker.phase = 0;
				MessageTicker.scrollX = MainCanvas.screenWidth;
			}
			else {
				MessageTicker.current = null;
			}
		}
	}
	
	public static boolean isIdle() {
		if (MessageTicker.phase == 5 && MessageTicker.queue.size() == 0) {
			return true;
		}
		return false;
	}
	
	private static MessageEntry current;
	private static SyncVector queue = new SyncVector();
	private static int restX = 2;
	private static int scrollX;
	private static int textWidth;
	private static int phase = 5;
	private static int timer = 0;
	private static int bannerHeight = 20;
	/**
	 * Works like enqueueText, but with a font and hold time in ticks chosen by the caller instead
	 * of the bold font and 20 ticks.
	 */
	public static void enqueueWithFont(final String s, final int n, final BitmapFont font) {
		if (MenuState.isMuted(s)) {
			return;
		}
		if (!isRecentDuplicate(s)) {
			if (MainCanvas.screenWidth == 128) {
				MessageTicker.restX = 1;
			}
			if (MessageTicker.queue.size() > 10) {
				MessageTicker.queue.removeElementAt(0);
			}
			MessageTicker.queue.addElement(new MessageEntry(s, font, n));
		}
	}
}
