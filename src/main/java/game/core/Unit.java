/*
 * Holds one unit's state: its UnitType, grade, kind, timing values and a list of Ability effects.
 * Predicate methods classify the unit by kind or by type.category, so type must be set before any
 * category check is called. Effect queries scan effects in order and match on def.code or
 * def.format. copy and withGrade build separate units with fresh Ability objects, so changing a
 * copy's effect values never alters the source. formatRemaining and formatEndDate turn endTime
 * into text.
 */
package game.core;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

public final class Unit
{
    public UnitType type;
    public boolean isDone = false;
    public int health;
    public int grade;
    private int extraLevel;
    public int upgradeLevel;
    public int slot;
    public int rank;
    public int kind;
    public int bonus;
    public int frame;
    public Image icon;
    public long lastTick = 0;
    public long startTime = 0;
    public long endTime;
    private int stage;
    public long progress = 0;
    public int count;
    public boolean isMarked;
    public boolean isPinned = false;
    public int power;
    public int quality;
    public int pending;
    public int cooldown;
    public boolean isNew;
    public FrameSet owner;
    public SyncVector effects;
    public boolean isLocked = false;

    public final boolean isIdleCategory()
    {
        // Idle means category 29 to 33 inclusive, and resetEndTime keeps endTime for these.
        return 29 <= type.category && type.category <= 33 ? true : false;
    }

    public final boolean isTransientKind()
    {
        return kind == 5 || kind == 3 || kind == 4 || kind == 39 ? true : false;
    }

    public final boolean isEvenCategory()
    {
        // Covers only the even categories 0–8. isSpecialCategory covers 3, 5, 7 and 9, and
        // isCategoryOne covers 1.
        return type.category == 0 || type.category == 2 || type.category == 4 || type.category == 6 || type.category == 8 ? true : false;
    }

    public final boolean isKindSevenOrNine()
    {
        return kind == 7 || kind == 9 ? true : false;
    }

    public final boolean isSpecialKind()
    {
        return kind == 20 || kind == 21 || kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 26 || kind == 27 || kind == 28 
        || kind == 29 || kind == 16 || kind == 17 || kind == 18 || kind == 19 || kind == 2 || kind == 6 || kind == 8 || kind == 34 ? true : false;
    }

    public final boolean isKindFifteen()
    {
        return kind == 15 ? true : false;
    }

    public final boolean isKindThirtyFour()
    {
        return kind == 34 ? true : false;
    }

    public final boolean isKindThirtyTwo()
    {
        return kind == 32 ? true : false;
    }

    public final boolean isMaxGrade()
    {
        // True once grade reaches the tier-based limit from slotLimit, for example grade 8 for a
        // tier 25 type.
        return slotLimit() == grade ? true : false;
    }

    public final boolean isCategoryOne()
    {
        return type.category == 1 ? true : false;
    }

    public final boolean isCategoryThirtyFour()
    {
        return type.category == 34 ? true : false;
    }

    // Clears the end time unless the unit is in an idle category
    public final void resetEndTime()
    {
        if (!isIdleCategory())
        {
            endTime = 0L;
        }
    }

    public final int effectValue()
    {
        if (effects != null)
        {
            for (int i = 0; i < effects.size(); ++i)
            {
                // Returns the value of the first code-85 effect. -1 means none was found or the
                // list is null.
                if (((Ability)effects.elementAt(i)).def.code == 85)
                {
                    return ((Ability)effects.elementAt(i)).value;
                }
            }
        }

        return -1;
    }

