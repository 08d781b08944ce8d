/*
 * Represents an owned item or unit instance that points at a shared UnitType, carries level,
 * timing and counter fields, and owns a list of Effect objects. Predicate methods classify it by
 * the type's category or by its own kind field, and the effect lookups scan the effects list from
 * the start. copy and setLevel build new instances with their own Effect objects, so changing a
 * copy's effect values leaves the source untouched. formatDate and formatElapsed turn the
 * timestamp field into text: the first as a calendar date in a zone set once at class load, the
 * second as an elapsed duration.
 */
package app.strings2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

// item

public final class Item2 {
    /**
     * Shared description: the category predicates and getTier dereference it, so they throw while
     * it is null.
     */
    public UnitType type;
    public int tier;
    /**
     * Milliseconds. formatDate reads it as an absolute time and formatElapsed as a duration, and
     * both treat zero or less as no time.
     */
    public long timestamp;
    public int cost;
    public Image image;
    public int level;
    public int rank;
    public boolean isNew;
    public int kind;
    public int kindCount;
    /**
     * List of Effect objects. It may be null, and every effect lookup and copy treats null as
     * empty.
     */
    public ItemList effects;
    public int power;
    public long duration = 0;
    public Polygon parent;
    public int healthMax, healthLimit, hitCount, hpLimit;
    /**
     * Private counters that copy carries over to the new item.
     */
    private int extraFlag, extraCount;
    public boolean locked = false;
    public int stage;
    public boolean flagged = false;
    public int slotIndex;
    public boolean active;
    public long startTime = 0;
    public boolean finished = false;
    public long lastTime = 0;
    
