package game.core;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoBot implements Runnable {
    
    private static final int RANK_AWAKENED = 5;
    private static final long STAR_DELAY_MS = 5000;

    private static String timeZoneId;
    public static int scheduleStartHour;
    public static int scheduleStartMinute;
    public static int scheduleEndHour;
    public static int scheduleEndMinute;

    public static boolean scheduleEnabled;
    private static boolean autoBattle;
    public static volatile boolean paused;
    public static int gameMode;
    public static int fontSize;
    public static boolean chatEnabled;
    private static boolean running2;

    public static boolean enabled2;

    private long lastTick;
    private static Controller controller;
    private static LoginScreen mainMenu;
    public static BattleState battleState;

    public static String statusText;
    private static ObjectList pendingIds;
    private static ObjectList activeQueue;
    public static short[] blockedIds2;
    public static Screen currentScreen;
    private static String encryptedText034;
    private static String encryptedText092;
    private static String gameScreenName;

    private static boolean isKickable(Unit u) {
        if (u == null) return false;
        if (u.isNew) return false;
        if (u.isDone) return false;
        // Treats progress as a millisecond timestamp; the unit must have waited at least five
        // seconds since then.
        long elapsed = System.currentTimeMillis() - u.progress;
        if (elapsed < STAR_DELAY_MS) return false;
        int category = u.type.category;
        if (category < 0 || category > 9) return false;
        // Only type ids below 780 and categories 0 to 9 qualify, and only at the awakened rank.
        if (u.type.id >= 780) return false;
        if (u.rank != RANK_AWAKENED) return false;
        return isItemReady(u);
    }
    
    /**
     * Null slots are skipped and the first matching type id wins; -1 when none match.
     */
    public static int indexOfPlayer(int id) {
        Unit[] units = Player.current().units;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type.id == id) {
                return i;
            }
        }
        return -1;
    }
    
    public static boolean matchesTarget(String name) {
        if (statusText == null || isPlayerNamed(name)) {
            return false;
        }
        String currentHost = Player.current().name;
        if (currentHost.equals(statusText)) {
            return containsName(name);
        }
        // Reading the first peer is only attempted when there are at least two peers.
        if (GameState2.peers.size() > 1) {
            String secondName = ((Peer) GameState2.peers.firstElement()).name;
            return currentHost.equals(secondName) && name.equals(statusText);
        }
        return false;
    }
    
    public static boolean isActive() {
        return paused || autoBattle;
    }
    
    public static void sendMove(int x, int y) {
        // State is reset before the move goes out, and the battle screen is pushed only after
        // sending.
        BattleController.resetState();
        battleState.sendMove(x, y, Settings2.moveFlag);
        pushScreen(battleState);
    }
    
    public static void popScreen() {
        WaitManager.releaseWaits();
        currentScreen = currentScreen.parent;
    }
    
    public static void closeScreen() {
        // A login screen on top clears the screen entirely; any other screen returns to the main
        // menu.
        if (currentScreen instanceof LoginScreen) {
            currentScreen = null;
            log(encryptedText092);
        } else {
            mainMenu.show();
            pushScreen(mainMenu);
            log(gameScreenName);
        }
    }
    
    public static boolean hasPlayerNamed(String name) {
        for (int i = 0; i < GameState2.peers.size(); i++) {
            Peer p = (Peer) GameState2.peers.elementAt(i);
            if (p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
    
    public static Unit getPlayerById(int id) {
        Unit[] units = Player.current().units;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type.id == id) {
                return units[i];
            }
        }
        return null;
    }
    
    public static void removeFromQueue2(Unit unit) {
        if (unit != null) {
            activeQueue.removeElement(unit);
        }
    }
    
    private static boolean isInWindow(Unit unit) {
        int category = unit.type.category;
        if (category < 0 || category > 9) return false;
        if (unit.type.id > 780) return false;
        // Grade must stay below both fontSize and the unit's slot limit, and that limit must reach
        // fontSize.
        if (unit.grade >= fontSize) return false;
        if (unit.slotLimit() < fontSize) return false;
        if (unit.grade >= unit.slotLimit()) return false;
        return true;
    }

    private static void applySchedule() {
        if (!scheduleEnabled) return;
        Calendar cal = Calendar.getInstance();
        // An unrecognised zone id falls back to GMT rather than failing.
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        boolean inWindow;
        // When start and end share an hour, only minutes from start up to but not including end
        // count, so 10:30 to 10:15 never matches.
        if (scheduleStartHour == scheduleEndHour) {
            inWindow = hour == scheduleStartHour && minute >= scheduleStartMinute && minute < scheduleEndMinute;
        } else if (scheduleStartHour > scheduleEndHour) {
            // window wraps past midnight
            inWindow = (hour == scheduleStartHour && minute >= scheduleStartMinute)
                    || hour > scheduleStartHour
                    || hour < scheduleEndHour
                    || (hour == scheduleEndHour && minute < scheduleEndMinute);
        } else {
            // The end minute is exclusive: 9:15 to 11:30 covers 9:15 through 11:29.
            inWindow = (hour == scheduleStartHour && minute >= scheduleStartMinute)
                    || (hour > scheduleStartHour && hour < scheduleEndHour)
                    || (hour == scheduleEndHour && minute < scheduleEndMinute);
        }
        // Being inside the window disconnects and starts the delay, so the window marks time spent
        // offline.
        if (inWindow) {
            Connection.getInstance().disconnect();
            Delay.start();
        }
    }
    
    public static void loadSettings() {
        try {
            byte[] data = RMS.read(encryptedText034);
            // Records shorter than two bytes keep the current values.
            if (data != null && data.length >= 2) {
                enabled2 = data[0] != 0;
                gameMode = data[1] & 0xFF;
                // Only modes 0 and 1 are accepted; a stored 2 becomes 0.
                if (gameMode != 0 && gameMode != 1) {
                    gameMode = 0;
                }
            }
        } catch (Exception e) {
            // unreadable settings keep the defaults
        }
    }
}
