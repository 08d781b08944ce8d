/*
 * Integer math helpers: degree-based sine, cosine and arctangent lookups, random numbers,
 * distance, string splitting and a countdown formatter. sin and cos reflect any angle into the 0
 * to 90 range of sinTable and cosTable, and scaledSin and scaledCos treat those table values as
 * fractions of 1024. initTables derives cosTable and tanTable from sinTable, so it must run before
 * cos, scaledCos or angleOf.
 */
package app.strings2;

import java.util.Random;

public final class MathUtil {
	private static Random random;

	static {
		MathUtil.random = new Random();
	}

	public static int randomRange(final int min, final int max) {
		// Returns a value in [min, max); max must exceed min, or Random.nextInt throws.
		return min + MathUtil.random.nextInt(max - min);
	}

	private static int[] tanTable;
	private static short[] sinTable;
	private static short[] cosTable;

	public static final int angleOf(final int dx, final int dy) {
		// A vertical vector gives 90 for positive dy and 270 otherwise, the zero vector included.
		if (dx == 0) {
			return (dy > 0) ? 90 : 270;
		}
		// ratio is |dy/dx| scaled by 1024, and the first whole degree whose tangent reaches it is
		// taken, then mapped to its quadrant: dx 10, dy -10 gives ratio 1024, about 45 degrees,
		// then 360-45 = 315.
		final int ratio = Math.abs((dy << 10) / dx);
		int angle = 0;
		for (int i = 0; i <= 90; ++i) {
			if (MathUtil.tanTable[i] >= ratio) {
				angle = i;
				break;
			}
		}
		if (dy >= 0 && dx < 0) {
			angle = 180 - angle;
		}
		if (dy < 0 && dx < 0) {
			angle += 180;
		}
		if (dy < 0 && dx >= 0) {
			angle = 360 - angle;
		}
		return angle;
	}

	public static void resetGraphics(final ScaledGraphics g) {
		g.translate(-g.getOffsetX(), -g.getOffsetY());
		g.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
	}

