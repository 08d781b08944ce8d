/*
 * Represents one card instance built on a shared CardDef, with its own type, level, timing values
 * and a list of Bonus entries. Most predicates compare either the instance's type or the
 * definition's state against fixed codes. withLevel builds on copy: it duplicates the card, then
 * shifts the copied bonus values for the new level, leaving the receiver unchanged. The two
 * formatters read timestamp in two ways: formatDate treats it as a point in time, shown in the
 * zone named by timeZoneId, and formatRemaining treats it as a length of time.
 */
package game3;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

public final class Card {
    public CardDef def;
    public int type;

    public int level;
    public int rank;
    public int tier;
    public int cost;
    public boolean flagged;
    public boolean visible;

    public boolean enabled = false;
    public boolean selected;
    public int count;

    public int power;
    public int stock;

    public int rewardA;
    public int rewardB;
    public int rewardC;
    public long timestamp;
    public int upkeep;
    public int extraYield;
    public boolean tutorialDone = false;
    private int baseCost;
    private int baseYield;

    /**
     * Set once by the static initializer before any Card exists; formatDate passes it to
     * TimeZone.getTimeZone.
     */
    private static String timeZoneId;
    public ObjectList bonuses;
    public FrameSet owner;
    public Image icon;
    /**
     * Not copied by copy, so copies start at zero.
     */
    public long duration = (long) 0;

    public long startTime;
    public long lastUpdate;

    static {
        initTimeZoneId();
    }

    public Card() {
        startTime = 0L;
        visible = false;
        stock = 0;
        lastUpdate = 0L;
    }

    // ---- Type predicates ----

    public final boolean isPending() {
        return def.state == 1;
    }

    public final boolean isLocked() {
        return type == 15;
    }

    public final boolean isActive() {
        return def.state == 3 || def.state == 5 || def.state == 7 || def.state == 9;
    }

    /**
     * Keeps timestamp only for definitions whose state is 29 to 33; any other state sets it to
     * zero.
     */
    public final void resetTimer() {
        if (!isInRange()) {
            timestamp = (long) 0;
        }
    }

    private static void initTimeZoneId() {
        timeZoneId = decodeString(new byte[]{});
    }

    // Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // The last two input bytes are a checksum, so the payload is two bytes shorter than the
        // input.
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with i*13, then with one key byte, and then has another key byte
            // subtracted, all taken modulo 256.
            int v = data[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            v -= key[i & 0xF] & 0xFF;
            result[i] = (byte) (v & 0xFF);
        }

