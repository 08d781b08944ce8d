package app.game;

import java.util.Locale;
import java.util.Vector;

/**
 * Builds the rows of a status overlay for the running mode and player as a String[][], each row a
 * list of text pieces. buildLines catches any failure and falls back to a single-row overlay. The
 * static step field records how far the last build got, and debugState reports it with mode,
 * player and map details. The last non-null current screen is remembered, so the overlay still
 * works while ScreenRegistry.currentScreen is null.
 */
public final class SleepOverlayBridge {
    private static Screen lastMode;
    private static String step = "init";

    private SleepOverlayBridge() {
    }

    public static String debugState() {
        try {
            Player player = Player.current();
            Screen mode = ScreenRegistry.currentScreen != null ? ScreenRegistry.currentScreen : lastMode;
            return "step=" + step + " " + describeState(mode, player);
        } catch (Throwable error) {
            return "debugState_err=" + describeThrowable(error);
        }
    }

    public static String[][] buildLines() {
        try {
            return buildOverlayLines();
        } catch (Throwable error) {
            return fallbackLines();
        }
    }

    private static String[][] buildOverlayLines() {
        Vector lines;
        step = "read_mode";
        Screen mode;
        // Falls back to the remembered screen when none is current.
        if ((mode = ScreenRegistry.currentScreen) != null) {
            lastMode = mode;
        } else {
            mode = lastMode;
        }
        step = "read_char";
        Player player = Player.current();
        if (mode == null || player == null) {
            return fallbackLines();
        }
        lines = new Vector();
        String modeName = null;
        step = "mode_to_string";
        try {
            modeName = mode.toString();
        } catch (Throwable error) {
        }
        if (modeName == null || modeName.length() == 0) {
            // A mode whose toString fails or is empty gets this fixed name.
            modeName = "Auto tàn sát";
        }
        lines.addElement(new String[]{modeName});
        step = "exp";
        // Uses levelExp when positive, otherwise baseExp.
        long exp = player.levelExp > 0L ? player.levelExp : player.baseExp;
        long nextExp = 1L;
        // nextExp stays 1 unless the table has a positive entry for the player's level, so the
        // divisions below never divide by zero.
        if (GameState2.expTable != null && player.level >= 0 && player.level < GameState2.expTable.length && GameState2.expTable[player.level] > 0L) {
            nextExp = GameState2.expTable[player.level];
        }
        // exp * 10000 / nextExp gives hundredths of a percent, then / 100 gives the percent, e.g.
        // 2500 of 10000 gives 2500 and then 25.0.
        float expPercent = exp * 10000L / nextExp / 100.0F;
        String expText = player.name + " - " + player.level + " (" + String.format(Locale.US, "", Float.valueOf(expPercent)) + "%)";
        lines.addElement(new String[]{"", expText});
        step = "map";
        String map;
        if ((map = GameState4.mapName) == null || map.length() == 0) {
            map = "Map " + GameState4.mapId;
        }
        lines.addElement(new String[]{"Map: ", map + " - ", "", String.valueOf(GameState4.zoneId)});
        String potText = formatNumber(player.potential);
        lines.addElement(new String[]{"", potText});
        // Empty rows separate the groups of lines.
        lines.addElement(new String[0]);
        step = "rate";
        // Run time counts from the mode's startTime; e.g. 3725 s gives 62 minutes, shown as 1 hour
        // and 2 minutes.
        long runSeconds = (System.currentTimeMillis() - mode.startTime) / 1000L;
        String potGain = "";
        String levelGain = "";
        long runMinutes = runSeconds / 60L;
        long runHours = runMinutes / 60L;
        long runMinuteRest = runMinutes % 60L;
        String runTime = runHours > 0L ? runHours + "" + runMinuteRest + "" : runMinuteRest + "";
        // Rates are computed only once a full second has passed, avoiding a zero divisor, and stay
        // empty before that.
        if (runSeconds > 0L) {
            // Potential gained since start, scaled to an hour: e.g. 500 gained over 1800 s gives
            // 1000 per hour.
            long perHour = ((long) player.potential - mode.startPotential) * 3600L / runSeconds;
            // Exp gained per hour as a percentage of the level requirement, with the same
            // two-decimal scaling as the level percent.
            float levelPerHour = (player.totalExp - mode.startExp) * 3600L / runSeconds * 10000L / nextExp / 100.0F;
            potGain = formatNumber(perHour) + "";
            levelGain = String.format(Locale.US, "", Float.valueOf(levelPerHour));
        }
        lines.addElement(new String[]{"Time up: ", runTime});
        lines.addElement(new String[]{"", potGain});
        lines.addElement(new String[]{"Level: ", levelGain});
        lines.addElement(new String[0]);
        step = "";
        String ram = "-";
        // A failing memory or CPU probe shows "-" instead of breaking the overlay.
        try {
            ram = Handlers.getMemoryUsage();
        } catch (Throwable error) {
        }
        step = "";
        String cpu = "-";
        try {
            cpu = Handlers.getCpuUsage();
        } catch (Throwable error) {
        }
        lines.addElement(new String[]{"RAM: ", ram});
        lines.addElement(new String[]{"CPU: ", cpu});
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
        // Any comma in the formatted text is turned into a dot.
        return String.format(Locale.US, "", Long.valueOf(value)).replace(',', '.');
    }

    private static String describeState(Screen mode, Player player) {
        StringBuffer sb = new StringBuffer();
        sb.append("mode=").append(className(mode));
        sb.append(" codeMode=").append(className(ScreenRegistry.currentScreen));
        sb.append(" lastMode=").append(className(lastMode));
        sb.append("").append(player == null ? "null" : describeCharacter(player));
        sb.append(" mapName=").append(GameState4.mapName);
        sb.append(" mapID=").append(GameState4.mapId);
        sb.append(" zoneID=").append(GameState4.zoneId);
        return sb.toString();
    }

    private static String describeCharacter(Player player) {
        try {
            return player.name + "" + player.level;
        } catch (Throwable error) {
            return "char_err:" + describeThrowable(error);
        }
    }

    private static String className(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    private static String describeThrowable(Throwable error) {
        if (error == null) {
            return "null";
        }
        Throwable cause = error;
        try {
            // Walks to the innermost cause, stopping at a cause that points to itself so the loop
            // can't spin forever.
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
        } catch (Throwable ignored) {
        }
        String msg = cause.getMessage();
        return cause.getClass().getName() + (msg != null ? ":" + msg : "") + " top=" + topFrame(cause);
    }

    private static String topFrame(Throwable error) {
        try {
            StackTraceElement[] frames = error.getStackTrace();
            // Only the top stack frame is reported, or "-" when none is available.
            return frames != null && frames.length > 0 ? frames[0].toString() : "-";
        } catch (Throwable ignored) {
            return "-";
        }
    }
}
