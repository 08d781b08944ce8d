/*
 * Integer trigonometry and small helpers. Angles are whole degrees. Sine, cosine and tangent are
 * looked up in tables as fixed-point values scaled by 1024. sinTable must have entries 0..90, and
 * initTables must run before cosFixed, arcTan2 or the scaled helpers, because it builds cosTable
 * and tanTable from sinTable. sinFixed and cosFixed map any angle within one turn onto the first
 * quadrant by symmetry. The file also has a recursive string splitter, random helpers, an integer
 * distance and a countdown formatter.
 */
package game3;

import java.util.Random;

public final class MathUtil {

    /**
     * Shared generator for randomRange and randomInt.
     */
    private static Random random = new Random();

    // 1024 배율 고정소수점 코사인 표 (0~90도)
    private static short[] cosTable;

    // 1024 배율 고정소수점 사인 표
    private static short[] sinTable = {};

    // 각도별 탄젠트 값 (1024 배율)
    private static int[] tanTable;

    /**
     * Returns the angle of the vector (x, y) in degrees, from 0 to 360. It finds the first
     * tabulated tangent that is not below |y/x| * 1024, then moves that angle into the right
     * quadrant. Example: x=-10, y=10 gives ratio 1024, the tangent near 45 degrees, and since y >=
     * 0 and x < 0 the result is 180 minus that angle. When x is 0 the result is 90 for positive y
     * and 270 otherwise, including y=0.
     */
    public static final int arcTan2(int x, int y) {
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }

        // Integer division truncates, so a tiny |y| relative to x gives ratio 0 and angle 0. With
        // y < 0 and x >= 0, that angle becomes 360. y << 10 only fits in an int while |y| is below
        // 2^21.
        int ratio = Math.abs((y << 10) / x);
        int angle = 0;

        for (int k = 0; k <= 90; k++) {
            if (tanTable[k] >= ratio) {
                angle = k;
                break;
            }
        }

        if (y >= 0) {
            if (x < 0) {
                return 180 - angle;
            }
        }

        if (y < 0) {
            if (x < 0) {
                return 180 + angle;
            }
        }

        if (y < 0) {
            if (x >= 0) {
                return 360 - angle;
            }
        }

