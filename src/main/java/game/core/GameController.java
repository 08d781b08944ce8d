/*
 * Holds static helpers shared by the bot: starting and waking the worker thread, persisting
 * settings, resolving the host name, and small utilities. saveSettings and loadSettings write and
 * read the same fixed sequence of Player flags, ints and the two AutoBot blocked-id lists as one
 * byte record under settingsKey, so any field added to one must be added to the other at the same
 * position. startBot starts no second PingTask thread while the previous one is alive; later calls
 * use wakeWorkers, which notifies threads parked in awaitSignal on the shared lock.
 */
package game.core;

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

public class GameController {

    private static String onStatusPrefix;
    /**
     * Last known host name, filled by loadHostName and returned by getHost when no name is
     * selected in MainMenu.
     */
    private static String cachedHost ;

    public static boolean running = false;
    /**
     * Monitor shared by wakeWorkers and awaitSignal; it is created in the static block before any
     * thread can use it.
     */
    private static Object lock;
    private static Thread workerThread;
    private static String settingsKey;
    private static String offStatusPrefix;
    static {
        initStrings();
        lock = new Object();
        cachedHost = "";
        new SyncVector();
    }

    /**
     * Prefers the name selected in MainMenu; otherwise it copies the local player's non-empty name
     * into both cachedHost and MainMenu.selectedName. Any exception is swallowed.
     */
    private static void loadHostName() {
        try {
            if (MainMenu.selectedName != null && MainMenu.selectedName.length() > 0) {
                cachedHost = MainMenu.selectedName;
                return;
            }
            Player p;
            if ((p = Player.getLocal()) != null && p.name != null && p.name.length() > 0) {
                MainMenu.selectedName = cachedHost = p.name;
            }
        } catch (Exception e) {
        }

    }
    /**
     * Linear scan of AbilityTable.motions; null entries are skipped and the first typeId match
     * returns true.
     */
    public static boolean hasEntityOfType(int type) {
        int i;
        Motion motion;
        for (i = 0; i < AbilityTable.motions.size(); i++)
            if ((motion = (Motion)AbilityTable.motions.elementAt(i)) != null && motion.unitType.typeId == type)
                return true;
        return false;
    }

    /**
     * Clears the local player's pick target, selection and target player, sets Player.resumeFlag,
     * then makes the given player the follow target.
     */
    public static void resetPlayer(Player player) {
        Player.getLocal().pickTarget = null;
        Player.getLocal().clearSelection();
        Player.getLocal().targetPlayer = null;
        Player.getLocal();
        Player.resumeFlag = true;
        Player.getLocal().followTarget = player;
    }

    /**
     * Field order here is the record format read back by loadSettings. If any write throws, the
     * exception is swallowed and nothing is stored.
     */
    public static void saveSettings() {
        ByteArrayOutputStream bytestream;
        DataOutputStream datastream;
        bytestream = new ByteArrayOutputStream();
        datastream = new DataOutputStream(bytestream);
        try {
            datastream.writeBoolean(Player.autoEnabled);
            datastream.writeInt(Player.settingInt1);
            datastream.writeBoolean(Player.settingFlag2);
            datastream.writeInt(Player.settingInt2);
            datastream.writeBoolean(Player.settingFlag3);
            datastream.writeInt(Player.settingInt3);
            datastream.writeBoolean(Player.settingFlag4);
            datastream.writeBoolean(Player.settingFlag5);
            datastream.writeBoolean(Player.settingFlag6);
            datastream.writeInt(Player.settingInt4);
            datastream.writeBoolean(Player.settingFlag7);
            datastream.writeInt(Player.settingInt5);
            datastream.writeBoolean(Player.pauseOnStart);
            datastream.writeInt(Player.settingInt6);
            datastream.writeBoolean(Player.settingFlag9);
            datastream.writeInt(Player.settingInt7);
            datastream.writeBoolean(Player.settingFlag10);
            datastream.writeBoolean(Player.settingFlag11);
            datastream.writeBoolean(Player.settingFlag12);
            datastream.writeBoolean(Player.settingFlag13);
            datastream.writeBoolean(Player.settingFlag14);
            datastream.writeBoolean(Player.settingFlag15);
            datastream.writeBoolean(Player.settingFlag16);
            datastream.writeBoolean(Player.settingFlag17);
            datastream.writeBoolean(Player.settingFlag18);
            datastream.writeBoolean(Player.settingFlag19);
            datastream.writeBoolean(Player.settingFlag20);
            datastream.writeBoolean(Player.settingFlag21);
            datastream.writeBoolean(Player.settingFlag22);
            int count;
            count = 0;
            // Only non-negative ids are saved, preceded by their count: {5, -1, 9} writes the int
            // 2, then the shorts 5 and 9.
            for(int I = 0; I < AutoBot.blockedIds2.length; I++) {
                if (AutoBot.blockedIds2[I] >= 0)
                    count++;
            }
            datastream.writeInt(count);
            for(int I = 0; I < AutoBot.blockedIds2.length; I++) {
                if (AutoBot.blockedIds2[I] >= 0)
                    datastream.writeShort(AutoBot.blockedIds2[I]);
            }
            count = 0;
            for(int I = 0; I < AutoBot.blockedIds.length; I++){
                if (AutoBot.blockedIds[I] >= 0)
                    count++;
            }
            datastream.writeInt(count);
            for(int I = 0; I < AutoBot.blockedIds.length; I++){
                if (AutoBot.blockedIds[I] >= 0)
                    datastream.writeShort(AutoBot.blockedIds[I]);
            }
            datastream.writeBoolean(Player.settingFlag23);
            datastream.writeBoolean(Player.settingFlag24);
            datastream.writeBoolean(Player.settingFlag25);
            datastream.writeBoolean(Player.settingFlag26);
            datastream.writeBoolean(Player.settingFlag27);
            datastream.writeBoolean(Player.settingFlag28);
            datastream.writeBoolean(Player.settingFlag29);
            datastream.writeBoolean(Player.resumeOnStart);
            datastream.flush();
            bytestream.flush();
            RMS.writeBytes(settingsKey,bytestream.toByteArray());
        }
        catch (Exception exception) {
        }
    }

