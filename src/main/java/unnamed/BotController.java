package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class BotController {

    private static String disabledLogPrefix;
    private static String host;

    public static boolean running;
    private static Object lock;
    private static Thread worker;
    private static String settingsKey;

    private static String enabledLogPrefix;

    private static void loadHost() {
        try {
            if (MenuScreen2.selectedLevel != null && MenuScreen2.selectedLevel.length() > 0) {
                host = MenuScreen2.selectedLevel;
                return;
            }

            Avatar player = Avatar.getInstance();
            if (player == null) {
                return;
            }
            if (player.name != null && player.name.length() > 0) {
                host = MenuScreen2.selectedLevel = player.name;
            }
        } catch (Exception e) {
        }
    }

    public static boolean hasUnitType(int targetCardId) {
        for (int i = 0; i < EffectTypes.motions.size(); i++) {
            Motion motion;
            if ((motion = (Motion) EffectTypes.motions.elementAt(i)) != null && motion.sourceType.id == targetCardId) {
                return true;
            }
        }
        return false;
    }

    public static void setPlayer(Avatar avatar) {
        Avatar.getInstance().focus = null;
        Avatar.getInstance().clearActions();
        Avatar.getInstance().pendingTarget = null;
        Avatar.getInstance();
        Avatar.targetChanged = true;
        Avatar.getInstance().selectedAvatar = avatar;
    }

    public static void saveSettings() {

        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dis = new DataOutputStream(bais);

        try {
            dis.writeBoolean(Avatar.firstLimitEnabled);
            dis.writeInt(Avatar.firstLimit);
            dis.writeBoolean(Avatar.secondLimitEnabled);

            dis.writeInt(Avatar.secondLimit);
            dis.writeBoolean(Avatar.thirdLimitEnabled);
            dis.writeInt(Avatar.thirdLimit);
            dis.writeBoolean(Avatar.firstToggle);

            dis.writeBoolean(Avatar.secondToggle);
            dis.writeBoolean(Avatar.fourthLimitEnabled);
            dis.writeInt(Avatar.fourthLimit);
            dis.writeBoolean(Avatar.fifthLimitEnabled);
            dis.writeInt(Avatar.fifthLimit);

            dis.writeBoolean(Avatar.sixthLimitEnabled);
            dis.writeInt(Avatar.sixthLimit);
            dis.writeBoolean(Avatar.seventhLimitEnabled);
            dis.writeInt(Avatar.seventhLimit);
            dis.writeBoolean(Avatar.thirdToggle);
            dis.writeBoolean(Avatar.fourthToggle);
            dis.writeBoolean(Avatar.fifthToggle);

            dis.writeBoolean(Avatar.sixthToggle);
            dis.writeBoolean(Avatar.seventhToggle);
            dis.writeBoolean(Avatar.autoStart);

            dis.writeBoolean(Avatar.eighthToggle);
            dis.writeBoolean(Avatar.ninthToggle);
            dis.writeBoolean(Avatar.tenthToggle);
            dis.writeBoolean(Avatar.eleventhToggle);
            dis.writeBoolean(Avatar.twelfthToggle);
            dis.writeBoolean(Avatar.thirteenthToggle);
            dis.writeBoolean(Avatar.fourteenthToggle);

            int count = 0;

            for (int i = 0; i < Logger2.slotStates.length; i++) {

                if (Logger2.slotStates[i] >= 0) {
                    count++;
                }
            }

            dis.writeInt(count);

            for (int i = 0; i < Logger2.slotStates.length; i++) {

                if (Logger2.slotStates[i] >= 0) {
                    dis.writeShort(Logger2.slotStates[i]);
                }
            }

            count = 0;

            for (int i = 0; i < Logger2.slotIds.length; i++) {
                if (Logger2.slotIds[i] >= 0) {
                    count++;
                }
            }

            dis.writeInt(count);

            for (int i = 0; i < Logger2.slotIds.length; i++) {

                if (Logger2.slotIds[i] >= 0) {
                    dis.writeShort(Logger2.slotIds[i]);
                }
            }

            dis.writeBoolean(Avatar.fifteenthToggle);
            dis.writeBoolean(Avatar.sixteenthToggle);
            dis.writeBoolean(Avatar.seventeenthToggle);

            dis.writeBoolean(Avatar.eighteenthToggle);
            dis.writeBoolean(Avatar.nineteenthToggle);
            dis.writeBoolean(Avatar.twentiethToggle);
            dis.writeBoolean(Avatar.twentyFirstToggle);
            dis.writeBoolean(Avatar.twentySecondToggle);

            dis.flush();
            bais.flush();

            RMS.saveData(settingsKey, bais.toByteArray());

        } catch (Exception e) {
        }
    }

    public static void refreshUnitView() {
        EffectTypes.request(26, 0, 0);
        ThreadGate.waitTwoSeconds();

        if (EffectTypes.cards != null) {
            for (int j = 0; j < EffectTypes.cards.length; j++) {
                if (EffectTypes.cards[j].type.id == 490) {
                    Client.getInstance().useCard(EffectTypes.cards[j].kind, EffectTypes.cards[j].rank, 1);
                    ThreadGate.waitTwoSeconds();
                    EffectTypes.getInstance().update();
                }
            }
        }
    }

    static void startWorker() {
        loadHost();

        if (MainCanvas.currentScreen != MainCanvas.sessionHandler) {
            MainCanvas.instance.resetGame();
        }
        running = true;
        if (worker != null && worker.isAlive()) {
            wakeWaiters();
        } else {
            (worker = new Thread(new KeepAliveTask2())).start();
        }
    }

    public static Avatar findPlayerByName(String hName) {
        for (int k = 0; k < EffectTypes.avatars.size(); k++) {
            Avatar avatar;
            if ((avatar = (Avatar) EffectTypes.avatars.elementAt(k)).name.equals(hName)) {
                return avatar;
            }
        }

        return null;
    }

    public static void startIfReady() {
        if ((Logger2.currentScreen == null || !Avatar.autoStart) && !Logger2.running) {
            MainCanvas.instance.resume();
        } else {

            startWorker();
        }
    }

    public static String getHost() {
        if (MenuScreen2.selectedLevel != null && MenuScreen2.selectedLevel.length() > 0) {
            return MenuScreen2.selectedLevel;
        }
        return host;
    }

    public static boolean applyStatus(boolean disable, String itemName, String settingsKey) {
        if (disable) {
            RMS.saveInt(settingsKey, -1);
            Logger2.log(disabledLogPrefix.concat(String.valueOf(itemName)));
        } else {
            RMS.saveInt(settingsKey, 1);
            Logger2.log(enabledLogPrefix.concat(String.valueOf(itemName)));
        }
        return !disable;
    }

    public static void silenceOutput() {

        try {
            OutputStream nullStream = new OutputStream() {
                public void write(int b) {
                }

                public void write(byte[] b, int off, int len) {
                }
            };

            PrintStream nullPrintStream = new PrintStream(nullStream);

            System.setOut(nullPrintStream);
            System.setErr(nullPrintStream);

        } catch (Throwable ignored) {
        }

        try {
            LogManager lm = LogManager.getLogManager();
            lm.reset();

            Logger.getLogger("").setLevel(Level.OFF);

        } catch (Throwable ignored) {
        }
    }

    // Decodes an embedded string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        final int n = encoded.length - 2;
        byte[] buf = new byte[n];
        byte[] key = {};
        for (int i = 0; i < n; i++) {
            int b = (encoded[i] & 0xFF) ^ ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            b = (b - (key[i & 0x0F] & 0xFF)) & 0xFF;
            buf[i] = (byte) b;
        }
        int chk = 0;
        for (int i = 0; i < n; i++) {
            chk = (chk * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(buf, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        disabledLogPrefix = decodeString(new byte[] {});
        enabledLogPrefix = decodeString(new byte[] {});
        settingsKey = decodeString(new byte[] {});
    }

    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    public static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    static void waitQuietly(long ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Load settings from persistent storage
     */
    public static void loadSettings() {

        if (RMS.loadData(settingsKey) != null) {
            int i = 0;

            ByteArrayInputStream bais = new ByteArrayInputStream(RMS.loadData(settingsKey));
            DataInputStream dis = new DataInputStream(bais);

            try {
                Avatar.firstLimitEnabled = dis.readBoolean();
                Avatar.firstLimit = dis.readInt();
                Avatar.secondLimitEnabled = dis.readBoolean();

                Avatar.secondLimit = dis.readInt();
                Avatar.thirdLimitEnabled = dis.readBoolean();
                Avatar.thirdLimit = dis.readInt();
                Avatar.firstToggle = dis.readBoolean();

                Avatar.secondToggle = dis.readBoolean();
                Avatar.fourthLimitEnabled = dis.readBoolean();
                Avatar.fourthLimit = dis.readInt();
                Avatar.fifthLimitEnabled = dis.readBoolean();
                Avatar.fifthLimit = dis.readInt();

                Avatar.sixthLimitEnabled = dis.readBoolean();
                Avatar.sixthLimit = dis.readInt();
                Avatar.seventhLimitEnabled = dis.readBoolean();
                Avatar.seventhLimit = dis.readInt();
                Avatar.thirdToggle = dis.readBoolean();
                Avatar.fourthToggle = dis.readBoolean();
                Avatar.fifthToggle = dis.readBoolean();

                Avatar.sixthToggle = dis.readBoolean();
                Avatar.seventhToggle = dis.readBoolean();
                Avatar.autoStart = dis.readBoolean();

                Avatar.eighthToggle = dis.readBoolean();
                Avatar.ninthToggle = dis.readBoolean();
                Avatar.tenthToggle = dis.readBoolean();
                Avatar.eleventhToggle = dis.readBoolean();
                Avatar.twelfthToggle = dis.readBoolean();
                Avatar.thirteenthToggle = dis.readBoolean();
                Avatar.fourteenthToggle = dis.readBoolean();

                int count = dis.readInt();

                if (Logger2.slotStates.length < count) {
                    Logger2.slotStates = new short[10 * ((count / 10) + 1)];
                }

                for (i = 0; i < count; i++) {
                    Logger2.slotStates[i] = dis.readShort();
                }

                for (i = count; i < Logger2.slotStates.length; i++) {
                    Logger2.slotStates[i] = -1;
                }

                count = dis.readInt();

                if (Logger2.slotIds.length < count) {
                    Logger2.slotIds = new short[10 * ((count / 10) + 1)];
                }

                for (i = 0; i < count; i++) {
                    Logger2.slotIds[i] = dis.readShort();
                }

                for (i = count; i < Logger2.slotIds.length; i++) {
                    Logger2.slotIds[i] = -1;
                }

                Avatar.fifteenthToggle = dis.readBoolean();
                Avatar.sixteenthToggle = dis.readBoolean();
                Avatar.seventeenthToggle = dis.readBoolean();

                Avatar.eighteenthToggle = dis.readBoolean();
                Avatar.nineteenthToggle = dis.readBoolean();

                // Older records may end before these flags
                try {
                    Avatar.twentiethToggle = dis.readBoolean();
                } catch (EOFException e) {
                    Avatar.twentiethToggle = false;
                }

                try {
                    Avatar.twentyFirstToggle = dis.readBoolean();
                    Avatar.twentySecondToggle = dis.readBoolean();
                } catch (EOFException e) {
                    Avatar.twentyFirstToggle = false;
                    Avatar.twentySecondToggle = false;
                }

                bais.close();
                dis.close();
                return;
            } catch (Exception e) {

                return;
            }
        }
    }

    static {
        initStrings();

        lock = new Object();
        running = false;
        host = "";

        new SyncVector();

    }
}
