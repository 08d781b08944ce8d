/*
 * Builds the rows of a status overlay from the current auto-play mode and player: mode name,
 * character, level with exp percentage, map and zone, gold, session time, gold and exp per hour,
 * then RAM and CPU text. Each row is a String array, and empty arrays act as spacer rows. The last
 * non-null mode is cached, so the overlay keeps working when the current mode is briefly null.
 * stage records the step reached so debugState can report where building stopped, and any failure
 * yields a single fallback row.
 */
package app.strings;

import java.util.Locale;
import java.util.Vector;

public final class SleepOverlayBridge {

    /**
     * Updated before each step of collectRows, so after a throw it names the failing step for
     * debugState.
     */
    private static String stage = "init";
    private static AutoPlayer2 lastMode;

    private SleepOverlayBridge() {
    }

    public static String debugState() {
        try {
            Player ch = Player.current();
            AutoPlayer2 mode = AutoPlayer.currentScreen2;
            if (mode == null) {
                mode = lastMode;
            }
            return "step=" + stage + " " + describeState(mode, ch);
        } catch (Throwable t) {
            return "debugState_err=" + describeError(t);
        }
    }

    /**
     * Any exception or error from collectRows yields the fallback row instead.
     */
    public static String[][] buildLines() {
        try {
            return collectRows();
        } catch (Throwable ignore) {
            return fallbackRows();
        }
    }

    private static String[][] collectRows() {
        stage = "read_mode";
        AutoPlayer2 mode = AutoPlayer.currentScreen2;
        if (mode != null) {
            lastMode = mode;
        } else {
            mode = lastMode;
        }
        stage = "read_char";
        Player ch = Player.current();
        // With no mode (current or cached) or no player, only the fallback row is returned.
        if (mode == null || ch == null) {
            return fallbackRows();
        }
        Vector lines = new Vector();

        stage = "mode_to_string";
        String modeText = null;
        try {
            modeText = mode.toString();
        } catch (Throwable ignore) {
        }
        if (modeText == null || modeText.length() == 0) {
            modeText = "Auto tàn sát";
        }
        lines.addElement(new String[]{modeText});

        stage = "exp";
        // expAlt is used when exp is zero or negative.
        long exp = ch.exp > 0L ? ch.exp : ch.expAlt;
        // Starting at 1 keeps the divisions below from dividing by zero when the level is outside
        // expTable or its entry is not positive.
        long expNeed = 1L;
        if (GameWorld.expTable != null && ch.level >= 0
                && ch.level < GameWorld.expTable.length) {
            long need = GameWorld.expTable[ch.level];
            if (need > 0L) {
                expNeed = need;
            }
        }
        // Integer math gives two decimals: exp 2500 of need 10000 becomes 2500*10000/10000 = 2500,
        // then 25.0.
        float expPct = (float) ((((long) exp) * 10000L) / expNeed) / 100.0f;
        String charText = ch.name + " - " + ch.level + " (" + String.format(Locale.US, "", new Object[]{new Float(expPct)}) + "%)";
        lines.addElement(new String[]{"", charText});

        stage = "map";
        String mapName = GameState.mapName;
        if (mapName == null || mapName.length() == 0) {
            mapName = "Map " + GameState.mapId;
        }
        lines.addElement(new String[]{"Map: ", mapName + " - ", "",
                String.valueOf(GameState.zoneId)});

        lines.addElement(new String[]{"", formatNumber(ch.gold)});
        lines.addElement(new String[0]);

        stage = "rate";
        // elapsed is whole seconds since the mode's lastUpdateTime; 7500 s gives 125 minutes, i.e.
        // 2 hours and 5 minutes.
        long elapsed = (System.currentTimeMillis() - mode.lastUpdateTime) / 1000L;
        long mins = elapsed / 60L;
        long hours = mins / 60L;
        long remMins = mins % 60L;
        String timeText = hours > 0L ? hours + "" + remMins + ""
                : remMins + "";

        String goldRate = "";
        String expRate = "";
        // Rates are computed only once at least one second has passed, which avoids dividing by
        // zero.
        if (elapsed > 0L) {
            // Gold gained since the session start is scaled to one hour: 600 gold over 1800 s
            // gives 1200.
            long goldPerHour = ((((long) ch.gold) - mode.sessionWorld) * 3600L) / elapsed;
            // Exp per hour is shown as a percentage of expNeed: gaining 5000 over 3600 s with need
            // 100000 gives 5000*10000/100000 = 500, shown as 5.0.
            float expPerHour = (float) (((ch.xp - mode.sessionExp) * 3600L) / elapsed * 10000L / expNeed)
                    / 100.0f;
            goldRate = formatNumber(goldPerHour) + "";
            expRate = String.format(Locale.US, "", new Object[]{new Float(expPerHour)});
        }

        lines.addElement(new String[]{"Time up: ", timeText});
        lines.addElement(new String[]{"", goldRate});
        lines.addElement(new String[]{"Level: ", expRate});
        lines.addElement(new String[0]);

        stage = "";
        // RAM and CPU are guarded separately, so a failure in either leaves "-" instead of
        // dropping the overlay.
        String ram = "-";
        try {
            ram = MemoryMonitor.getMemoryText();
        } catch (Throwable ignore) {
        }
        stage = "";
        String cpu = "-";
        try {
            cpu = MemoryMonitor.getCpuText();
        } catch (Throwable ignore) {
        }
        lines.addElement(new String[]{"RAM: ", ram});
        lines.addElement(new String[]{"CPU: ", cpu});

        stage = "to_array";
        return toArray(lines);
    }

