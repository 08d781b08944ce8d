/*
 * Integer-only math helpers: degree-based sine, cosine and arctangent built from 91-entry
 * quarter-wave tables, a Newton-iteration distance, random numbers from one shared generator, a
 * recursive string splitter, a countdown formatter and a painter reset. Table values are treated
 * as fractions of 1024, since the scaled forms shift right by 10. initTables derives cosTable and
 * atanTable from sinTable and must run before cos, scaledCos or angleOf. sin and cos fold any
 * angle into the first quadrant and restore the sign, while angleOf searches atanTable linearly
 * and then maps the result into the right quadrant.
 */
package game.core;

import java.util.Random;

public final class MathUtil {
    private static Random random = new Random();
    /**
     * Index i holds the tangent of i degrees times 1024, as built by initTables; angleOf takes the
     * first entry at least as large as its ratio.
     */
    private static int[] atanTable;
    private static short[] cosTable;
    /**
     * Read at indices 0 to 90 by sin and initTables, so 91 entries are needed before either is
     * used.
     */
    private static short[] sinTable = new short[] {};

    /**
     * The result runs from min inclusive to max exclusive, and max must exceed min because
     * Random.nextInt throws on a bound of zero or less.
     */
    public static int randomRange(final int min, final int max) {
        return min + MathUtil.random.nextInt(max - min);
    }

    public static final int angleOf(final int dx, final int dy) {
        if (dx != 0) {
            // Scales |dy/dx| by 1024 to match atanTable, and a dy beyond about two million
            // overflows the shift. With dx -10 and dy 10 the ratio is 1024, the tangent of 45
            // degrees times 1024.
            final int ratio = Math.abs((dy << 10) / dx);
            int baseAngle = 0;
            for (int i = 0; i <= 90; ++i) {
                if (MathUtil.atanTable[i] >= ratio) {
                    baseAngle = i;
                    break;
                }
            }
            // baseAngle is the first-quadrant angle, and the checks below mirror it by the signs
            // of dx and dy: 45 becomes 135 for dx < 0 and dy >= 0, 225 when both are negative, and
            // 315 when only dy is negative.
            int angle = baseAngle;
            if (dy >= 0 && dx < 0) {
                angle = 180 - baseAngle;
            }
            if (dy < 0 && dx < 0) {
                angle += 180;
            }
            if (dy < 0 && dx >= 0) {
                angle = 360 - angle;
            }
            return angle;
        }
        // A dx of zero with positive dy gives 90; zero or negative dy gives 270.
        return (dy > 0) ? 90 : 270;
    }

    /**
     * Undoes the painter's current translation so drawing starts at the screen corner again, then
     * clips to the whole screen.
     */
    public static void resetView(final Graphics2 painter) {
        painter.translate(-painter.getOriginX(), -painter.getOriginY());
        painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static int randomInt(final int bound) {
        return MathUtil.random.nextInt(bound);
    }

    public static int scaledSin(final int fixedAngle, final int scalar) {
        // Multiplies by scalar, then divides by 1024 with an arithmetic shift that rounds toward
        // negative infinity. Normalizing here and again inside sin fully reduces angles from -720
        // to 1079.
        return sin(normalizeAngle(fixedAngle)) * scalar >> 10;
    }

    /**
     * Adds or subtracts 360 at most once, so only inputs from -360 to 719 end in 0..359; 725 gives
     * 365.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        int normalized;
        if ((normalized = angle) < 0) {
            normalized += 360;
        }
        return normalized;
    }

    // Integer square root of the squared distance, approximated iteratively.
    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        final int squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        // Sums that overflow to a negative value also land here and give 0.
        if (squared <= 0) {
            return 0;
        }
        int estimate = (squared + 1) / 2;
        int previous;
        do {
            previous = estimate;
            // Newton step for the square root, with both halves divided separately in integer
            // math. For points 3 and 4 apart, squared is 25, and the estimates run 13, 6, 5; the
            // step is then 1, so the loop stops and returns 5. Stopping at a step of 1 can leave
            // the result one off, so a squared value of 1 gives 0.
            estimate = estimate / 2 + squared / (estimate << 1);
        } while (Math.abs(previous - estimate) > 1);
        return estimate;
    }

    /**
     * Zero and negative values take the negation path, and Integer.MIN_VALUE negates to itself.
     */
    public static int abs(final int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static int scaledCos(final int fixedAngle, final int scalar) {
        return cos(normalizeAngle(fixedAngle)) * scalar >> 10;
    }

    /**
     * Call with index 0. Each level cuts off the text before the first separator and recurses on
     * the rest with index + 1. The deepest level finds no separator and sizes the array to the
     * number of levels, and each level fills its own slot on the way back, so "a,b" split on ","
     * gives {"a","b"}. The separator must be non-empty.
     */
    public static String[] splitString(final String text, final String separator, final int index) {
        String[] parts;
        int splitAt;
        if ((splitAt = text.indexOf(separator)) >= 0) {
            parts = splitString(text.substring(splitAt + separator.length()), separator, index + 1);
        }
        else {
            parts = new String[index + 1];
            splitAt = text.length();
        }
        parts[index] = text.substring(0, splitAt);
        return parts;
    }

    /**
     * Reflects into 0..90: the second and third quadrants negate, and the fourth mirrors back with
     * a positive sign. 120 reads -cosTable[60], and 300 reads cosTable[60].
     */
    public static final int cos(final int angle) {
        final int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return MathUtil.cosTable[normalized];
        }
        if (normalized >= 90 && normalized < 180) {
            return -MathUtil.cosTable[180 - normalized];
        }
        if (normalized >= 180 && normalized < 270) {
            return -MathUtil.cosTable[normalized - 180];
        }
        return MathUtil.cosTable[360 - normalized];
    }

    /**
     * Same folding as cos, but the sign is positive in the first two quadrants and negative in the
     * last two, so 200 reads -sinTable[20].
     */
    public static final int sin(final int angle) {
        final int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return MathUtil.sinTable[normalized];
        }
        if (normalized >= 90 && normalized < 180) {
            return MathUtil.sinTable[180 - normalized];
        }
        if (normalized >= 180 && normalized < 270) {
            return -MathUtil.sinTable[normalized - 180];
        }
        return -MathUtil.sinTable[360 - normalized];
    }

