/*
 * Holds every user-visible text as public static fields and arrays that initStrings fills. The
 * static initializer calls applyConfig(0), so every field is set the first time the class is
 * touched. Each later applyConfig call stores the language byte and assigns fresh strings and
 * fresh arrays to every field. joinPair combines a format text with a value, and decodeString
 * turns each byte array into a string, rejecting it when its checksum fails.
 */
package game.core;

/** The program's texts. All are hidden strings, decoded when a language is applied. */
public final class StringTable {
    /** Language of the texts, sent to the server with the client info. */
    public static byte language;

    /**
     * Every String field below is public and non-final, and each applyConfig call reassigns all of
     * them. Code that copies a text into its own field keeps the old string after a language
     * change.
     */
    public static String alertText;
    public static String backLabel;
    public static String cancelLabel;
    public static String cancelText;
    public static String centerLabel;
    public static String closeText;
    public static String confirmHint;
    public static String confirmHintShort;
    public static String confirmLabel;
    public static String confirmNumberText;
    public static String confirmSendLabel;
    public static String confirmText;
    public static String confirmTitle;
    public static String connectingMessage;
    public static String continueText;
    public static String daysLabel;
    public static String defaultMessage;
    public static String disableSoundLabel;
    public static String emptyConfirmError;
    public static String emptyInputText;
    public static String emptyNameError;
    public static String emptyPasswordError;
    public static String enableSoundLabel;
    public static String enterCodeText;
    public static String errorFormat;
    public static String hintText;
    public static String hoursLabel;
    public static String infoText;
    public static String inputPrompt;
    public static String invalidAmountText;
    public static String invalidInputText;
    public static String invalidNameError;
    public static String invalidNumberText;
    public static String leftLabel;
    public static String loadingText;
    public static String loggingInMessage;
    public static String loginText;
    public static String logoutLabel;
    public static String mainLabel;
    public static String menuTitle;
    public static String minutesLabel;
    public static String monthsLabel;
    public static String nameHintShort;
    public static String nextLabel;
    public static String noLabel;
    public static String noText;
    public static String notEnoughItems;
    public static String notEnoughText;
    public static String notEnoughUnits;
    public static String noticeText;
    public static String numbersOnlyText;
    public static String offlineNote;
    public static String okLabel;
    public static String okText;
    public static String passwordHintShort;
    public static String passwordLabel;
    public static String passwordMismatchError;
    public static String playNowText;
    public static String playerNameLabel;
    public static String proceedLabel;
    public static String promptText;
    public static String quitTitle;
    public static String registerCancelLabel;
    public static String rememberOffLabel;
    public static String rememberOnLabel;
    public static String savedMessage;
    public static String screenTitle;
    public static String selectLabel;
    public static String selectText;
    public static String sendConfirmText;
    public static String sentMessage;
    public static String serverText;
    public static String shortNameError;
    public static String statusText;
    public static String submitLabel;
    public static String submitText;
    public static String timerText;
    public static String tooShortText;
    public static String unsetTimeLabel;
    public static String warningText;
    public static String weeksLabel;
    public static String yesLabel;
    public static String yesText;

    /**
     * initStrings fixes the array lengths. chatLabels, confirmPrompts, generalLabels, infoLabels,
     * menuItems, modeNames and tradeLabels hold 2; focusLabels and hintTexts 3; itemLabels and
     * statNames 4; damageLabels 7; texts 8. Indexes used with them must stay below these sizes.
     */
    public static String[] chatLabels;
    public static String[] confirmPrompts;
    public static String[] damageLabels;
    public static String[] focusLabels;
    public static String[] generalLabels;
    public static String[] hintTexts;
    public static String[] infoLabels;
    public static String[] itemLabels;
    public static String[] menuItems;
    public static String[] modeNames;
    public static String[] statNames;
    public static String[] texts;
    public static String[] tradeLabels;
    /** Per mode name, the names of its levels. */
    public static String[][] levelNames;

    static {
        // Runs when the class initializes, so the first read of any field triggers decoding with
        // language 0.
        applyConfig(0);
    }

    /** Makes the given language current and (re)decodes all texts for it. */
    public static void applyConfig(int lang) {
        // The language is stored before the texts are rebuilt. initStrings takes no argument and
        // reads no language value.
        language = (byte) lang;
        // Each call allocates new arrays, so a caller still holding an earlier chatLabels or
        // levelNames array keeps the old texts.
        initStrings();
    }

    /** The format with its "#" replaced by the value; the value appended when there is no "#". */
    public static String joinPair(String format, String value) {
        // Every "#" is replaced, not just the first: format "# of #" with value "3" gives "3 of
        // 3". The format "Gold: " has no "#", so with "10" it gives "Gold: 10". A null format
        // throws NullPointerException here.
        if (format.indexOf('#') >= 0) {
            return StringUtil.replace(format, "#", value);
        }
        return format + value;
    }