	public static final int normalizeAngle(int angle) {
		// Corrects by only one turn, so inputs in [-360, 720) land in [0, 360); 725 would give
		// 365.
		if (angle >= 360) {
			angle -= 360;
		}
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	public static int absolute(final int val) {
		return (val > 0) ? val : (-val);
	}

	public static final int cos(final int angle) {
		final int normalized = normalizeAngle(angle);
		if (normalized >= 0 && normalized < 90) {
			return MathUtil.cosTable[normalized];
		}
		if (normalized >= 90 && normalized < 180) {
			// Reflects into the first quadrant with that quadrant's sign: cos(120) is
			// -cosTable[60] and cos(300) is cosTable[60].
			return -MathUtil.cosTable[180 - normalized];
		}
		if (normalized >= 180 && normalized < 270) {
			return -MathUtil.cosTable[normalized - 180];
		}
		return MathUtil.cosTable[360 - normalized];
	}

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

	public static void initTables() {
		MathUtil.cosTable = new short[91];
		MathUtil.tanTable = new int[91];
		for (int i = 0; i <= 90; ++i) {
			// cosTable mirrors sinTable; where cosine is zero, the tangent is set to
			// Integer.MAX_VALUE rather than dividing by zero.
			MathUtil.cosTable[i] = MathUtil.sinTable[90 - i];
			if (MathUtil.cosTable[i] == 0) {
				MathUtil.tanTable[i] = Integer.MAX_VALUE;
			} else {
				MathUtil.tanTable[i] = (MathUtil.sinTable[i] << 10) / MathUtil.cosTable[i];
			}
		}
	}

	public static int scaledSin(int angle, final int scale_1024) {
		angle = normalizeAngle(angle);
		final int sinVal = sin(angle);
		return sinVal * scale_1024 >> 10;
	}

	public static int randomInt(final int max) {
		return MathUtil.random.nextInt(max);
	}

	public static int scaledCos(int angle, final int scale_1024) {
		angle = normalizeAngle(angle);
		final int cosVal = cos(angle);
		return cosVal * scale_1024 >> 10;
	}

	// Integer square root of the squared distance by Newton iteration
	public static int distance(final int x1, final int y1, final int x2, final int y2) {
		final int squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
		// A sum of 0, or an overflowed negative sum, returns 0.
		if (squared <= 0) {
			return 0;
		}
		// Starts at half the squared distance and stops once a step changes by at most 1: for
		// (0,0) to (3,4), 25 goes 13, 6, 5 and returns 5.
		int root = (squared + 1) / 2;
		int previous;
		do {
			previous = root;
			root = root / 2 + squared / (root << 1);
		} while (Math.abs(previous - root) > 1);
		return root;
	}

	public static String[] splitString(final String src, final String delimiter, int index) {
		// Recurses past each delimiter, allocates index+1 slots at the deepest call and fills them
		// while unwinding, so call it with index 0; "a,b" with "," gives ["a", "b"], and a
		// trailing delimiter adds a final empty entry.
		int pos = src.indexOf(delimiter);
		String[] parts;
		if (pos >= 0) {
			parts = splitString(src.substring(pos + delimiter.length()), delimiter, index + 1);
		} else {
			parts = new String[index + 1];
			pos = src.length();
		}
		parts[index] = src.substring(0, pos);
		return parts;
	}

	public static String formatTimeLeft(final long time_seconds, final int delayMs) {
		String result = "";
		// The first argument is added to delayMs and compared with System.currentTimeMillis, so it
		// is used as milliseconds before the result is cut to whole seconds.
		final long remaining = (time_seconds + delayMs - System.currentTimeMillis()) / 1000L;
		if (remaining <= 0L) {
			return result;
		}
		long days = 0L;
		long hours = 0L;
		long minutes = 0L;
		long seconds = remaining;
		// Only the two largest units are kept: 3725 seconds gives 1 hour and 2 minutes, and
		// seconds are dropped once hours are shown.
		if (remaining >= 86400L) {
			days = remaining / 86400L;
			hours = remaining % 86400L / 3600L;
		} else if (remaining >= 3600L) {
			hours = remaining / 3600L;
			minutes = remaining % 3600L / 60L;
		} else if (remaining >= 60L) {
			minutes = remaining / 60L;
			seconds = remaining % 60L;
		}
		if (days > 0L) {
			if (days >= 10L) {
				result = ((hours < 1L) ? (days + "") : ((hours < 10L) ? (days + "" + hours + "") : (days + "" + hours + "")));
			} else if (days < 10L) {
				result = ((hours < 1L) ? (days + "") : ((hours < 10L) ? (days + "" + hours + "") : (days + "" + hours + "")));
			}
		} else if (hours > 0L) {
			if (hours >= 10L) {
				result = ((minutes < 1L) ? (hours + "") : ((minutes < 10L) ? (hours + "" + minutes + "") : (hours + "" + minutes + "")));
			} else if (hours < 10L) {
				result = ((minutes < 1L) ? (hours + "") : ((minutes < 10L) ? (hours + "" + minutes + "") : (hours + "" + minutes + "")));
			}
		} else if (minutes > 0L) {
			if (minutes >= 10L) {
				if (seconds >= 10L) {
					result = minutes + "" + seconds + "";
				} else if (seconds < 10L) {
					result = minutes + "" + seconds + "";
				}
			} else if (minutes < 10L) {
				if (seconds >= 10L) {
					result = minutes + "" + seconds + "";
				} else if (seconds < 10L) {
					result = minutes + "" + seconds + "";
				}
			}
		} else {
			// Under a minute, seconds are zero-padded to two digits.
			result = ((seconds < 10L) ? ("0" + seconds + "") : (seconds + ""));
		}
		return result;
	}

	static {
		sinTable = new short[] { };
	}
}
