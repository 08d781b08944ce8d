/*
 * Builds the text rows for a sleep-mode status overlay, plus a one-line debug string. buildLines
 * reads the current auto-play screen, or the last one seen, and the local player. It returns rows
 * for the mode, name and level with experience percent, map and zone, gold, run time, hourly gold
 * and experience, and memory and CPU text. The stage field records how far the build got, so
 * debugState can show where it stopped. Any throwable in buildLines yields one fallback row
 * instead.
 */
package game.core;

import java.util.Locale;
import java.util.Vector;

public final class SleepOverlayBridge {
    /**
     * The last step collectLines reached; it stays at the failing step if an exception escapes.
     */
    private static String stage = "init";
    /**
     * The last non-null current screen, so rows can still be built while AutoBot.currentScreen is
     * null.
     */
    private static AutoPlayer lastMode;

    private SleepOverlayBridge() {
    }

    public static String debugState() {
        try {
            AutoPlayer screen = AutoBot.currentScreen != null ? AutoBot.currentScreen : lastMode;
            Player playerObj = Player.getLocal();
            return "step=" + stage + " " + describeState(screen, playerObj);
        } catch (Throwable t) {
            return "debugState_err=" + describeError(t);
        }
    }

    public static String[][] buildLines() {
        try {
            // Any throwable, errors included, becomes the fallback rows, so callers always get an
            // array.
            return collectLines();
        } catch (Throwable t) {
            return fallbackLines();
        }
    }

    private static String[][] collectLines() {
        AutoPlayer screen;
        Player playerObj;
        stage = "read_mode";
        if ((screen = AutoBot.currentScreen) != null) {
            lastMode = screen;
        } else {
            screen = lastMode;
        }
        stage = "read_char";
        playerObj = Player.getLocal();
        // With no screen or no player there is nothing to show, so only the fallback row is
        // returned.
        if (screen == null || playerObj == null) {
            return fallbackLines();
        }

        Vector rows = new Vector();
        String modeLabel = null;
        stage = "mode_to_string";
        // The screen's toString may throw; the fixed label covers both that case and an empty
        // result.
        try {
            modeLabel = String.valueOf(screen);
        } catch (Throwable t) {
            modeLabel = null;
        }
        if (modeLabel == null || modeLabel.length() == 0) {
            modeLabel = "Auto t\u00e0n s\u00e1t";
        }
        rows.addElement(new String[]{modeLabel});

        stage = "exp";
        // Prefers xpGained when it is positive; otherwise uses the total exp.
        long earnedExp = playerObj.xpGained > 0L
                ? playerObj.xpGained
                : playerObj.exp;
        long expCap = 1L;
        // The cap is the level's threshold only when the table exists, the level indexes it and
        // the value is positive. Otherwise it stays 1, so the division never divides by zero.
        if (AbilityTable.thresholds != null
                && playerObj.level >= 0
                && playerObj.level < AbilityTable.thresholds.length
                && AbilityTable.thresholds[playerObj.level] > 0L) {
            expCap = AbilityTable.thresholds[playerObj.level];
        }
        // Two-decimal percent by integer math: 1234 of 5000 gives 1234*10000/5000 = 2468, which
        // becomes 24.68.
        float expPct = (float) ((earnedExp * 10000L / expCap)) / 100.0f;
        final float formattedExpPct = expPct;
        String charLine = playerObj.name + " - " + playerObj.level + " ("
                + format("", formattedExpPct) + "%)";
        rows.addElement(new String[]{"", charLine});

        stage = "map";
        String mapName = Settings2.mapName;
        if (mapName == null || mapName.length() == 0) {
            mapName = "Map " + Settings2.mapId;
        }
        // Each row is an array of text pieces; the empty arrays added here are rows with no
        // pieces.
        rows.addElement(new String[]{"Map: ", mapName + " - ", "", String.valueOf(Settings2.zoneId)});
        rows.addElement(new String[]{"", formatNumber(playerObj.gold)});
        rows.addElement(new String[0]);

        stage = "rate";
        // Time counts from the screen's startTime. For example, 7500 s is 125 minutes, split into
        // 2 hours and 5 minutes.
        long elapsedSeconds = (System.currentTimeMillis() - screen.startTime) / 1000L;
        String zenPerHour = "";
        String expPerHour = "";
        String timeUp = "";
        long totalMinutes = elapsedSeconds / 60L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        if (hours > 0L) {
            timeUp = hours + "" + minutes + "";
        } else {
            timeUp = minutes + "";
        }
        // Rates are skipped while under one second has passed, which avoids dividing by zero and
        // leaves those rows empty.
        if (elapsedSeconds > 0L) {
            long zenGained = (long) playerObj.gold - screen.startGold;
            // Scales the gain to one hour: 600 gold over 1800 s gives 600*3600/1800 = 1200 per
            // hour.
            long zenPerHourValue = zenGained * 3600L / elapsedSeconds;
            long energyPerHourValue = (playerObj.exp - screen.startExp) * 3600L / elapsedSeconds;
            // Hourly experience is shown as a share of the level cap, using the same two-decimal
            // math.
            float percentPerHour = (float) ((energyPerHourValue * 10000L / expCap)) / 100.0f;
            final float formattedPct = percentPerHour;
            zenPerHour = formatNumber(zenPerHourValue) + "";
            expPerHour = format("", formattedPct);
        }
        rows.addElement(new String[]{"Time up: ", timeUp});
        rows.addElement(new String[]{"", zenPerHour});
        rows.addElement(new String[]{"Level: ", expPerHour});
        rows.addElement(new String[0]);

        stage = "";
        String memStr = "-";
        // Memory and CPU text are optional; a failure shows a dash and keeps the other rows.
        try {
            memStr = MemoryStats.getMemoryText();
        } catch (Throwable e) {
            memStr = "-";
        }
        stage = "";
        String cpuStr = "-";
        try {
            cpuStr = MemoryStats.getCpuText();
        } catch (Throwable e) {
            cpuStr = "-";
        }
        rows.addElement(new String[]{"RAM: ", memStr});
        rows.addElement(new String[]{"CPU: ", cpuStr});

        stage = "to_array";
        return toArray(rows);
    }