    private static String[][] fallbackRows() {
        return new String[][]{{"NST - SLEEP"}};
    }

    private static String[][] toArray(Vector lines) {
        String[][] rows = new String[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            rows[i] = (String[]) lines.elementAt(i);
        }
        return rows;
    }

    /**
     * Every comma in the formatted text is replaced with a dot.
     */
    private static String formatNumber(long value) {
        String text = String.format(Locale.US, "", new Object[]{new Long(value)});
        return text.replace(',', '.');
    }

    private static String describeState(AutoPlayer2 mode, Player ch) {
        StringBuffer sb = new StringBuffer();
        sb.append("mode=").append(typeName(mode));
        sb.append(" codeMode=").append(typeName(AutoPlayer.currentScreen2));
        sb.append(" lastMode=").append(typeName(lastMode));
        sb.append("").append(ch == null ? "null" : describePlayer(ch));
        sb.append(" mapName=").append(GameState.mapName);
        sb.append(" mapID=").append(GameState.mapId);
        sb.append(" zoneID=").append(GameState.zoneId);
        return sb.toString();
    }

    private static String describePlayer(Player ch) {
        try {
            return ch.name + "" + ch.level;
        } catch (Throwable t) {
            return "char_err:" + describeError(t);
        }
    }

    private static String typeName(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Follows getCause to the deepest cause, stopping if a cause points to itself, and reports its
     * class name, message and first stack frame.
     */
    private static String describeError(Throwable error) {
        if (error == null) {
            return "null";
        }
        Throwable root = error;
        try {
            Throwable cause;
            while ((cause = root.getCause()) != null && cause != root) {
                root = cause;
            }
        } catch (Throwable ignore) {
        }
        String message = root.getMessage();
        String text = root.getClass().getName();
        if (message != null) {
            text = text + ":" + message;
        }
        return text + " top=" + topFrame(root);
    }

    /**
     * Returns "-" when there are no stack frames or reading them throws.
     */
    private static String topFrame(Throwable error) {
        try {
            StackTraceElement[] frames = error.getStackTrace();
            if (frames == null || frames.length <= 0) {
                return "-";
            }
            return frames[0].toString();
        } catch (Throwable ignore) {
            return "-";
        }
    }
}
