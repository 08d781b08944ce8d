/*
 * Builds the rows of text cells for an overlay showing the bot's mode, the character's level and
 * exp share, map and zone, HP, run time, per-hour rates, and memory and CPU text. The static step
 * records how far buildInfoLines got, so debugState can report where a failure happened. lastMode
 * keeps the last non-null AutoBot.currentScreen, so the overlay still has a mode after the screen
 * is cleared. Any failure while building falls back to a single fixed row.
 */
package game3;

import java.util.Locale;
import java.util.Vector;

public final class SleepOverlayBridge {
    private static BotController lastMode;
    private static String step = "init";

    private SleepOverlayBridge() {
    }

    public static String debugState() {
        try {
            Player player = Player.getInstance();
            BotController mode = AutoBot.currentScreen != null ? AutoBot.currentScreen : lastMode;
            return "step=" + step + " " + describeState(mode, player);
        } catch (Throwable e) {
            return "debugState_err=" + describeError(e);
        }
    }

    /**
     * Any Throwable during building, including a null field deep inside, yields the one-row
     * fallback instead of propagating.
     */
    public static String[][] buildLines() {
        try {
            return buildInfoLines();
        } catch (Throwable e) {
            return fallbackLines();
        }
    }

    private static String[][] buildInfoLines() {
        step = "read_mode";
        BotController mode = AutoBot.currentScreen;
        if (mode != null) {
            lastMode = mode;
        } else {
            mode = lastMode;
        }
        step = "read_char";
        Player player = Player.getInstance();
        // Without a mode (current or remembered) or a player, only the fallback row is shown.
        if (mode == null || player == null) {
            return fallbackLines();
        }

        Vector lines = new Vector();
        String modeText = null;
        step = "mode_to_string";
        try {
            modeText = mode.toString();
        } catch (Throwable e) {
        }
        if (modeText == null || modeText.length() == 0) {
            modeText = "Auto t" + "\u00e0n s" + "\u00e1t";
        }
        lines.addElement(new String[]{modeText});

        step = "exp";
        // A non-positive exp falls back to expBackup.
        long exp1 = player.exp > 0L ? player.exp : player.expBackup;
        long min = 1L;
        // The divisor stays 1 unless levelExp has a positive entry for the player's level, which
        // rules out a division by zero below.
        if (GameState.levelExp != null && player.level >= 0 && player.level < GameState.levelExp.length && GameState.levelExp[player.level] > 0L) {
            min = GameState.levelExp[player.level];
        }
        
        // Percentage with two decimals: exp 2500 against a requirement of 10000 gives
        // 2500*10000/10000 = 2500, and 2500/100 = 25.0.
        float pct = (float) (exp1 * 10000L / min) / 100.0F;
        String expText = player.name + " - " + player.level + " (" + String.format(Locale.US, "", Float.valueOf(pct)) + "%)";
        lines.addElement(new String[]{"", expText});

        step = "map";
        String mapText = GameConstants.mapName;
        if (mapText == null || mapText.length() == 0) {
            mapText = "Map " + GameConstants.mapId;
        }
        lines.addElement(new String[]{"Map: ", mapText + " - ", "", String.valueOf(GameConstants.zoneId)});
        lines.addElement(new String[]{"", formatNumber(player.hp)});
        // An empty row acts as a separator between groups.
        lines.addElement(new String[0]);

        step = "rate";
        // Elapsed time since the mode started. For example, 3900 s gives 65 total minutes, which
        // is 1 hour and 5 minutes.
        long secs = (System.currentTimeMillis() - mode.startTime) / 1000L;
        long totalMinutes = secs / 60L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        String timeText = "";
        if (hours > 0L) {
            String uph = "";
            timeText = hours + uph + minutes + "";
        } else {
            timeText = minutes + "";
        }
        String hpHourText = "";
        String expRateText = "";
        // Rates are computed only after at least one second, which avoids a division by zero.
        if (secs > 0L) {
            // HP change scaled to an hour. For example, a gain of 500 over 1800 s gives
            // 500*3600/1800 = 1000.
            long hpPerHour = (player.hp + 0L - mode.startHp) * 3600L / secs;
            long expPerHour = (player.totalExp - mode.startExp) * 3600L / secs;
            // Hourly exp expressed as a percentage of the current level's requirement, computed
            // the same way as pct.
            float personalExpRate = expPerHour * 10000L / min / 100.0F;
            hpHourText = formatNumber(hpPerHour) + "";
            expRateText = String.format(Locale.US, "", Float.valueOf(personalExpRate));
        }
        lines.addElement(new String[]{"Time up: ", timeText});
        lines.addElement(new String[]{"", hpHourText});
        lines.addElement(new String[]{"Level: ", expRateText});
        lines.addElement(new String[0]);

        step = "";
        String ramText = "-";
        try {
            ramText = MemoryMonitor.getMemoryText();
        } catch (Throwable e) {
        }
        step = "";
        String cpuText = "-";
        try {
            cpuText = MemoryMonitor.getCpuText();
        } catch (Throwable e) {
        }
        lines.addElement(new String[]{"RAM: ", ramText});
        lines.addElement(new String[]{"CPU: ", cpuText});

        step = "to_array";
        return toArray(lines);
    }

    private static String[][] fallbackLines() {
        return new String[][]{{"NST - SLEEP"}};
    }

    private static String[][] toArray(Vector lines) {
        String[][] result = new String[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String[]) lines.elementAt(i);
        }
        return result;
    }

    private static String formatNumber(long value) {
        return String.format(Locale.US, "", Long.valueOf(value)).replace(',', '.');
    }

    private static String describeState(BotController mode, Player player) {
        StringBuffer sb = new StringBuffer();
        sb.append("mode=").append(className(mode));
        sb.append(" codeMode=").append(className(AutoBot.currentScreen));
        sb.append(" lastMode=").append(className(lastMode));
        sb.append("").append(player == null ? "null" : describeCharacter(player));
        sb.append(" mapName=").append(GameConstants.mapName);
        sb.append(" mapID=").append(GameConstants.mapId);
        sb.append(" zoneID=").append(GameConstants.zoneId);
        return sb.toString();
    }

    private static String describeCharacter(Player player) {
        try {
            return player.name + "" + player.level;
        } catch (Throwable e) {
            return "char_err:" + describeError(e);
        }
    }

    private static String className(Object object) {
        if (object == null) {
            return "null";
        }
        return object.getClass().getName();
    }

    /**
     * Follows the cause chain to its root, stopping when a throwable names itself as its cause. It
     * reports the root's class, its message if any, and its top stack frame.
     */
    private static String describeError(Throwable e) {
        if (e == null) {
            return "null";
        }
        Throwable root = e;
        try {
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
        } catch (Throwable ignored) {
        }
        String message = root.getMessage();
        return root.getClass().getName() + (message != null ? ":" + message : "") + " top=" + topFrame(root);
    }

    /**
     * Returns "-" when the stack trace is empty or cannot be read.
     */
    private static String topFrame(Throwable e) {
        try {
            StackTraceElement[] frames = e.getStackTrace();
            if (frames != null && frames.length > 0) {
                return frames[0].toString();
            }
        } catch (Throwable ignored) {
        }
        return "-";
    }

}