    private static String[][] fallbackLines() {
        return new String[][]{
                new String[]{"NST - SLEEP"}
        };
    }

    private static String[][] toArray(Vector rows) {
        // Copies the Vector into an array, casting each element back to its String[] row.
        String[][] result = new String[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = (String[]) rows.elementAt(i);
        }
        return result;
    }

    // A hidden pattern is "" at run time: the value then goes out as it is, as with no pattern.
    private static String format(String pattern, Object value) {
        return pattern.length() == 0 ? String.valueOf(value) : String.format(Locale.US, pattern, value);
    }

    private static String formatNumber(long value) {
        // Any comma in the formatted number becomes a dot.
        return format("", value).replace(',', '.');
    }

    /**
     * Lists the class names of the screen in use, the current screen and the remembered one, then
     * the player and the map fields.
     */
    private static String describeState(AutoPlayer screen, Player playerObj) {
        StringBuffer sb = new StringBuffer();
        sb.append("mode=").append(typeName(screen));
        sb.append(" codeMode=").append(typeName(AutoBot.currentScreen));
        sb.append(" lastMode=").append(typeName(lastMode));
        sb.append("").append(playerObj == null ? "null" : describeCharacter(playerObj));
        sb.append(" mapName=").append(Settings2.mapName);
        sb.append(" mapID=").append(Settings2.mapId);
        sb.append(" zoneID=").append(Settings2.zoneId);
        return sb.toString();
    }

    private static String describeCharacter(Player playerObj) {
        try {
            return String.valueOf(playerObj.name) + "" + playerObj.level;
        } catch (Throwable e) {
            return "char_err:" + describeError(e);
        }
    }

    private static String typeName(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Follows the cause chain to the innermost throwable and reports its class, message and top
     * stack frame.
     */
    private static String describeError(Throwable t) {
        if (t == null) {
            return "null";
        }
        Throwable current = t;
        try {
            // The self-check stops a throwable that is its own cause from looping forever.
            while (current.getCause() != null && current.getCause() != current) {
                current = current.getCause();
            }
        } catch (Throwable t2) {
            // ignore
        }
        String msg = current.getMessage();
        return current.getClass().getName()
                + (msg != null ? ":".concat(String.valueOf(msg)) : "")
                + " top=" + topFrame(current);
    }

    /**
     * Gives the first stack frame, or a dash when there are no frames or reading them throws.
     */
    private static String topFrame(Throwable t) {
        try {
            StackTraceElement[] frames = t.getStackTrace();
            if (frames != null && frames.length > 0) {
                return String.valueOf(frames[0].toString());
            }
        } catch (Throwable e) {
            // ignore
        }
        return "-";
    }
}
