package unnamed;

public class GameSettings {

	public static boolean soundEnabled = false;

	public static String playerName = "";
	public static String bonusListText = "";
	public static String levelListText = "";
	public static boolean vibrationEnabled = false;
	public static int scoreCount = 0;

	private static String trueText;
	public static int difficulty = 0;
	public static int volumeLevel = 22;
	public static int saveVersion = 1;
	public static int savedSlot = -1;
	public static volatile int lastLevel = -1;
	private static String settingsKey;
	static {
		initStrings();
	}

	public static int[] levelIds() {
		return parseIntList(levelListText);
	}

	public static int[] bonusIds() {
		return parseIntList(bonusListText);
	}

	private static void initStrings() {
		settingsKey = decodeText(new byte[] {  });
		trueText = decodeText(new byte[] {});
	}
	
	private static String decodeText(byte[] encoded) {
		int encodedLen = encoded.length - 2;
		byte[] decoded = new byte[encodedLen];
		byte[] key = { };

		for (int i = 0; i < encodedLen; i++) {
			byte mask = (byte) ((i * 7 + 3) & 0xFF);
			byte step = (byte) ((i * 13) & 0xFF);
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ step ^ (key[mask & 15] & 0xFF)) - (key[(i & 0xFF) & 15] & 0xFF) & 0xFF);
		}

		int checksum = 0;
		for (int i = 0; i < encodedLen; i++) {
			checksum = 31 * checksum + (decoded[i] & 0xFF) & 0xFFFF;
		}

		int hi = (encoded[encodedLen] & 0xFF) << 8;
		int lo = (encoded[encodedLen + 1] & 0xFF);
		if (checksum != (hi | lo))
			return "";
		try {
			return new String(decoded, 0, encodedLen, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	public static volatile int frameCounter = 0;
	
	public static volatile long lastTime = 0;
	
	public static volatile int pendingAction;
	
	public static volatile AutoBot currentScreen = null;

	public static volatile int pendingIndex = -1;

	public static volatile int pendingX = 0;

	public static volatile int pendingY = 0;

	public static void resetPending() {
		pendingIndex = -1;
		pendingX = 0;
		pendingY = 0;
	}

	public static void saveSettings() {
	    StringBuilder sb = new StringBuilder();

	    // Field order must match loadSettings
	    sb.append(soundEnabled).append(';');
	    sb.append(playerName == null ? "" : playerName).append(';');
	    sb.append(bonusListText == null ? "" : bonusListText).append(';');
	    sb.append(levelListText == null ? "" : levelListText).append(';');
	    sb.append(vibrationEnabled).append(';');
	    sb.append(scoreCount).append(';');
	    sb.append(difficulty).append(';');
	    sb.append(volumeLevel).append(';');
	    sb.append(saveVersion);

	    RMS.saveString(settingsKey, sb.toString());
	    savedSlot = -1;
	}


	public static void loadSettings() {
	    String data = RMS.loadString(settingsKey);
	    if (data == null || data.length() == 0) return;

	    try {
	       
	        String[] parts = BotLogic.splitString(data, ";");

	        int idx = 0;
	        if (parts.length > idx) soundEnabled = parts[idx++].equals(trueText);
	        if (parts.length > idx) playerName = parts[idx++];
	        if (parts.length > idx) bonusListText = parts[idx++];
	        if (parts.length > idx) levelListText = parts[idx++];
	        if (parts.length > idx) vibrationEnabled = parts[idx++].equals(trueText);
	        if (parts.length > idx) scoreCount = Integer.parseInt(parts[idx++]);
	        if (parts.length > idx) difficulty = Integer.parseInt(parts[idx++]);
	        if (parts.length > idx) volumeLevel = Integer.parseInt(parts[idx++]);

	        if (parts.length > idx) saveVersion = Integer.parseInt(parts[idx]);

	        
	    } catch (Exception e) {
	    	
	    }
	}


	public static int[] parseIntList(String text) {
		if (text == null || text.trim().length() == 0) {
			return new int[0];
		}

		String[] items = BotLogic.splitString(text, ",");

		int[] values = new int[items.length];
		int count = 0;

		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() != 0) {
				try {
					values[count++] = Integer.parseInt(item);
				} catch (Exception ignored) {
				}
			}
		}

		if (count == items.length)
			return values;

		int[] trimmed = new int[count];
		System.arraycopy(values, 0, trimmed, 0, count);
		return trimmed;
	}
}
