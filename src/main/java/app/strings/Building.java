/*
 * Models one building instance as a BuildingType plus mutable state, cost, tier and time fields,
 * and a list of Level2 entries (levels) whose kinds are matched by numeric id. The predicates
 * classify the building either by type.category or by the state code. setLevel works on a deep
 * copy made by copy() and shifts each level's value by a per-kind step times the tier change, so
 * the source building is left unchanged. The time formatters read endTime, and the static
 * initializer fills timeZoneId when the class is loaded.
 */
package app.strings;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

public final class Building {
    public long startTime;
    public long endTime;
    public int count;
    public int level;
    private int reserved;
    public int slotIndex;
    private int reservedB;
    public int state;
    public int costA;
    public int costB;
    public int costC;
    public int costD;
    public BuildingType type;
    public SyncVector levels;
    public boolean done;
    public int tier;
    public boolean active = false;
    public boolean selected;
    public boolean flagged = false;
    public boolean queued = false;
    public long lastTime = 0;
    public Image icon;
    public long bonus = 0;
    public int progress;
    public int extra;
    public AnimationSet owner;
    public int offset;
    public int rate;

    /**
     * Treats endTime as epoch milliseconds and renders it in the timeZoneId zone as day/month/year
     * followed by hour and minute. Calendar.MONTH is zero-based, hence the +1. A non-positive
     * endTime yields noTimeText.
     */
    public String formatEndDate() {
        if(endTime <= 0) {
            return EncodedStrings.noTimeText;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        cal.setTime(new Date(endTime));

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        return day + "/" + month + "/" + year + " " + hour + "" + minute + "\'";
    }

    /**
     * Treats endTime as a duration in milliseconds and reports only the largest whole unit,
     * counting a month as 30 days. For example, 90,000,000 ms is 90,000 s, which is below a week
     * but at least 86,400, so the result is "1" plus daysText. Under 60 seconds it returns an
     * empty string; a non-positive endTime returns noTimeText.
     */
    public String formatTimeLeft() {
        if(endTime <= 0) {
            return EncodedStrings.noTimeText;
        }
        if (((endTime / 1000)) >= 30 * 24 * 3600) {
            return (endTime / 1000) / (30 * 24 * 3600) + " " + EncodedStrings.monthsText;
        } else if (((endTime / 1000)) >= 7 * 24 * 3600) {
            return (endTime / 1000) / (7 * 24 * 3600) + " " + EncodedStrings.weeksText;
        } else if (((endTime / 1000)) >= 24 * 3600) {
            return (endTime / 1000) / (24 * 3600) + " " + EncodedStrings.daysText;
        } else if (((endTime / 1000)) >= 3600) {
            return (endTime / 1000) / 3600 + " " + EncodedStrings.hoursText;
        } else if (((endTime / 1000)) >= 60) {
            return (endTime / 1000) / 60 + " " + EncodedStrings.minutesText;
        } else {
            return "";
        }
    }

    /**
     * True when any level's kind id equals i; a null levels list counts as having none.
     */
    public boolean hasLevelOf(int i) {
        if (levels != null) {
            for (int ii = 0; ii < levels.size(); ii++) {
                if (((Level2) levels.elementAt(ii)).kind.id == i) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFirstStage() {
        if (type.category == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * State codes 2, 6, 8, 16 through 29, and 34 count as housing.
     */
    public boolean isHousing() {
        if (state == 20 || state == 21 || state == 22 || state == 23 || state == 24
                || state == 25 || state == 26 || state == 27 || state == 28 || state == 29
                || state == 16 || state == 17 || state == 18 || state == 19 || state == 2 || state == 6 
				|| state == 8|| state == 34) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSpecial() {
        if (state == 5 || state == 3 || state == 4 || state == 39) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBasic() {
        if (type.category >= 0 && type.category <= 15) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSpecialType() {
        if (type.category == 3 || type.category == 5 || type.category == 7 || type.category == 9) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isResource() {
        if (state == 7 || state == 9) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isUpgradeType() {
        if (type.category == 34) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTrainingType() {
        if (state == 14) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOdd() {
        if (type.category == 0 || type.category == 2 || type.category == 4 || type.category == 6 || type.category == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Covers categories 29 up to and including 33; clearEndTimeIfNotReady keeps endTime only for
     * these.
     */
    public boolean isTimed() {
        if (29 <= type.category && type.category < 34) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTraining() {
        if (state == 32) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isUpgrading() {
        if (state == 34) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCompleted() {
        if (state == 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for housing states or for states 14, 15, 32 and 34.
     */
    public boolean hasSpecialState() {
        if (isHousing()) {
            return true;
        }
        if (!isTrainingType() && !isCompleted() && !isTraining() && !isUpgrading()) {
            return false;
        }
        return true;
    }

    /**
     * Returns a deep copy set to tier l and marked selected, leaving this building untouched. Each
     * level gains diff times a per-kind step: 15 for kinds 6 and 7; 10 for 8, 9 and 19; 5 for 10
     * to 15, 17, 18 and 20; 150 for 21 to 26; 3 for 16. Other kinds keep their value. For example,
     * moving from tier 2 to 5 with kind 8 at 40 gives 40 + 3 × 10 = 70, and a lower l subtracts.
     */
    public Building setLevel(int l) {
        Building b = copy();
        b.selected = true;
        int diff = l - b.tier;
        // If the tier is the same, the copy is still returned marked selected, with its values
        // unchanged.
        if (diff == 0) {
            return b;
        }
        b.tier = l;
        if (b.levels != null) {
            for (int ll = 0; ll < b.levels.size(); ll++) {
                Level2 lvl = (Level2) b.levels.elementAt(ll);
                if (lvl.kind.id == 6 || lvl.kind.id == 7) {
                    lvl.value += diff * 15;
                } else if (lvl.kind.id == 8 || lvl.kind.id == 9 || lvl.kind.id == 19) {
                    lvl.value += diff * 10;
                } else if (lvl.kind.id == 10 || lvl.kind.id == 11 || lvl.kind.id == 12
                        || lvl.kind.id == 13 || lvl.kind.id == 14 || lvl.kind.id == 15
                        || lvl.kind.id == 17 || lvl.kind.id == 18 || lvl.kind.id == 20) {
                    lvl.value += diff * 5;
                } else if (lvl.kind.id == 21 || lvl.kind.id == 22 || lvl.kind.id == 23
                        || lvl.kind.id == 24 || lvl.kind.id == 25 || lvl.kind.id == 26) {
                    lvl.value += diff * 150;
                } else if (lvl.kind.id == 16) {
                    lvl.value += diff * 3;
                }
            }
        }
        return b;
    }

    /**
     * Returns the value of the first level with kind id 85, or -1 when there is none or levels is
     * null.
     */
    public int getBonus() {
        if (levels != null) {
            for (int ll = 0; ll < levels.size(); ll++) {
                if (((Level2) levels.elementAt(ll)).kind.id == 85) {
                    return ((Level2) levels.elementAt(ll)).value;
                }
            }
        }
        return -1;
    }

    /**
     * True when any level has kind id 155.
     */
    public boolean hasEffect() {
        if (levels != null) {
            for (int ll = 0; ll < levels.size(); ll++) {
                if (((Level2) levels.elementAt(ll)).kind.id == 155) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearEndTimeIfNotReady() {
        if (!isTimed()) {
            endTime = 0;
        }
    }

    /**
     * Counts the levels whose kind category, not kind id, equals the argument.
     */
    public int countByKind(int level) {
        int count = 0;
        if (levels != null) {
            for (int ll = 0; ll < levels.size(); ll++) {
                if (((Level2) levels.elementAt(ll)).kind.category == level) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Maps type.size to a slot count: 1–19 gives 4, 20–39 gives 8, 40–49 gives 12 and 50–59 gives
     * 14. A size of 60 or more, or of zero or below, gives 16. For example, size 45 gives 12.
     */
    public int getSlotCount() {
        if (type.size > 0 && type.size < 20) {
            return 4;
        } else if (type.size >= 20 && type.size < 40) {
            return 8;
        } else if (type.size >= 40 && type.size < 50) {
            return 12;
        } else if (type.size >= 50 && type.size < 60) {
            return 14;
        } else {
            return 16;
        }
    }

    /**
     * Copies type by reference but rebuilds levels with new Level2 objects, so setLevel can change
     * values without touching the source. Each level's flags are not copied, nor are fields such
     * as startTime, count, slotIndex, icon, owner, offset and bonus; these keep their defaults.
     */
    public Building copy() {
        Building ret = new Building();
        ret.type = type;
        if (levels != null) {
            ret.levels = new SyncVector();
            for (int l = 0; l < levels.size(); l++) {
                Level2 lvl = new Level2();
                lvl.kind = ((Level2) levels.elementAt(l)).kind;
                lvl.value = ((Level2) levels.elementAt(l)).value;
                ret.levels.addElement(lvl);
            }
        }
        ret.rate = rate;
        ret.reservedB = reservedB;
        ret.costA = costA;
        ret.progress = progress;
        ret.endTime = endTime;
        ret.selected = selected;
        ret.costC = costC;
        ret.tier = tier;
        ret.extra = extra;
        ret.level = level;
        ret.costB = costB;
        ret.reserved = reserved;
        ret.costD = costD;
        ret.state = state;
        ret.done = done;
        return ret;
    }

    /**
     * True when tier equals getSlotCount, so the tier ceiling follows the type's size.
     */
    public boolean isMaxTier() {
        if (getSlotCount() == tier) {
            return true;
        } else {
            return false;
        }
    }

    //////////////////obfuscated string processing
    private static String timeZoneId;
    /**
     * Rebuilds a UTF-8 string from all but the last two bytes of data. Those two bytes hold a
     * big-endian 16-bit checksum (a ×31 rolling hash over the result), and a mismatch or encoding
     * error yields an empty string.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] dataKey = {};
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (((data[i] & 255) ^ (i * 13 & 255) ^ (dataKey[(i * 7 + 3) & 15] & 255)) - (dataKey[i & 15] & 255));
        }
        int expectedChecksum = 0;
        for (int i = 0; i < len; i++) {
            expectedChecksum = (expectedChecksum * 31 + (result[i] & 255)) & 65535;
        }
        int actualChecksum = ((data[len] & 255) << 8) | (data[len + 1] & 255);
        if (expectedChecksum != actualChecksum) {
            return "";
        }
        try { return new String(result, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Runs once from the static initializer, so timeZoneId is set before formatEndDate can use it.
     */
    private static void initStrings() {
        timeZoneId = decodeString(new byte[] {});
    }
    static {
        initStrings();
    }
}
