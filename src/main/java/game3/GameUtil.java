package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class GameUtil {

    private static Thread workerThread;

    public static boolean gameRunning;

    private static Object lock;

    static {
        initStrings();
        lock = new Object();
        gameRunning = false;
        serverName = "";
        new SyncVector();
    }

    private static String serverName;

    public static boolean hasUnitOfType(int type) {
        for (int i = 0; i < GameState.tweens.size(); i++) {
            Tween card = (Tween) GameState.tweens.elementAt(i);
            if (card == null || card.def.typeId != type) continue;

            return true;
        }
        return false;
    }

    public static void switchPlayer(Player player) {
        Player.getLocalPlayer().target = null;
        Player.getLocalPlayer().reset();
        Player.getLocalPlayer().lastHit = null;
        Player.getLocalPlayer();
        Player.switching = true;
        Player.getLocalPlayer().switchTarget = player;

    }

    public static void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            daos.writeBoolean(Player.soundOn);
            daos.writeInt(Player.soundVolume);
            daos.writeBoolean(Player.vibrate);
            daos.writeInt(Player.brightness);
            daos.writeBoolean(Player.autoPlay);
            daos.writeInt(Player.speedLevel);
            daos.writeBoolean(Player.showHints);
            daos.writeBoolean(Player.confirmSell);
            daos.writeBoolean(Player.autoRefresh);
            daos.writeInt(Player.limitA);

            daos.writeBoolean(Player.useItems);
            daos.writeInt(Player.limitB);

            daos.writeBoolean(Player.fastMode);
            daos.writeInt(Player.limitC);

            daos.writeBoolean(Player.skipIntro);
            daos.writeInt(Player.limitD);

            daos.writeBoolean(Player.keepOpen);
            daos.writeBoolean(Player.logChat);
            daos.writeBoolean(Player.blockDuel);
            daos.writeBoolean(Player.trackStats);
            daos.writeBoolean(Player.allowTrade);
            daos.writeBoolean(Player.hideNames);
            daos.writeBoolean(Player.dryRun);
            daos.writeBoolean(Player.sendPings);
            daos.writeBoolean(Player.followLeader);
            daos.writeBoolean(Player.stopOnLow);

            daos.writeBoolean(Player.rememberPos);
            daos.writeBoolean(Player.resumeAfterDeath);
            daos.writeBoolean(Player.notifyDone);

            int length = 0;
            for (int i = 0; i < AutoBot.blockedIds.length; i++) {
                if (AutoBot.blockedIds[i] >= 0) {
                    length++;
                }
            }
            daos.writeInt(length);
            for (int i = 0; i < AutoBot.blockedIds.length; i++) {
                if (AutoBot.blockedIds[i] >= 0) {
                    daos.writeShort(AutoBot.blockedIds[i]);
                }
            }

            length = 0;
            for (int i = 0; i < AutoBot.ignoredTypes.length; i++) {
                if (AutoBot.ignoredTypes[i] >= 0) {
                    length++;
                }
            }
            daos.writeInt(length);
            for (int i = 0; i < AutoBot.ignoredTypes.length; i++) {
                if (AutoBot.ignoredTypes[i] >= 0) {
                    daos.writeShort(AutoBot.ignoredTypes[i]);
                }
            }

            daos.writeBoolean(Player.autoSell);
            daos.writeBoolean(Player.autoBuy);
            daos.writeBoolean(Player.quietMode);
            daos.writeBoolean(Player.showMap);
            daos.writeBoolean(Player.loopRoute);
            daos.writeBoolean(Player.useCharms);
            daos.writeBoolean(Player.lowHealthStop);
            daos.writeBoolean(Player.safeMode);

            daos.flush();
            baos.flush();
            RMS.write(settingsKey, baos.toByteArray());
        } catch (Exception exx) {
        }

    }

    public static void collectResources() {
        GameState.queueAction(26, 0, 0);
        WaitLock.waitShort();
        if (GameState.cards != null) {
            for (int i = 0; i < GameState.cards.length; i++) {
                if (GameState.cards[i].def.typeId == 490) {
                    PacketSender.getInstance().sendStackedItem(GameState.cards[i].type, GameState.cards[i].cost, 1);
                    WaitLock.waitShort();
                    GameState.getHud().refresh();
                }
            }
        }

    }

    static void startBot() {
        resolveServerName();
        if (MainCanvas.currentScreen != MainCanvas.startScreen) {
            MainCanvas.instance.resetGame();
        }
        gameRunning = true;
        if (workerThread != null && workerThread.isAlive()) {

            notifyLock();

            return;
        }
        workerThread = new Thread(new PollTask());
        workerThread.start();
    }

    public static Player findPlayer(String name) {
        for (int i = 0; i < GameState.players.size(); i++) {
            Player player = (Player) GameState.players.elementAt(i);
            if (player.name.equals(name)) {
                return player;
            }
        }
        return null;
    }

    public static void startOrWait() {
        if (AutoBot.currentScreen == null || !Player.hideNames) {
            if (AutoBot.pendingRedraw) {
                startBot();

            } else {
                MainCanvas.instance.resume();
            }
        } else {
            startBot();
        }
    }

    public static String getServerName() {
        if (LevelMenu.currentText != null && LevelMenu.currentText.length() > 0) {
            return LevelMenu.currentText;
        }
        return GameUtil.serverName;
    }

    private static void resolveServerName() {
        try {
            if (LevelMenu.currentText != null && LevelMenu.currentText.length() > 0) {
                GameUtil.serverName = LevelMenu.currentText;
                return;
            }
            Player player = Player.getLocalPlayer();
            if (player != null && player.name != null && player.name.length() > 0) {
                GameUtil.serverName = player.name;
                LevelMenu.currentText = GameUtil.serverName;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean setEnabledFlag(boolean enable, String name, String key) {
        if (enable) {
            RMS.writeInt(key, -1);
            AutoBot.showMessage(stringOne + name);
        } else {
            RMS.writeInt(key, 1);
            AutoBot.showMessage(stringTwo + name);
        }
        return !enable;
    }

    public static void silenceOutput() {
        try {
            java.io.OutputStream silentOut = new java.io.OutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                }

                @Override
                public void write(int b) {
                }
            };
            
            java.io.PrintStream sinkStream = new java.io.PrintStream(silentOut);
            System.setOut(sinkStream);
            System.setErr(sinkStream);
        } catch (Throwable t) {
        }

        try {
            java.util.logging.LogManager.getLogManager().reset();
            java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.OFF);
        } catch (Throwable t) {
        }
    }

    private static String stringOne;
    private static String stringTwo;

    private static void initStrings() {
        stringOne = decodeString(new byte[] {});
        stringTwo = decodeString(new byte[] {});
        settingsKey = decodeString(new byte[] {});
    }

    // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[16]; // 16-byte decoding key
        for (int i = 0; i < len; i++) {
            int v = data[i] & 0xFF;
            v ^= ((i * 13) & 0xFF);
            v ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            v -= (key[i & 0x0F] & 0xFF);
            out[i] = (byte) (v & 0xFF);
        }
        int h = 0;
        for (int i = 0; i < len; i++) {
            h = (h * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (h != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static String settingsKey;

    public static void sleepMillis(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }

    public static int parseIntOrDefault(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void notifyLock() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    static void waitLock(long wait) {
        synchronized (lock) {
            try {
                lock.wait(wait);
            } catch (Exception e) {
            }
        }
    }

    public static void loadSettings() {

        if (RMS.read(settingsKey) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(RMS.read(settingsKey));
            DataInputStream dais = new DataInputStream(bais);
            try {
                Player.soundOn = dais.readBoolean();
                Player.soundVolume = dais.readInt();
                Player.vibrate = dais.readBoolean();
                Player.brightness = dais.readInt();
                Player.autoPlay = dais.readBoolean();
                Player.speedLevel = dais.readInt();
                Player.showHints = dais.readBoolean();
                Player.confirmSell = dais.readBoolean();
                Player.autoRefresh = dais.readBoolean();
                Player.limitA = dais.readInt();

                Player.useItems = dais.readBoolean();
                Player.limitB = dais.readInt();

                Player.fastMode = dais.readBoolean();
                Player.limitC = dais.readInt();

                Player.skipIntro = dais.readBoolean();
                Player.limitD = dais.readInt();

                Player.keepOpen = dais.readBoolean();
                Player.logChat = dais.readBoolean();
                Player.blockDuel = dais.readBoolean();
                Player.trackStats = dais.readBoolean();
                Player.allowTrade = dais.readBoolean();
                Player.hideNames = dais.readBoolean();
                Player.dryRun = dais.readBoolean();
                Player.sendPings = dais.readBoolean();

                Player.followLeader = dais.readBoolean();
                Player.stopOnLow = dais.readBoolean();
                Player.rememberPos = dais.readBoolean();
                Player.resumeAfterDeath = dais.readBoolean();
                Player.notifyDone = dais.readBoolean();

                int length = dais.readInt();

                if (AutoBot.blockedIds.length < length) {
                    AutoBot.blockedIds = new short[10 * (length / 10 + 1)];
                }
                for (int i = 0; i < length; i++) {

                    AutoBot.blockedIds[i] = dais.readShort();
                }
                for (int i = length; i < AutoBot.blockedIds.length; i++) {
                    AutoBot.blockedIds[i] = -1;
                }

                length = dais.readInt();
                if (AutoBot.ignoredTypes.length < length) {
                    AutoBot.ignoredTypes = new short[10 * (length / 10 + 1)];
                }
                for (int i = 0; i < length; i++) {
                    AutoBot.ignoredTypes[i] = dais.readShort();
                }
                for (int i = length; i < AutoBot.ignoredTypes.length; i++) {
                    AutoBot.ignoredTypes[i] = -1;
                }

                Player.autoSell = dais.readBoolean();
                Player.autoBuy = dais.readBoolean();
                Player.quietMode = dais.readBoolean();
                Player.showMap = dais.readBoolean();
                Player.loopRoute = dais.readBoolean();
                // Older saves may end before these flags.
                try { Player.useCharms = dais.readBoolean(); } catch (EOFException e) { Player.useCharms = false; }
                try { Player.lowHealthStop = dais.readBoolean(); Player.safeMode = dais.readBoolean(); }
                    catch (EOFException e) { Player.lowHealthStop = false; Player.safeMode = false; }

                bais.close();
                dais.close();
            } catch (Exception ex) {
            }
        }

    }
}