    // Decodes a hidden string; "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        // An input shorter than two bytes has no room for the checksum and gives an empty string.
        if (encoded.length < 2) return "";
        int len = encoded.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[]{};
        // The key is indexed with & 0x0F, so every index lies in 0..15 and the key must hold at
        // least 16 bytes for the loop below.
        if (key.length == 0) return "";
        for (int i = 0; i < len; i++) {
            // For position i the XOR masks are (i * 13) & 0xFF and key[(i * 7 + 3) & 15]. At i = 2
            // they are 26 and key[1]; at i = 20 they are 260 & 0xFF = 4 and key[143 & 15] =
            // key[15].
            int v = (encoded[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF);
            // Subtracting key[i & 15] and masking with 0xFF wraps values below zero: 5 - 9 becomes
            // 252.
            buf[i] = (byte) ((v - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            // A base-31 running hash kept to 16 bits. Bytes 65 and 66 give 65, then 65 * 31 + 66 =
            // 2081, so the last two encoded bytes, read big-endian, must be 0x08 0x21.
            cs = (cs * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        // A mismatch rejects the whole string; partly decoded text is never returned.
        if (cs != (((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF))) return "";
        try {
            // UTF-8 is named explicitly so the result does not depend on the platform's default
            // encoding; the checksum covers the raw bytes, not characters.
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        // Each field is decoded from its own byte array, so these assignments depend on no order
        // and entries can be added anywhere.
        alertText = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        cancelText = decodeString(new byte[]{});
        centerLabel = decodeString(new byte[]{});
        closeText = decodeString(new byte[]{});
        confirmHint = decodeString(new byte[]{});
        confirmHintShort = decodeString(new byte[]{});
        confirmLabel = decodeString(new byte[]{});
        confirmNumberText = decodeString(new byte[]{});
        confirmSendLabel = decodeString(new byte[]{});
        confirmText = decodeString(new byte[]{});
        confirmTitle = decodeString(new byte[]{});
        connectingMessage = decodeString(new byte[]{});
        continueText = decodeString(new byte[]{});
        daysLabel = decodeString(new byte[]{});
        defaultMessage = decodeString(new byte[]{});
        disableSoundLabel = decodeString(new byte[]{});
        emptyConfirmError = decodeString(new byte[]{});
        emptyInputText = decodeString(new byte[]{});
        emptyNameError = decodeString(new byte[]{});
        emptyPasswordError = decodeString(new byte[]{});
        enableSoundLabel = decodeString(new byte[]{});
        enterCodeText = decodeString(new byte[]{});
        errorFormat = decodeString(new byte[]{});
        hintText = decodeString(new byte[]{});
        hoursLabel = decodeString(new byte[]{});
        infoText = decodeString(new byte[]{});
        inputPrompt = decodeString(new byte[]{});
        invalidAmountText = decodeString(new byte[]{});
        invalidInputText = decodeString(new byte[]{});
        invalidNameError = decodeString(new byte[]{});
        invalidNumberText = decodeString(new byte[]{});
        leftLabel = decodeString(new byte[]{});
        loadingText = decodeString(new byte[]{});
        loggingInMessage = decodeString(new byte[]{});
        loginText = decodeString(new byte[]{});
        logoutLabel = decodeString(new byte[]{});
        mainLabel = decodeString(new byte[]{});
        menuTitle = decodeString(new byte[]{});
        minutesLabel = decodeString(new byte[]{});
        monthsLabel = decodeString(new byte[]{});
        nameHintShort = decodeString(new byte[]{});
        nextLabel = decodeString(new byte[]{});
        noLabel = decodeString(new byte[]{});
        noText = decodeString(new byte[]{});
        notEnoughItems = decodeString(new byte[]{});
        notEnoughText = decodeString(new byte[]{});
        notEnoughUnits = decodeString(new byte[]{});
        noticeText = decodeString(new byte[]{});
        numbersOnlyText = decodeString(new byte[]{});
        offlineNote = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        okText = decodeString(new byte[]{});
        passwordHintShort = decodeString(new byte[]{});
        passwordLabel = decodeString(new byte[]{});
        passwordMismatchError = decodeString(new byte[]{});
        playNowText = decodeString(new byte[]{});
        playerNameLabel = decodeString(new byte[]{});
        proceedLabel = decodeString(new byte[]{});
        promptText = decodeString(new byte[]{});
        quitTitle = decodeString(new byte[]{});
        registerCancelLabel = decodeString(new byte[]{});
        rememberOffLabel = decodeString(new byte[]{});
        rememberOnLabel = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        screenTitle = decodeString(new byte[]{});
        selectLabel = decodeString(new byte[]{});
        selectText = decodeString(new byte[]{});
        sendConfirmText = decodeString(new byte[]{});
        sentMessage = decodeString(new byte[]{});
        serverText = decodeString(new byte[]{});
        shortNameError = decodeString(new byte[]{});
        statusText = decodeString(new byte[]{});
        submitLabel = decodeString(new byte[]{});
        submitText = decodeString(new byte[]{});
        timerText = decodeString(new byte[]{});
        tooShortText = decodeString(new byte[]{});
        unsetTimeLabel = decodeString(new byte[]{});
        warningText = decodeString(new byte[]{});
        weeksLabel = decodeString(new byte[]{});
        yesLabel = decodeString(new byte[]{});
        yesText = decodeString(new byte[]{});
        // Each array element is a separate decode, written in index order: the first call becomes
        // element 0.
        chatLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        confirmPrompts = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        damageLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        focusLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        generalLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        hintTexts = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        infoLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        itemLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        menuItems = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        modeNames = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        statNames = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        texts = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})};
        tradeLabels = new String[]{decodeString(new byte[]{}), decodeString(new byte[]{})};
        // Two rows, one per modeNames entry, with three level names each; levelNames[m][l] is
        // level l of mode m.
        levelNames = new String[][]{
            {decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})},
            {decodeString(new byte[]{}), decodeString(new byte[]{}), decodeString(new byte[]{})}};
    }
}