    public final boolean isTypeOne() {
        if (type.category == 1) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isKind15() {
        if (this.kind == 15) {
                return true;
            } else {
                return false;
            }
    }
    
    public final boolean isTypeOddSmall() {
        if (type.category == 3 || type.category == 5 || type.category == 7 || type.category == 9) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Clears the timestamp except for categories 29 to 33, which keep theirs.
     */
    public final void resetTimer() {
        if (!isTypeInRange29to33()) {
            timestamp = 0L;
        }
    }
    
    public final boolean isTypeInRange29to33() {
        if (29 <= type.category && type.category <= 33) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds a new item that shares the same UnitType but gets fresh Effect objects with the same
     * type and value. The effect flags byte stays 0. image, rank, duration, parent, hpLimit,
     * locked, flagged, slotIndex and the timing fields are not copied and keep their defaults.
     */
    public final Item2 copy() {
        final Item2 n = new Item2();
        n.type = type;
        // A null list stays null in the copy.
        if (effects != null) {
            n.effects = new ItemList();
            for (int i = 0; i < effects.size(); i++) {
                final Effect me = new Effect();
                me.effectType = ((Effect)effects.elementAt(i)).effectType;
                me.value = ((Effect)effects.elementAt(i)).value;
                n.effects.addElement(me);
            }
        }
        n.tier = tier;
        n.extraCount = extraCount;
        n.healthLimit = healthLimit;
        n.cost = cost;
        n.timestamp = timestamp;
        n.isNew = isNew;
        n.healthMax = healthMax;
        n.level = level;
        n.stage = stage;
        n.power = power;
        n.hitCount = hitCount;
        n.extraFlag = extraFlag;
        n.kindCount = kindCount;
        n.kind = kind;
        n.active = active;
        return n;
    }
    
    public final boolean isTypeRange0to15() {
        if (type.category >= 0 && type.category <= 15) {
            return true;
        } else {
            return false;
        }
    }
        
    public Item2() {
        startTime = (long)0L;
        finished = false;
        slotIndex = 0;
        lastTime = (long)0L;
    }
    
    /**
     * Returns an adjusted copy marked new and leaves this item unchanged. Each effect value moves
     * by the level difference times a per-code step: 15 for codes 6 and 7, 10 for 8, 9 and 19, 5
     * for 10 to 15, 17, 18 and 20, 150 for 21 to 26, and 3 for 16. Other codes stay as they are. A
     * code 8 effect at 40 going from level 2 to 5 becomes 40 + 3 * 10 = 70, and a lower level
     * subtracts.
     */
    public final Item2 setLevel(final int newLevel) {
        final Item2 n = copy();
        n.isNew = true;
        final int di = newLevel - n.level;
        // At the same level the copy still comes back with isNew set, and its effect values are
        // unchanged.
        if (di == 0) {
            return n;
        }
        n.level = newLevel;
        final int n2 = 3;
        final int n3 = 5;
        final int n4 = 10;
        final int n5 = 15;
        if (n.effects != null) {
            for (int i = 0; i < n.effects.size(); ++i) {
                final Effect ebi = (Effect)n.effects.elementAt(i);
                if (ebi.effectType.code == 6 || ebi.effectType.code == 7) {
                    ebi.value += di * n5;
                } else if (ebi.effectType.code == 8 || ebi.effectType.code == 9 || ebi.effectType.code == 19) {
                    ebi.value += di * n4;
                } else if (ebi.effectType.code == 10 || ebi.effectType.code == 11 || ebi.effectType.code == 12 || ebi.effectType.code == 13 || ebi.effectType.code == 14 || ebi.effectType.code == 15 || ebi.effectType.code == 17 || ebi.effectType.code == 18 || ebi.effectType.code == 20) {
                    ebi.value += di * n3;
                } else if (ebi.effectType.code == 21 || ebi.effectType.code == 22 || ebi.effectType.code == 23 || ebi.effectType.code == 24 || ebi.effectType.code == 25 || ebi.effectType.code == 26) {
                    ebi.value += di * 150;
                } else if (ebi.effectType.code == 16) {
                    ebi.value += di * n2;
                }
            }
        }
        return n;
    }
    
    public final boolean hasEffect155() {
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                if (((Effect)effects.elementAt(i)).effectType.code == 155) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the value of the first effect with code 85, or -1 when there is none or the list is
     * null.
     */
    public final int getEffectValue85() {
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                if (((Effect)effects.elementAt(i)).effectType.code == 85) {
                    return ((Effect)effects.elementAt(i)).value;
                }
            }
        }
        return -1;
    }
    
    /**
     * Matches on the effect type's kind rather than its code, and every matching entry counts,
     * duplicates included.
     */
    public final int countEffect(final int kind) {
        int n = 0;
        if (effects != null) {
            for (int i = 0; i < effects.size(); i++) {
                if (((Effect)effects.elementAt(i)).effectType.kind == kind) ++n;
            }
        }
        return n;
    }
    
    /**
     * Reads the type's tier, not this item's own tier field, and maps it by bands: 1-19 gives 4,
     * 20-39 gives 8, 40-49 gives 12, 50-59 gives 14, and anything else, including 0 and negatives,
     * gives 16. For example, tier 45 yields 12.
     */
    public final int getTier() {
        int tier;
        if (type.tier > 0 && type.tier < 20) {
            tier = 4;
        } else if (type.tier >= 20 && type.tier < 40) {
            tier = 8;
        } else if (type.tier >= 40 && type.tier < 50) {
            tier = 12;
        } else if (type.tier >= 50 && type.tier < 60) {
            tier = 14;
        } else {
            tier = 16;
        }
        return tier;
    }
    
    /**
     * True when the item's level equals the cap that getTier returns.
     */
    public final boolean isTierCurrent() {
        if (getTier() == level) {
            return true;
        }
        return false;
    }
    
    public final boolean isKindGroupA() {
        if (kind == 20 || kind == 21 || kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 26 || kind == 27 || kind == 28 || kind == 29 || kind == 16 || kind == 17 || kind == 18 || kind == 19 || kind == 2 || kind == 6 || kind == 8 || kind == 34) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isKindGroupB() {
        if (kind == 5 || kind == 3 || kind == 4 || kind == 39) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isKind14() {
        if (kind == 14) return true;
        return false;
    }
    public final boolean isKind34() {
        if (kind == 34) return true;
        return false;
    }
    public final boolean isKind32() {
        if (kind == 32) return true;
        return false;
    }
    public final boolean isType34() {
        if (type.category == 34) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Group A plus kinds 14, 15 and 32. Kind 34 is already in group A, so its own check adds
     * nothing.
     */
    public final boolean isKindAny() {
        if (isKindGroupA() || isKind14() || isKind15() || isKind32() || isKind34()) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isTypeEven() {
        if (type.category == 0 || type.category == 2 || type.category == 4 || type.category == 6 || type.category == 8) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isKind7or9() {
        if (kind == 7 || kind == 9) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * General form of hasEffect155 that scans for any code and stops at the first match.
     */
    public final boolean hasEffect(final int code) {
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                if (((Effect)effects.elementAt(i)).effectType.code == code) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Fields are printed without zero padding, and hour and minute are joined with no separator.
     */
    public final String formatDate() {
        if (timestamp <= (long)0L) return StringTable.noTimeText;
        final Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(Item2.timeZoneId));
        c.setTime(new Date(timestamp));
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        final int day = c.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, so one is added to get the usual month number.
        final int month = c.get(Calendar.MONTH) + 1;
        final int year = c.get(Calendar.YEAR);
        return day + "/" + month + "/" + year + " " + hour + "" + minute + "'";
    }
    
    /**
     * Treats timestamp as a duration and reports it in the largest unit that fits, using 30-day
     * months and 7-day weeks, with integer division truncating. For example, 200,000,000 ms is
     * 200,000 s, which is at least 86,400 but under 604,800, so it shows 2 days. Anything under a
     * minute returns an empty string.
     */
    public final String formatElapsed() {
        if (timestamp <= 0) return StringTable.noTimeText;
        if (timestamp / 1000L >= 2592000L) {
            return timestamp / 1000L / 2592000L + " " + StringTable.monthsText;
        }
        if (timestamp / 1000L >= 604800L) {
            return timestamp / 1000L / 604800L + " " + StringTable.weeksText;
        }
        if (timestamp / 1000L >= 86400L) {
            return timestamp / 1000L / 86400L + " " + StringTable.daysText;
        }
        if (timestamp / 1000L >= 3600L) {
            return timestamp / 1000L / 3600L + " " + StringTable.hoursText;
        }
        if (timestamp / 1000L >= 60L) {
            return timestamp / 1000L / 60L + " " + StringTable.minutesText;
        }
        return "";
    }
    
    /**
     * The last two bytes of data are a big-endian 16-bit check over the decoded bytes, built as h
     * = h * 31 + byte and kept to 16 bits. A mismatch or an encoding failure returns an empty
     * string instead of throwing.
     */
    private static String decodeText(final byte[] data) {
        int n = data.length - 2;
        byte[] bytes = new byte[n];
        byte[] key = new byte[]{};
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) ((((data[i] & 255) ^ ((i * 13) & 255))
                    ^ (key[(i * 7 + 3) & 0xf] & 255)) - (key[i & 0xf] & 255) & 255);
        }
        int h = 0;
        for (int i = 0; i < n; i++) {
            h = (h * 31 + (bytes[i] & 255)) & 65535;
        }
        if (h != (((data[n] & 255) << 8) | (data[n + 1] & 255))) {
            return "";
        }
        try {
            return new String(bytes, 0, n, "UTF-8");
        } catch (Exception e9) {
            return "";
        }
    }

    /**
     * Zone id that formatDate uses. It is filled once by the static initializer, before any
     * instance exists.
     */
    private static String timeZoneId;

    private static void initStrings() {
        timeZoneId = decodeText(new byte[]{});
    }

    static {
        initStrings();
    }
}