    /**
     * Opens view 26 and waits up to 2 s. Then, for each special-list entry of type 490, it sends
     * the entry's kind and upgrade level with 1, waiting and refreshing AbilityTable after each
     * send.
     */
    public static void useSpecialItems() {
        AbilityTable.setView(26, 0, 0);
        WaitGate.waitDefault();
        if (AbilityTable.specialList != null)
            for (int i = 0; i < AbilityTable.specialList.length; i++)
                if (AbilityTable.specialList[i].type.typeId == 490) {
                    ServerPacketSender.getInstance().sendByteShort(AbilityTable.specialList[i].kind, AbilityTable.specialList[i].upgradeLevel, 1);
                    WaitGate.waitDefault();
                    AbilityTable.getInstance().refresh();
                }
    }

    static void startBot() {
        loadHostName();
        // The game is reset first when the current screen is not the game state.
        if (GameScreen.currentScreen != GameScreen.gameState)
            GameScreen.instance.resetGame();
        running = true;
        // A live worker is woken instead of starting a second thread.
        if (workerThread != null && workerThread.isAlive()) {
            wakeWorkers();
            return;
        }
        (workerThread = new Thread(new PingTask())).start();
    }

    /**
     * Returns the first player with an exactly equal name, or null.
     */
    public static Player findPlayerByName(String name) {
        Player player;
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            if ((player = (Player)AbilityTable.players.elementAt(i)).name.equals(name))
                return player;
        }
        return null;
    }

    public static void resumeOrStart() {
        // Starts the bot when a screen is pending and settingFlag15 is on, or when an auto-sell is
        // pending; otherwise a game reset is requested.
        if ((AutoBot.currentScreen != null && Player.settingFlag15) || AutoBot.autoSellPending) {
            startBot();
        } else {
            GameScreen.instance.resetGameRequest();
        }
    }

    public static String getHost() {
        if (MainMenu.selectedName != null && MainMenu.selectedName.length() > 0)
            return MainMenu.selectedName;
        return cachedHost;
    }

    /**
     * Stores -1 under key when on and 1 when off, logs the matching prefix with label, and returns
     * the opposite of on, so passing the current state yields the toggled state.
     */
    public static boolean recordStatus(boolean on, String label, String key) {
        if (on) {
            RMS.writeInt(key, -1);
            AutoBot.log(onStatusPrefix + label);
        } else {
            RMS.writeInt(key, 1);
            AutoBot.log(offStatusPrefix + label);
        }
        return !on;
    }

    /**
     * Suppresses standard output, standard error and java.util.logging.
     */
    public static void silenceOutput() {
        // Both standard streams are pointed at one PrintStream over a sink that discards every
        // byte.
        try {
            OutputStream sink = new OutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {}
                @Override
                public void write(int b) {}
            };
            PrintStream ps = new PrintStream(sink);
            System.setOut(ps);
            System.setErr(ps);
        } catch (Throwable ignored) {}
        // Disable java.util.logging and clear root handlers
        try {
            // reset removes the handlers of every logger, and level OFF on the root logger blocks
            // further records; each try block fails on its own without stopping the other.
            LogManager.getLogManager().reset();
            Logger.getLogger("").setLevel(Level.OFF);
        } catch (Throwable ignored) {}
    }

    private static void initStrings() {
        onStatusPrefix = decodeString(new byte[] {});
        offStatusPrefix = decodeString(new byte[] {});
        settingsKey = decodeString(new byte[] {});
    }

    /**
     * Same scheme as AttackTask.decodeString19, with a key array held locally; a key of length
     * zero returns an empty string before any byte is read.
     */
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] k = new byte[] {};
        if (k.length == 0) return "";
        for (int i = 0; i < len; i++) {
            // For i = 3 the XOR mask is 39 and the key index is (21+3) & 15 = 8.
            int idx = (i * 13) & 0xFF;
            int kv = k[(i * 7 + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((((data[i] & 0xFF) ^ idx ^ kv) - (k[i & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int checksum = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (hash != checksum) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Interruption ends the sleep early with no sign to the caller.
     */
    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Null and non-numeric text both give -1, which cannot be told apart from a parsed "-1": "42"
     * gives 42, "4x" gives -1.
     */
    public static int parseIntOrDefault(String s) {
        int value;
        try {
            value = Integer.parseInt(s);
        }
        catch (Exception exception) {
            return -1;
        }
        return value;
    }

    /**
     * Wakes every thread waiting in awaitSignal; a notify sent when no thread waits is not
     * remembered.
     */
    public static void wakeWorkers() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocks until wakeWorkers, the timeout or an interruption; a timeout of 0 waits with no
     * limit, as Object.wait defines.
     */
    static void awaitSignal(long timeoutMs) {
        synchronized (lock) {
            try {
                lock.wait(timeoutMs);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Reads fields in the exact order saveSettings writes them; with no stored record nothing
     * changes. Any other failure mid-record stops reading, leaving the fields read so far updated.
     */
    public static void loadSettings() {
        ByteArrayInputStream bytestream;
        DataInputStream datastream;
        int count = 0;
        if (RMS.readBytes(settingsKey) != null) {
            bytestream = new ByteArrayInputStream(RMS.readBytes(settingsKey));
            datastream = new DataInputStream(bytestream);
            try {
                Player.autoEnabled = datastream.readBoolean();
                Player.settingInt1 = datastream.readInt();
                Player.settingFlag2 = datastream.readBoolean();
                Player.settingInt2 = datastream.readInt();
                Player.settingFlag3 = datastream.readBoolean();
                Player.settingInt3 = datastream.readInt();
                Player.settingFlag4 = datastream.readBoolean();
                Player.settingFlag5 = datastream.readBoolean();
                Player.settingFlag6 = datastream.readBoolean();
                Player.settingInt4 = datastream.readInt();
                Player.settingFlag7 = datastream.readBoolean();
                Player.settingInt5 = datastream.readInt();
                Player.pauseOnStart = datastream.readBoolean();
                Player.settingInt6 = datastream.readInt();
                Player.settingFlag9 = datastream.readBoolean();
                Player.settingInt7 = datastream.readInt();
                Player.settingFlag10 = datastream.readBoolean();
                Player.settingFlag11 = datastream.readBoolean();
                Player.settingFlag12 = datastream.readBoolean();
                Player.settingFlag13 = datastream.readBoolean();
                Player.settingFlag14 = datastream.readBoolean();
                Player.settingFlag15 = datastream.readBoolean();
                Player.settingFlag16 = datastream.readBoolean();
                Player.settingFlag17 = datastream.readBoolean();
                Player.settingFlag18 = datastream.readBoolean();
                Player.settingFlag19 = datastream.readBoolean();
                Player.settingFlag20 = datastream.readBoolean();
                Player.settingFlag21 = datastream.readBoolean();
                Player.settingFlag22 = datastream.readBoolean();
                count = datastream.readInt();
                // Arrays are grown to the next multiple of ten above count: 23 gives 30, and 20
                // gives 30 as well.
                if (AutoBot.blockedIds2.length < count)
                    AutoBot.blockedIds2 = new short[(count/10+1)*10];
                for(int i = 0; i < count; i++)
                    AutoBot.blockedIds2[i] = datastream.readShort();
                // Unused slots are set to -1 so saveSettings, which skips negatives, writes back
                // the same list.
                for(int i = count; i < AutoBot.blockedIds2.length; i++)
                    AutoBot.blockedIds2[i] = -1;

                count = datastream.readInt();
                if (AutoBot.blockedIds.length < count)
                    AutoBot.blockedIds = new short[(count/10+1)*10];
                for(int i = 0; i < count; i++)
                    AutoBot.blockedIds[i] = datastream.readShort();
                for(int i = count; i < AutoBot.blockedIds.length; i++)
                    AutoBot.blockedIds[i] = -1;
                Player.settingFlag23 = datastream.readBoolean();
                Player.settingFlag24 = datastream.readBoolean();
                Player.settingFlag25 = datastream.readBoolean();
                Player.settingFlag26 = datastream.readBoolean();
                Player.settingFlag27 = datastream.readBoolean();
                // The last three flags tolerate a record that ends early: a missing settingFlag28
                // reads as false.
                try {
                    Player.settingFlag28 = datastream.readBoolean();
                } catch (EOFException e) {
                    Player.settingFlag28 = false;
                }
                try {
                    Player.settingFlag29 = datastream.readBoolean();
                    Player.resumeOnStart = datastream.readBoolean();
                } catch (EOFException e) {
                    // If settingFlag29 was read but resumeOnStart is missing, both are set to
                    // false.
                    Player.settingFlag29 = false;
                    Player.resumeOnStart = false;
                }
                bytestream.close();
                datastream.close();
            }
            catch (Exception exception) {
            }
        }
    }
}
