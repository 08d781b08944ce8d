/*
 * Works through the names in KeyValueStore's display list on a background thread. For each name it
 * finds a matching player, records and sends a stored value, and travels to that player. The loop
 * checks AutoBot.lookupActive before every entry and stops with a message when it is cleared.
 * Names with no matching player produce a message built from the stored prefix and suffix.
 * Finishing the whole list shows a completion message and clears lookupActive.
 */
package game3;

public class NameLookupTask implements Runnable {

	private static String abortMessage;
	private static String missingPrefix;
	private static String missingSuffix;
	private static String doneMessage;

	private static void initStrings() {
		abortMessage = decodeText(new byte[] {});
		missingPrefix = decodeText(new byte[] {});
		missingSuffix = decodeText(new byte[] {});
		doneMessage = decodeText(new byte[] {});
	}

	// Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match.
	private static String decodeText(byte[] encoded) {
		int len = encoded.length - 2;
		byte[] buf = new byte[len];
		byte[] key = new byte[] {};

		for (int i = 0; i < len; i++) {
			int raw = encoded[i] & 0xFF;
			raw = raw ^ (i * 13 & 0xFF);
			raw = raw ^ (key[i * 7 + 3 & 0x0F] & 0xFF);
			raw = (raw - (key[i & 0x0F] & 0xFF)) & 0xFF;
			buf[i] = (byte) raw;
		}

		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
		}
		int expectedHi = (encoded[len] & 0xFF) << 8;
		int expectedLo = encoded[len + 1] & 0xFF;
		if (sum != (expectedHi | expectedLo)) {
			return "";
		}

		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	static {
		initStrings();
	}

	@Override
	public void run() {
		final SyncVector list = KeyValueStore.getDisplayList();
		for (int i = 0; i < list.size(); i++) {
			if (!AutoBot.lookupActive) {
				AutoBot.showMessage(abortMessage);
				return;
			}
			final String line = (String) list.elementAt(i);
			// Takes the text after the first dot, so "3. Bob" gives "Bob"; a line with no dot
			// keeps its whole text, because indexOf returns -1 and the substring starts at 0.
			String name = line.substring(line.indexOf(".") + 1);
			name = name.trim();
			final Player match = GameUtil.findPlayer(name);
			if (match != null) {
				int pollResult = KeyValueStore.getValue(name);
				// A stored value of 5 is swapped for a random number from RandomUtil.between(11,
				// 120) before it is used.
				if (pollResult == 5) {
					pollResult = RandomUtil.between(11, 120);
				}
				// The same value goes to the chat menu entry, then to the server, and then the bot
				// travels to the player, in that order.
				ChatMenu.getInstance().appendToEntry(name, Player.getSelf().getName(), String.valueOf(pollResult));

				PacketSender.getInstance().sendStringPairB(name, String.valueOf(pollResult));
				AutoBot.travelTo(name);
			} else {
				AutoBot.showMessage((new StringBuilder(missingPrefix)).append(name).append(missingSuffix).toString());
			}
		}
		AutoBot.showMessage(doneMessage);
		// Only the completed path clears the flag here; the abort path returns once the flag is
		// already false.
		AutoBot.lookupActive = false;
	}
}