        return angle;
    }

    /**
     * Undoes any accumulated translation and resets the clip to the full screen, so later drawing
     * starts in screen coordinates.
     */
    public static void resetView(ScaledGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Example: 200 degrees is in the third quadrant and returns -sinTable[20].
     */
    public static final int sinFixed(int angle) {
        angle = normalizeAngle(angle);

        if (angle >= 0 && angle < 90) {
            return sinTable[angle];
        } else if (angle >= 90 && angle < 180) {
            return sinTable[180 - angle];
        } else if (angle >= 180 && angle < 270) {
            return -sinTable[angle - 180];
        } else {
            return -sinTable[360 - angle];
        }
    }

    /**
     * Example: 300 degrees returns cosTable[60], which is positive because cosine is positive in
     * the fourth quadrant.
     */
    public static final int cosFixed(int angle) {
        angle = normalizeAngle(angle);

        if (angle >= 0 && angle < 90) {
            return cosTable[angle];
        } else if (angle >= 90 && angle < 180) {
            return -cosTable[180 - angle];
        } else if (angle >= 180 && angle < 270) {
            return -cosTable[angle - 180];
        } else {
            return cosTable[360 - angle];
        }
    }

    /**
     * Multiplies radius by the scaled sine and shifts right by 10 to divide by 1024. Example: a
     * sine of 512 with radius 100 gives 50.
     */
    public static int scaledSin(int angle, int radius) {
        angle = normalizeAngle(angle);
        return sinFixed(angle) * radius >> 10;
    }

    public static int scaledCos(int angle, int radius) {
        angle = normalizeAngle(angle);
        return cosFixed(angle) * radius >> 10;
    }

    /**
     * Adds or removes at most one turn, so input must lie in -360..719. For example, 720 becomes
     * 360 and -400 becomes -40, both outside the table range.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    public static int abs(int a) {
        return a > 0 ? a : -a;
    }

    // 구분자로 나눈 조각을 재귀로 모아 배열로 반환
    public static String[] split(String text, String separator, int index) {
        int pos;
        String[] parts;
        // Each separator found recurses on the rest of the text with index + 1. The deepest call,
        // which finds none, sizes the array to the piece count, and each level fills its own slot
        // on the way back. Example: split("a,b,c", ",", 0) gives {"a","b","c"}, and a trailing
        // separator gives an empty last piece. Starting index above 0 leaves the lower slots null.
        if ((pos = text.indexOf(separator)) >= 0) {
            parts = split(text.substring(pos + separator.length()), separator, index + 1);
        } else {
            parts = new String[index + 1];
            pos = text.length();
        }
        parts[index] = text.substring(0, pos);
        return parts;
    }

    /**
     * cosTable mirrors sinTable, since cos i = sin(90 - i). tanTable holds sin / cos scaled by
     * 1024, and a zero cosine entry stores Integer.MAX_VALUE, which any ratio in arcTan2 reaches.
     */
    public static void initTables() {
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

    /**
     * min is included and max is excluded. max must be greater than min, because Random.nextInt
     * throws for a bound of zero or less.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    // 정수 제곱근(뉴턴법)으로 두 점 사이 거리 계산
    public static int distance(int x1, int y1, int x2, int y2) {
        int sq = 0;
        int prev = 0;

        sq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);

        if (sq <= 0) {
            return 0;
        } else {
            // Newton's step g = g/2 + sq/(2g) starts near sq/2 and stops once two guesses differ
            // by at most 1. Example: points 3 and 4 apart give sq=25, and the guesses go 13, 6, 5,
            // so the result is 5. The same point twice gives sq=0 and returns 0.
            int guess = (sq + 1) / 2;
            do {
                prev = guess;
                guess = guess / 2 + sq / (guess << 1);
            } while (Math.abs(prev - guess) > 1);

            return guess;
        }
    }

    public static String formatCountdown(long endTime, int totalSeconds) {
        // totalSeconds is added to a millisecond time as it stands, and the sum is divided by
        // 1000. A result of zero or less returns "".
        long second = (endTime + totalSeconds - System.currentTimeMillis()) / 1000;

        String s = "";

        if (second <= 0) {
            return s;
        }

        // white holds days, grey hours, black minutes and times seconds. black and times start as
        // total minutes and total seconds, and the matching range branch narrows them.
        long white = 0;
        long grey = 0;
        long black = second / 60;
        long times = second;

        if (second >= 86400) {
            white = second / 86400;
            grey = (second % 86400) / 3600;
        } else if (second >= 3600) {
            grey = second / 3600;
            black = (second % 3600) / 60;
        } else if (second >= 60) {
            black = second / 60;
            times = second % 60;
        } else {
            times = second;
        }

        // Pieces are joined with no separator, and only the bare-seconds case is padded. Example:
        // 3725 seconds is 1 hour 2 minutes and gives "12". Also, 45 seconds gives "45" and 7 gives
        // "07".
        if (white > 0) {
            if (white >= 10) {
                if (grey < 1) {
                    s = white + "";
                } else if (grey < 10) {
                    s = white + "" + grey + "";
                } else if (grey >= 10) {
                    s = white + "" + grey + "";
                }
            } else {
                if (white >= 10) {
                    return s;
                }
                if (grey < 1) {
                    s = white + "";
                } else if (grey < 10) {
                    s = white + "" + grey + "";
                } else if (grey >= 10) {
                    s = white + "" + grey + "";
                }
            }
        } else if (grey > 0) {
            if (grey >= 10) {
                if (black < 1) {
                    s = grey + "";
                } else if (black < 10) {
                    s = grey + "" + black + "";
                } else if (black >= 10) {
                    s = grey + "" + black + "";
                }
            } else {
                if (grey >= 10) {
                    return s;
                }
                if (black < 1) {
                    s = grey + "";
                } else if (black < 10) {
                    s = grey + "" + black + "";
                } else if (black >= 10) {
                    s = grey + "" + black + "";
                }
            }
        } else if (black > 0) {
            if (black >= 10) {
                if (times >= 10) {
                    s = black + "" + times + "";
                } else {
                    if (times >= 10) {
                        return s;
                    }
                    s = black + "" + times + "";
                }
            } else {
                if (black >= 10) {
                    return s;
                }
                if (times >= 10) {
                    s = black + "" + times + "";
                } else {
                    if (times >= 10) {
                        return s;
                    }
                    s = black + "" + times + "";
                }
            }
        } else if (times < 10) {
            s = "0" + times + "";
        } else {
            s = times + "";
        }

        return s;
    }
}