        // Rolling 16-bit hash over the decoded bytes: multiply by 31, add the byte, keep the low
        // 16 bits.
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }

        // The expected hash is stored big-endian in the final two input bytes.
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != expected) {
            return "";
        }

        // A UTF-8 decoding failure also yields the empty string.
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a copy marked selected, with level set and each bonus shifted by (newLevel - level)
     * times a per-code step. For example, a code-8 bonus of 40 going from level 2 to 5 gets 40 +
     * 3*10 = 70. A negative delta lowers values, and codes not listed keep their value. The
     * receiver is untouched because copy creates new Bonus objects.
     */
    public final Card withLevel(int newLevel) {
        Card result = copy();
        result.selected = true;
        int delta = newLevel - result.level;
        // The copy is still marked selected even when the level is unchanged.
        if (delta == 0) {
            return result;
        }

        result.level = newLevel;
        if (result.bonuses != null) {
            for (int i = 0; i < result.bonuses.size(); i++) {
                Bonus b = (Bonus) result.bonuses.elementAt(i);
                if (b.type.code == 6 || b.type.code == 7) {
                    b.value += delta * 15;
                } else if (b.type.code == 8 || b.type.code == 9 || b.type.code == 19) {
                    b.value += delta * 10;
                } else if (b.type.code == 10 || b.type.code == 11 || b.type.code == 12
                        || b.type.code == 13 || b.type.code == 14 || b.type.code == 15
                        || b.type.code == 17 || b.type.code == 18 || b.type.code == 20) {
                    b.value += delta * 5;
                } else if (b.type.code == 21 || b.type.code == 22 || b.type.code == 23
                        || b.type.code == 24 || b.type.code == 25 || b.type.code == 26) {
                    b.value += delta * 150;
                } else if (b.type.code == 16) {
                    b.value += delta * 3;
                }
            }
        }
        return result;
    }

    /**
     * Same test as hasBonus(155).
     */
    public final boolean hasSpecialBonus() {
        if (bonuses != null) {
            for (int i = 0; i < bonuses.size(); i++) {
                if (((Bonus) bonuses.elementAt(i)).type.code == 155) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Buckets def.tier as follows: 1–19 gives 4, 20–39 gives 8, 40–49 gives 12, 50–59 gives 14.
     * Zero, negative tiers and tiers of 60 or more all fall through to 16.
     */
    public final int getMaxSlots() {
        if (def.tier > 0 && def.tier < 20) {
            return 4;
        } else if (def.tier >= 20 && def.tier < 40) {
            return 8;
        } else if (def.tier >= 40 && def.tier < 50) {
            return 12;
        } else if (def.tier >= 50 && def.tier < 60) {
            return 14;
        }
        return 16;
    }

    public final boolean isSpecialType() {
        return type == 20 || type == 21 || type == 22 || type == 23
                || type == 24 || type == 25 || type == 26
                || type == 27 || type == 28 || type == 29
                || type == 16 || type == 17 || type == 18 || type == 19
                || type == 2 || type == 6 || type == 8 || type == 34;
    }

    /**
     * Value of the first bonus with code 85; -1 when there is no such bonus or bonuses is null.
     */
    public final int getBonusLimit() {
        if (bonuses != null) {
            for (int i = 0; i < bonuses.size(); i++) {
                if (((Bonus) bonuses.elementAt(i)).type.code == 85) {
                    return ((Bonus) bonuses.elementAt(i)).value;
                }
            }
        }
        return -1;
    }

    public final boolean isTypeFourteen() {
        return type == 14;
    }

    /**
     * Matches on BonusType.category, not on code, unlike hasBonus.
     */
    public final int countBonusType(int category) {
        int count = 0;
        if (bonuses != null) {
            for (int i = 0; i < bonuses.size(); i++) {
                if (((Bonus) bonuses.elementAt(i)).type.category == category) {
                    count++;
                }
            }
        }
        return count;
    }

    public final boolean isInRange() {
        return 29 <= def.state && def.state <= 33;
    }

    public final boolean isAnyType() {
        // True if any of the five type predicates holds for this card's own type field.
        return isSpecialType() || isTypeFourteen() || isLocked() || isTypeThirtyTwo() || isTypeThirtyFour();
    }

    /**
     * The new card shares def and each BonusType, but gets fresh Bonus objects carrying only type
     * and value. Fields such as power, stock, visible, owner, icon, duration, startTime and
     * lastUpdate keep their constructor defaults.
     */
    public final Card copy() {
        Card c = new Card();
        c.def = def;
        if (bonuses != null) {
            c.bonuses = new ObjectList();
            for (int i = 0; i < bonuses.size(); i++) {
                Bonus b = new Bonus();
                b.type = ((Bonus) bonuses.elementAt(i)).type;
                b.value = ((Bonus) bonuses.elementAt(i)).value;
                c.bonuses.addElement(b);
            }
        }
        c.upkeep = upkeep;
        c.baseYield = baseYield;
        c.cost = cost;
        c.extraYield = extraYield;
        c.timestamp = timestamp;
        c.selected = selected;
        c.rewardB = rewardB;
        c.level = level;
        c.rank = rank;
        c.tier = tier;
        c.rewardA = rewardA;
        c.baseCost = baseCost;
        c.rewardC = rewardC;
        c.type = type;
        c.flagged = flagged;
        return c;
    }

    // ---- Type queries ----

    public final boolean isBasic() {
        return def.state >= 0 && def.state <= 15;
    }

    /**
     * timestamp is taken as epoch milliseconds. Calendar.MONTH is zero-based, hence the +1. Hour
     * and minute are joined with no separator and no zero padding.
     */
    public final String formatDate() {
        if (timestamp <= 0) {
            return StringTable.noTimeText;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        cal.setTime(new Date(timestamp));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        return day + "/" + month + "/" + year + " " + hour + "" + minute + "'";
    }

    public final boolean isMaxLevel() {
        // True only when level equals the slot count that getMaxSlots derives from the
        // definition's tier.
        return getMaxSlots() == level;
    }

    public final boolean isTypeThirtyFour() {
        return type == 34;
    }

    public final boolean isTypeGroup() {
        return type == 5 || type == 3 || type == 4 || type == 39;
    }

    public final boolean isDefType34() {
        return def.state == 34;
    }

    public final boolean isTypeThirtyTwo() {
        return type == 32;
    }

    public final boolean hasBonus(int code) {
        if (bonuses != null) {
            for (int i = 0; i < bonuses.size(); i++) {
                if (((Bonus) bonuses.elementAt(i)).type.code == code) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Formatting ----

    public final String formatRemaining() {
        if (timestamp <= 0) {
            return StringTable.noTimeText;
        }
        if (timestamp / 1000 >= 2592000) {
            return (timestamp / 1000) / 2592000 + " " + StringTable.monthsUnit;
        } else if (timestamp / 1000 >= 604800) {
            return (timestamp / 1000) / 604800 + " " + StringTable.weeksUnit;
        } else if (timestamp / 1000 >= 86400) {
            return (timestamp / 1000) / 86400 + " " + StringTable.daysUnit;
        } else if (timestamp / 1000 >= 3600) {
            return (timestamp / 1000) / 3600 + " " + StringTable.hoursUnit;
        } else if (timestamp / 1000 >= 60) {
            return (timestamp / 1000) / 60 + " " + StringTable.minutesUnit;
        }
        return "";
    }

    public final boolean isEvenType() {
        // Only the even states 0 to 8; larger even states return false.
        return def.state == 0 || def.state == 2 || def.state == 4 || def.state == 6 || def.state == 8;
    }

    public final boolean isTypeSeven() {
        return type == 7 || type == 9;
    }
}