    public static String formatRemaining(final long timestamp, final int extraTimeWindow) {
        String text = "";
        // Whole seconds left until timestamp plus extraTimeWindow milliseconds; at zero or less an
        // empty string is returned.
        final long seconds = (timestamp + extraTimeWindow - System.currentTimeMillis()) / 1000L;
        if (seconds <= 0L) {
            return "";
        }
        // Only the two largest units are kept: days with hours, hours with minutes, or minutes
        // with seconds. 3725 seconds yields 1 hour and 2 minutes. Values set outside their own
        // branch are never read by the output below.
        long days = 0L;
        long remainingHours = 0L;
        long remainingMinutes = seconds / 60L;
        long remainingSeconds = seconds;
        if (seconds >= 86400L) {
            days = seconds / 86400L;
            remainingHours = seconds % 86400L / 3600L;
        }
        else if (seconds >= 3600L) {
            remainingHours = seconds / 3600L;
            remainingMinutes = seconds % 3600L / 60L;
        }
        else if (seconds >= 60L) {
            remainingMinutes = seconds / 60L;
            remainingSeconds = seconds % 60L;
        }
        else {
            remainingSeconds = seconds;
        }
        // A zero smaller unit is dropped after days or hours, but minutes always carry their
        // seconds.
        if (days > 0L) {
            if (days >= 10L) {
                if (remainingHours < 1L) {
                    text = days + "";
                }
                else if (remainingHours < 10L) {
                    text = days + ""  + remainingHours + "";
                }
                else {
                    text = days + "" + remainingHours + "";
                }
            }
            else {
                if (days >= 10L) {
                    return text;
                }
                if (remainingHours < 1L) {
                    text = days + "";
                }
                else if (remainingHours < 10L) {
                    text = days + ""  + remainingHours + "";
                }
                else {
                    text = days + "" + remainingHours + "";
                }
            }
        }
        else if (remainingHours > 0L) {
            if (remainingHours >= 10L) {
                if (remainingMinutes < 1L) {
                    text = remainingHours + "";
                }
                else if (remainingMinutes < 10L) {
                    text = remainingHours + ""  + remainingMinutes + "";
                }
                else {
                    text = remainingHours + "" + remainingMinutes + "";
                }
            }
            else {
                if (remainingHours >= 10L) {
                    return text;
                }
                if (remainingMinutes < 1L) {
                    text = remainingHours + "";
                }
                else if (remainingMinutes < 10L) {
                    text = remainingHours + ""  + remainingMinutes + "";
                }
                else {
                    text = remainingHours + "" + remainingMinutes + "";
                }
            }
        }
        else if (remainingMinutes > 0L) {
            if (remainingMinutes >= 10L) {
                if (remainingSeconds >= 10L) {
                    text = remainingMinutes + "" + remainingSeconds + "";
                }
                else {
                    if (remainingSeconds >= 10L) {
                        return text;
                    }
                    text = remainingMinutes + "" + remainingSeconds + "";
                }
            }
            else {
                if (remainingMinutes >= 10L) {
                    return text;
                }
                if (remainingSeconds >= 10L) {
                    text = remainingMinutes + "" + remainingSeconds + "";
                }
                else {
                    if (remainingSeconds >= 10L) {
                        return text;
                    }
                    text = remainingMinutes + "" + remainingSeconds + "";
                }
            }
        }
        else {
            // Under a minute the seconds are padded to two digits, so 7 becomes "07".
            text = ((remainingSeconds < 10L) ? ("0" + remainingSeconds + "") : (remainingSeconds + ""));
        }
        return text;
    }

    /**
     * Builds cosTable as sinTable reversed, since cos i equals sin(90 - i), and atanTable as sine
     * over cosine scaled by 1024. Where the cosine is zero the entry is Integer.MAX_VALUE, so it
     * matches any ratio in angleOf without a division by zero.
     */
    public static void initTables() {
        MathUtil.cosTable = new short[91];
        MathUtil.atanTable = new int[91];
        for (int i = 0; i <= 90; ++i) {
            MathUtil.cosTable[i] = MathUtil.sinTable[90 - i];
            if (MathUtil.cosTable[i] == 0) {
                MathUtil.atanTable[i] = Integer.MAX_VALUE;
            }
            else {
                MathUtil.atanTable[i] = (MathUtil.sinTable[i] << 10) / MathUtil.cosTable[i];
            }
        }
    }
}
