package game3;

public final class StringTable2 {
    private static String defaultText;
    private static final String[] labels;

    static {
        initStrings();
        labels = new String[]{defaultText, defaultText, defaultText};
    }

    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = new byte[16];
        byte[] keyRef = key;
        for (int k = 0; k < n; k++) {
            out[k] = (byte) ((data[k] & 0xff
                    ^ k * 13 & 0xff
                    ^ keyRef[k * 7 + 3 & 0xf] & 0xff)
                    - (keyRef[k & 0xf] & 0xff) & 0xff);
        }
        int checksum = 0;
        for (int m = 0; m < n; m++) {
            checksum = checksum * 31 + (out[m] & 0xff) & 0xffff;
        }
        if (checksum != ((data[n] & 0xff) << 8 | data[n + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        defaultText = decodeString(new byte[]{});
    }

    public static String[] copyLabels() {
        String[] copy = new String[labels.length];
        System.arraycopy(labels, 0, copy, 0, labels.length);
        return copy;
    }
}
