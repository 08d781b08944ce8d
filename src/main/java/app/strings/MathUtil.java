/*
 * Integer math helpers for whole-degree angles with trig values scaled by 1024: sine and cosine
 * come from quarter-wave tables folded by quadrant, and angleOf inverts tangents by a linear
 * search. initTables must run before cosOf, scaledCos or angleOf, because it builds the cosine and
 * tangent tables from sinTable. Also holds a shared Random for range picks, an integer distance, a
 * recursive string splitter, a remaining-time formatter and a canvas reset.
 */
package app.strings;

import java.util.Random;

public final class MathUtil {
    private static short[] cosTable;
    private static int[] tanTable;
    private static short[] sinTable;

    private static Random random;

    static {
        sinTable = new short[]{};
        random = new Random();
    }

    public static int randomRange(int min, int max) {
        // The result lies in [min, max); max must exceed min, or nextInt throws.
        return min + random.nextInt(max - min);
    }

    public static final int angleOf(int z, int v) {
        if (z != 0) {
            // ratio is |v/z| in 1024ths, and the first table entry at or above it gives a
            // reference angle from 0 to 90; a ratio beyond every entry falls back to 0.
            int ratio = Math.abs((v << 10) / z);
            int index = 0;
            while (index <= 90) {
                if (tanTable[index] >= ratio)
                    break;
                index++;
            }
            if (index > 90) {
                index = 0;
            }
            int angle = index;
            // The signs pick the quadrant: z<0 with v>=0 gives 180-index, both negative give
            // 180+index, and z>=0 with v<0 gives 360-index; z=-100, v=100 with index 45 gives 135.
            if (v >= 0 && z < 0) {
                angle = 180 - index;
            }
            if (v < 0 && z < 0) {
                angle += 180;
            }
            if (v < 0 && z >= 0) {
                angle = 360 - angle;
            }
            return angle;
        }
        // On the vertical axis (z=0), positive v gives 90, and zero or negative v gives 270.
        return (v > 0) ? 90 : 270;
    }

