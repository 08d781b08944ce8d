package app.game;

public class GameHelper {
    private static String prefixTrue;
    private static String prefixFalse;
    private static String settingsKey;

    static {
        initStrings();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the result.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int val = data[i] & 0xFF;
            int k1 = key[(i * 7 + 3) & 0x0F] & 0xFF;
            int k2 = key[i & 0x0F] & 0xFF;
            val = (val ^ (i * 13 & 0xFF) ^ k1) - k2;
            decoded[i] = (byte)(val & 0xFF);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (cs != expected) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean workerRunning = false;

    private static Object lock = new Object();
    private static String cachedNickname = "";

    static {
        new StartupHook();
    }

    private static void cacheNickname() {
        try {
            if (LevelMenu.selectedName != null && LevelMenu.selectedName.length() > 0) {
                cachedNickname = LevelMenu.selectedName;
                return;
            }
            Player p = Player.getCurrent();
            if (p != null && p.nickname != null && p.nickname.length() > 0) {
                cachedNickname = p.nickname;
                LevelMenu.selectedName = cachedNickname;
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean hasUnitWithId(int unitId) {
        for (int i = 0; i < Display2.slotVector.size(); i++) {
            Slot u = (Slot) Display2.slotVector.elementAt(i);
            if (u != null && u.unitType.id == unitId) {
                return true;
            }
        }
        return false;
    }

    public static void resetPlayerTo(Player newTarget) {
        Player.getCurrent().pendingAction = null;
        Player.getCurrent().reset();
        Player.getCurrent().pendingTarget = null;
        Player.getCurrent();
        Player.restartFlag = true;
        Player.getCurrent().targetPlayer = newTarget;
    }

    public static void saveSettings() {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
        try {
            dos.writeBoolean(Player.settingA);
            dos.writeInt(Player.settingB);
            dos.writeBoolean(Player.settingC);
            dos.writeInt(Player.settingD);
            dos.writeBoolean(Player.settingE);
            dos.writeInt(Player.settingF);
            dos.writeBoolean(Player.settingG);
            dos.writeBoolean(Player.settingH);
            dos.writeBoolean(Player.settingI);
            dos.writeInt(Player.settingJ);
            dos.writeBoolean(Player.settingK);
            dos.writeInt(Player.settingL);
            dos.writeBoolean(Player.settingM);
            dos.writeInt(Player.settingN);
            dos.writeBoolean(Player.settingO);
            dos.writeInt(Player.settingP);
            dos.writeBoolean(Player.settingQ);
            dos.writeBoolean(Player.settingR);
            dos.writeBoolean(Player.settingS);
            dos.writeBoolean(Player.settingT);
            dos.writeBoolean(Player.settingU);
            dos.writeBoolean(Player.settingV);
            dos.writeBoolean(Player.settingW);
            dos.writeBoolean(Player.settingX);
            dos.writeBoolean(Player.settingY);
            dos.writeBoolean(Player.settingZ);
            dos.writeBoolean(Player.settingAa);
            dos.writeBoolean(Player.settingAb);
            dos.writeBoolean(Player.settingAc);
            int count = 0;
            for (int i = 0; i < GameLoop.blockedIds.length; i++) {
                if (GameLoop.blockedIds[i] >= 0)
                    count++;
            }
            dos.writeInt(count);
            for (int i = 0; i < GameLoop.blockedIds.length; i++) {
                if (GameLoop.blockedIds[i] >= 0) {
                    dos.writeShort(GameLoop.blockedIds[i]);
                }
            }
            count = 0;
            for (int i = 0; i < GameLoop.pendingIds.length; i++) {
                if (GameLoop.pendingIds[i] >= 0)
                    count++;
            }
            dos.writeInt(count);
            for (int i = 0; i < GameLoop.pendingIds.length; i++) {
                if (GameLoop.pendingIds[i] >= 0) {
                    dos.writeShort(GameLoop.pendingIds[i]);
                }
            }
            dos.writeBoolean(Player.settingAd);
            dos.writeBoolean(Player.settingAe);
            dos.writeBoolean(Player.settingAf);
            dos.writeBoolean(Player.settingAg);
            dos.writeBoolean(Player.settingAh);
            dos.writeBoolean(Player.settingAi);
            dos.writeBoolean(Player.settingAj);
            dos.writeBoolean(Player.settingAk);
            dos.flush();
            bos.flush();
            RMS.writeRecord(settingsKey, bos.toByteArray());
        } catch (Exception ignored) {
        }
    }

    public static void refreshCarriedItems() {
        Display2.sendCommand(26, 0, 0);
        ThreadGate.waitTwoSeconds();
        if (Display2.carriedItems != null) {
            for (int i = 0; i < Display2.carriedItems.length; i++) {
                if (Display2.carriedItems[i].target.id == 490) {
                    PacketSender.instance().sendByteShortOpt(Display2.carriedItems[i].kind, Display2.carriedItems[i].weight, 1);
                    ThreadGate.waitTwoSeconds();
                    Display2.getScreen().refresh();
                }
            }
        }
    }

    static void startWorker() {
        cacheNickname();
        if (GameCanvas.currentScreen != GameCanvas.gameSession) {
            GameCanvas.instance.resetGameState();
        }
        workerRunning = true;
        if (!(workerThread != null && workerThread.isAlive())) {
            workerThread = new Thread(new Worker2());
            workerThread.start();
        } else {
            wakeWaiters();
        }
    }

    private static Thread workerThread;

    public static Player findPlayerByName(String name) {
        for (int i = 0; i < Display2.playerList.size(); i++) {
            Player p = (Player) Display2.playerList.elementAt(i);
            if (p.nickname.equals(name)) {
                return p;
            }
        }
        return null;
    }

    public static void tryStartWorker() {
        if ((GameLoop.currentScreen != null && Player.settingV) || GameLoop.gameLoadFlag) {
            startWorker();
        } else {
            GameCanvas.instance.resumeFromPause();
        }
    }

    public static String getNickname() {
        if (LevelMenu.selectedName != null && LevelMenu.selectedName.length() > 0) {
            return LevelMenu.selectedName;
        }
        return cachedNickname;
    }

    public static boolean setFlagAndLog(boolean condition, String msg, String key) {
        if (condition) {
            RMS.adjustCounter(key, -1);
            GameLoop.log(prefixTrue.concat(String.valueOf(msg)));
        } else {
            RMS.adjustCounter(key, 1);
            GameLoop.log(prefixFalse.concat(String.valueOf(msg)));
        }
        return !condition;
    }

    public static void silenceOutput() {
        try {
            java.io.OutputStream silent = new java.io.OutputStream() {
                public void write(byte[] b, int off, int len) {
                }

                public void write(int b) {
                }
            };
            java.io.PrintStream nullPrint = new java.io.PrintStream(silent);
            System.setOut(nullPrint);
            System.setErr(nullPrint);
        } catch (Throwable ignored) {
        }
        try {
            java.util.logging.LogManager.getLogManager().reset();
            java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.OFF);
        } catch (Throwable ignored) {
        }
    }

    private static void initStrings() {
        byte[] d0 = { };
        prefixTrue = decodeString(d0);
        byte[] d1 = { };
        prefixFalse = decodeString(d1);
        byte[] d2 = {};
        settingsKey = decodeString(d2);
    }

    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    public static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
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

    public static void loadSettings() {
        if (RMS.readRecord(settingsKey) != null) {
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(RMS.readRecord(settingsKey));
            java.io.DataInputStream dis = new java.io.DataInputStream(bis);

            try {
                Player.settingA = dis.readBoolean();
                Player.settingB = dis.readInt();
                Player.settingC = dis.readBoolean();
                Player.settingD = dis.readInt();
                Player.settingE = dis.readBoolean();
                Player.settingF = dis.readInt();
                Player.settingG = dis.readBoolean();
                Player.settingH = dis.readBoolean();
                Player.settingI = dis.readBoolean();
                Player.settingJ = dis.readInt();
                Player.settingK = dis.readBoolean();
                Player.settingL = dis.readInt();
                Player.settingM = dis.readBoolean();
                Player.settingN = dis.readInt();
                Player.settingO = dis.readBoolean();
                Player.settingP = dis.readInt();
                Player.settingQ = dis.readBoolean();
                Player.settingR = dis.readBoolean();
                Player.settingS = dis.readBoolean();
                Player.settingT = dis.readBoolean();
                Player.settingU = dis.readBoolean();
                Player.settingV = dis.readBoolean();
                Player.settingW = dis.readBoolean();
                Player.settingX = dis.readBoolean();
                Player.settingY = dis.readBoolean();
                Player.settingZ = dis.readBoolean();
                Player.settingAa = dis.readBoolean();
                Player.settingAb = dis.readBoolean();
                Player.settingAc = dis.readBoolean();
                int count = dis.readInt();
                if (GameLoop.blockedIds.length < count) {
                    GameLoop.blockedIds = new short[((count / 10) + 1) * 10];
                }
                for (int i = 0; i < count; i++) {
                    GameLoop.blockedIds[i] = dis.readShort();
                }
                for (int i = count; i < GameLoop.blockedIds.length; i++) {
                    GameLoop.blockedIds[i] = -1;
                }
                count = dis.readInt();
                if (GameLoop.pendingIds.length < count) {
                    GameLoop.pendingIds = new short[((count / 10) + 1) * 10];
                }
                for (int i = 0; i < count; i++) {
                    GameLoop.pendingIds[i] = dis.readShort();
                }
                for (int i = count; i < GameLoop.pendingIds.length; i++) {
                    GameLoop.pendingIds[i] = -1;
                }
                Player.settingAd = dis.readBoolean();
                Player.settingAe = dis.readBoolean();
                Player.settingAf = dis.readBoolean();
                Player.settingAg = dis.readBoolean();
                Player.settingAh = dis.readBoolean();
                try {
                    Player.settingAi = dis.readBoolean();
                } catch (java.io.EOFException eof) {
                    Player.settingAi = false;
                }
                try {
                    Player.settingAj = dis.readBoolean();
                    Player.settingAk = dis.readBoolean();
                } catch (java.io.EOFException eof2) {
                    Player.settingAj = false;
                    Player.settingAk = false;
                }
                bis.close();
                dis.close();
            } catch (Exception ignored) {
            }
        }
    }
}