    public final boolean hasBonusEffect()
    {
        // Same scan as hasEffect(155).
        if (effects != null)
        {
            for (int i = 0; i < effects.size(); ++i)
            {
                if (((Ability)effects.elementAt(i)).def.code == 155)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isSpecialCategory()
    {
        return type.category == 3 || type.category == 5 || type.category == 7 || type.category == 9 ? true : false;
    }

    public final boolean isKindFourteen()
    {
        return kind == 14 ? true : false;
    }

    public final boolean isSpecial()
    {
        // The combined set is kinds 2, 6, 8, 14–29, 32 and 34.
        return isSpecialKind() || isKindFourteen() || isKindFifteen() || isKindThirtyTwo() || isKindThirtyFour();
    }

    public final boolean isRegularCategory()
    {
        // Same range as UnitType.isBasicCategory: 0 to 15 inclusive.
        return type.category >= 0 && type.category <= 15;
    }

    public final boolean hasEffect(int code)
    {
        if (effects != null)
        {
            for (int i = 0; i < effects.size(); ++i)
            {
                if (((Ability)effects.elementAt(i)).def.code == code)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public final String formatRemaining()
    {
        // Treats endTime as milliseconds and shows only the largest whole unit, truncating.
        // 90,000,000 ms is 90,000 s, which passes the day threshold of 86,400 and prints 1 with
        // the days label. Anything under 60 seconds gives an empty string.
        return endTime <= 0L ? StringTable.unsetTimeLabel : 
        (endTime / 1000L >= 2592000L ? endTime / 1000L / 2592000L + " " + StringTable.monthsLabel : 
        (endTime / 1000L >= 604800L ? endTime / 1000L / 604800L + " " + StringTable.weeksLabel : 
        (endTime / 1000L >= 86400L ? endTime / 1000L / 86400L + " " + StringTable.daysLabel : 
        (endTime / 1000L >= 3600L ? endTime / 1000L / 3600L + " " + StringTable.hoursLabel : 
        (endTime / 1000L >= 60L ? endTime / 1000L / 60L + " " + StringTable.minutesLabel : "")))));
    }

    public final String formatEndDate()
    {
        if (endTime <= 0L)
        {
            return StringTable.unsetTimeLabel;
        }
        else
        {
            // Here endTime is read as an epoch time in milliseconds and broken down in the zone
            // named by timeZoneId.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            calendar.setTime(new Date(endTime));
            // Calendar field 11 is HOUR_OF_DAY, 12 is MINUTE, 5 is DAY_OF_MONTH, 2 is MONTH and 1
            // is YEAR. MONTH counts from 0, hence the +1.
            int endTimeHour = calendar.get(11);
            int endTimeMinute = calendar.get(12);
            int endTimeDay = calendar.get(5);
            int month = calendar.get(2) + 1;
            int endTimeYear = calendar.get(1);
            return endTimeDay + "/" + month + "/" + endTimeYear + " " + endTimeHour + "" + endTimeMinute + "\'";
        }
    }

    public final int slotLimit()
    {
        // Tier 1–19 allows 4, 20–39 allows 8, 40–49 allows 12 and 50–59 allows 14. Any other tier,
        // including 0 and negatives, falls through to 16.
        if (type.tier > 0 && type.tier < 20)
        {
            return 4;
        }
        else if (type.tier >= 20 && type.tier < 40)
        {
            return 8;
        }
        else if (type.tier >= 40 && type.tier < 50)
        {
            return 12;
        }
        else
        {
            return type.tier >= 50 && type.tier < 60 ? 14 : 16;
        }
    }

    public final Unit copy()
    {
        Unit unit = new Unit();
        unit.type = type;
        // Each Ability is recreated so the copy's values can change independently. The AbilityDef
        // stays shared, and stack is not carried over.
        if (effects != null)
        {
            unit.effects = new SyncVector();

            for (int i = 0; i < effects.size(); ++i)
            {
                Ability ability = new Ability();
                ability.def = ((Ability)effects.elementAt(i)).def;
                ability.value = ((Ability)effects.elementAt(i)).value;
                unit.effects.addElement(ability);
            }
        }

        // Only these fields are copied. Power, bonus, cooldown, icon, owner, progress, lastTick,
        // startTime and the isDone, isPinned and isLocked flags keep their defaults.
        unit.health = health;
        unit.extraLevel = extraLevel;
        unit.upgradeLevel = upgradeLevel;
        unit.grade = grade;
        unit.endTime = endTime;
        unit.isNew = isNew;
        unit.pending = pending;
        unit.count = count;
        unit.quality = quality;
        unit.frame = frame;
        unit.slot = slot;
        unit.stage = stage;
        unit.rank = rank;
        unit.kind = kind;
        unit.isMarked = isMarked;
        return unit;
    }

    // Returns a copy at the given grade, with effect values scaled by the grade change
    public final Unit withGrade(int targetGrade)
    {
        Unit unit = copy();
        unit.isNew = true;
        // targetGrade is turned into the grade delta: moving from grade 2 to 5 makes it 3. An
        // unchanged grade returns the copy with isNew set and its values as they were.
        if ((targetGrade -= unit.grade) == 0)
        {
            return unit;
        }
        else
        {
            // Adding the delta back restores the requested grade.
            unit.grade = targetGrade + unit.grade;
            if (unit.effects != null)
            {
                int i = 0;

                while (true)
                {
                    if (i >= unit.effects.size())
                    {
                        break;
                    }

                    Ability el = (Ability)unit.effects.elementAt(i);
                    // Per-grade steps: codes 6 and 7 gain 15; codes 8, 9 and 19 gain 10; codes
                    // 10–15, 17, 18 and 20 gain 5; codes 21–26 gain 150; code 16 gains 3. With
                    // delta 3, a code-21 value rises by 450. A negative delta lowers these values,
                    // and all other codes are left alone.
                    if (el.def.code == 6 || el.def.code == 7)
                    {
                        el.value += targetGrade * 15;
                    }
                    else if (el.def.code == 8 || el.def.code == 9 || el.def.code == 19)
                    {
                        el.value += targetGrade * 10;
                    }
                    else if (el.def.code == 10 || el.def.code == 11 || el.def.code == 12 || el.def.code == 13 || el.def.code == 14 || el.def.code == 15 || el.def.code == 17 || el.def.code == 18 || el.def.code == 20)
                    {
                        el.value += targetGrade * 5;
                    }
                    else if (el.def.code == 21 || el.def.code == 22 || el.def.code == 23 || el.def.code == 24 || el.def.code == 25 || el.def.code == 26)
                    {
                        el.value += targetGrade * 150;
                    }
                    else if (el.def.code == 16)
                    {
                        el.value += targetGrade * 3;
                    }

                    ++i;
                }
            }

            return unit;
        }
    }

    private static String decodeString(byte[] encoded) {
        if (encoded.length < 2) return "";
        int len = encoded.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        for (int i = 0; i < len; i++) {
            int k = (i * 13) & 0xFF;
            int e = (i * 7 + 3) & 0x0F;
            int v = (encoded[i] & 0xFF) ^ k ^ (key[e] & 0xFF);
            buf[i] = (byte) ((v - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int h = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (cs != h) return "";
        try { return new String(buf, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Zone id for formatEndDate, set once in the static initializer below.
     */
    private static String timeZoneId;
    
    static {
        initStrings();
    }
    
    private static void initStrings() {
        timeZoneId = decodeString(new byte[]{});
    }

    /**
     * Counts effects whose definition has the given format, not code. The result is zero when
     * effects is null.
     */
    public final int countEffects(int format) {
        int count = 0;
        if (effects != null) {
            for (int i = 0; i < effects.size(); i++) {
                if (((Ability) effects.elementAt(i)).def.format == format)
                    count++;
            }
        }
        return count;
    }
}