    public static void resetCanvas(ScaledGraphics g2) {
        // Undoes the accumulated translation and restores a full-screen clip.
        g2.translate(-g2.getOffsetX(), -g2.getOffsetY());
        g2.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static int randomInt(int a) {
        return random.nextInt(a);
    }

    public static int scaledSin(int angle, int scale) {
        angle = normalizeAngle(angle);
        // Table values are in 1024ths, so >>10 rescales: a table value of 512 with scale 100 gives
        // 51200>>10 = 50.
        return (sinOf(angle) * scale) >> 10;
    }

    public static final int normalizeAngle(int angle) {
        // Corrects by one turn only: 400 becomes 40, but 800 becomes 440.
        if (angle >= 360)
            angle -= 360;
        if (angle < 0)
            angle += 360;
        return angle;
    }

    // Integer square root of the squared distance, by Newton iteration.
    public static int distance(int x1, int y1, int x2, int y2) {
        int b;
        int i = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (i <= 0)
            return 0;
        // Newton steps start from i/2 rounded up and stop when successive estimates differ by at
        // most 1; for i=25 the estimates run 13, 6, 5 and 5 is returned.
        int j = (i + 1) / 2;
        do {
            b = j;
            j = j / 2 + i / (j << 1);
        } while (Math.abs(b - j) > 1);
        return (j);
    }

    public static int absValue(int val) {
        return (val > 0) ? val : -val;
    }

    public static int scaledCos(int angle, int scale) {
        angle = normalizeAngle(angle);
        return (cosOf(angle) * scale) >> 10;
    }

    public static String[] splitString(String str, String delim, int i) {
        int j = 0;
        String[] result;
        if ((j = str.indexOf(delim)) >= 0) {
            // Recurses on the tail first, so the array is allocated once at the deepest level with
            // i+1 slots and each level fills its own slot on return; a trailing delimiter yields a
            // final empty element, as in "a," giving {"a", ""}.
            result = splitString(str.substring(j + delim.length()), delim, i + 1);
        } else {
            result = new String[i + 1];
            j = str.length();
        }
        result[i] = str.substring(0, j);
        return result;
    }

    public static final int cosOf(int angle) {
        angle = normalizeAngle(angle);
        // Folds into 0..90: cosine is negated in the second and third quadrants, and 360-angle is
        // read for the fourth.
        return (angle >= 0 && angle < 90) ? cosTable[angle] :
                (angle >= 90 && angle < 180) ? -(cosTable[180 - angle]) :
                        (angle >= 180 && angle < 270) ? -(cosTable[angle - 180]) :
                                (cosTable[360 - angle]);
    }

    public static final int sinOf(int angle) {
        angle = normalizeAngle(angle);
        // Sine keeps its sign in the first two quadrants and is negated in the third and fourth.
        return (angle >= 0 && angle < 90) ? sinTable[angle] :
                (angle >= 90 && angle < 180) ? (sinTable[180 - angle]) :
                        (angle >= 180 && angle < 270) ? -(sinTable[angle - 180]) :
                                -(sinTable[360 - angle]);
    }

    public static String formatRemaining(long j, int k) {
        String str = "";
        // Seconds remaining until time j+k in milliseconds; if that moment has passed or is now,
        // the method returns at once.
        long total = (j + (long) k - System.currentTimeMillis()) / 1000L;
        if (total <= 0L)
            return "";
        long days = 0L;
        long hours = 0L;
        long minutes = total / 60L;
        long seconds = total;
        // Only the two largest units are worked out for the chosen tier: 3725 seconds gives hours
        // 1 and minutes 2, and under a minute only seconds are used.
        if (total >= 86400L) {
            days = total / 86400L;
            hours = total % 86400L / 3600L;
        } else if (total >= 3600L) {
            hours = total / 3600L;
            minutes = total % 3600L / 60L;
        } else if (total >= 60L) {
            minutes = total / 60L;
            seconds = total % 60L;
        } else {
            seconds = total;
        }
        if (days > 0L) {
            if (days >= 10L) {
                str = (hours >= 1L)
                        ? (hours < 10L)
                        ? (days + "" + hours + "")
                        : (days + "" + hours + "")
                        : (days + "");
            } else if (days < 10L) {
                str = (hours >= 1L)
                        ? (hours < 10L)
                        ? (days + "" + hours + "")
                        : (days + "" + hours + "")
                        : (days + "");
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                str = (minutes >= 1L)
                        ? (minutes < 10L)
                        ? (hours + "" + minutes + "")
                        : (hours + "" + minutes + "")
                        : (hours + "");
            } else if (hours < 10L) {
                str = (minutes >= 1L)
                        ? (minutes < 10L)
                        ? (hours + "" + minutes + "")
                        : (hours + "" + minutes + "")
                        : (hours + "");
            }
        } else if (minutes > 0L) {
            if (minutes >= 10L) {
                str = (seconds >= 10L) ? (minutes + "" + seconds + "") :
                        (seconds < 10L) ? (minutes + "" + seconds + "") : "";
            } else if (minutes < 10L) {
                str = (seconds >= 10L) ? (minutes + "" + seconds + "") :
                        (seconds < 10L) ? (minutes + "" + seconds + "") : "";
            }
        } else {
            // Single-digit seconds get a leading zero, so 7 becomes "07".
            str = (seconds >= 10L) ? (seconds + "") : (seconds < 10L) ? ("0" + seconds + "") : "";
        }
        return (str);
    }

    public static void initTables() {
        // cosTable[i] is sinTable[90-i], and tanTable holds sin/cos in 1024ths, with
        // Integer.MAX_VALUE where cos is 0 so that angleOf's search can stop there.
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            cosTable[i] = sinTable[90 - i];
            if (cosTable[i] == 0) {
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }
}
