/*
 * Produces text readouts of heap use and CPU load, at most one new sample every 500 ms, along with
 * a separate minute-based interval flag. getMemoryText and getCpuText both call refreshStats,
 * which either resamples or leaves the cached strings in place; any failure while sampling sets
 * the text to "-". The CPU reading comes from a management bean that initCpuBean looks up by
 * reflection once. The static initializer fills the method names and format patterns at class
 * load, before any sampling. markIntervalElapsed sets the flag once the interval has passed, and
 * consumeElapsedFlag reads it, clears it and restarts the timing.
 */
package app.strings2;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemStats {
	
	/**
	 * Time of the last resample; it starts at 0, so the first refresh always samples.
	 */
	private static long lastSampleMillis;
	
	private static String memoryText = "-";
	private static String cpuLoadText = "-";

	/**
	 * Set before the lookup runs, so a failed lookup is never retried.
	 */
	private static boolean beanLookupDone;
	private static Object osBean;
	private static Method cpuLoadMethod;
	
	/** Interval in minutes after which the elapsed flag is set. */
	public static int intervalMinutes = 1;
	/** Enables the interval check. */
	private static boolean enabled = true;
	
	/** Start of the current interval in millis. */
	private static long lastCheckMillis = System.currentTimeMillis();
	
	/** Set once the interval has elapsed; cleared by consumeElapsedFlag. */
	private static boolean intervalElapsed = false;
	
	public static void onUpdate(int interval, GameEvent event) {
	}
	
	public static String getMemoryText() {
		refreshStats();
		return memoryText;
	}
	
	public static String getCpuText() {
		refreshStats();
		return cpuLoadText;
	}
	
	private static void refreshStats() {
		long now = System.currentTimeMillis();
		// Calls within 500 ms of the last sample keep the cached texts: a sample at 1000 ms
		// followed by a call at 1400 ms returns early, while a call at 1500 ms resamples.
		if (now - lastSampleMillis < 500) return;
		lastSampleMillis = now;
		
		// Memory in use, in MB
		try {
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			// Used heap is total minus free; 64 MB total with 40 MB free gives 24.0 MB passed to
			// memoryFormat.
			long used = total - free;
			double usedMb = (double) used / 1024.0 / 1024.0;
			memoryText = String.format(Locale.US, memoryFormat, Double.valueOf(usedMb));
		} catch (Throwable t) {
			memoryText = "-";
		}
		
		// CPU load from the OS MXBean, when available
		try {
			initCpuBean();
			if (cpuLoadMethod != null && osBean != null) {
				// A result that is not a Double throws here, and the catch below turns that into
				// "-".
				double load = ((Double) cpuLoadMethod.invoke(osBean)).doubleValue();
				// A negative load means the platform has no reading available.
				if (load < 0) {
					cpuLoadText = "-";
				} else {
					// Load is a fraction scaled to a percentage: 0.25 becomes 25.0.
					cpuLoadText = String.format(Locale.US, cpuFormat, Double.valueOf(load * 100.0));
				}
			} else {
				cpuLoadText = "-";
			}
		} catch (Throwable t) {
			cpuLoadText = "-";
		}
	}
	
	/** Lazy resolution on first call. Guard boolean prevents rebinding forever. */
	private static void initCpuBean() {
		if (beanLookupDone) return;
		beanLookupDone = true;
		try {
			Class mgmt = Class.forName("java.lang.management.ManagementFactory");
			Method getBean = mgmt.getMethod(getMXBeanMethod, new Class[0]);
			Object bean = getBean.invoke(null, new Object[0]);
			
			// com.sun.management.OperatingSystemMXBean instance?
			Class sunIface = Class.forName("com.sun.management.OperatingSystemMXBean");
			// The method is bound only when the bean implements the com.sun interface; otherwise
			// both fields stay null and the CPU text is "-".
			if (sunIface.isInstance(bean)) {
				cpuLoadMethod = sunIface.getMethod(getCpuLoadMethod, new Class[0]);
				osBean = bean;
			}
		} catch (Throwable t) {
			// Clearing both fields makes refreshStats treat the CPU reading as unavailable.
			cpuLoadMethod = null;
			osBean = null;
		}
	}
	
	/** Called per tick. Once the interval has passed since the last reset, set flag. */
	public static void markIntervalElapsed() {
		// Returns early while disabled or already set, so a set flag stays set until it is
		// consumed.
		if (!enabled || intervalElapsed) return;
		long now = System.currentTimeMillis();
		// The limit is computed in long so large minute values do not overflow; 1 minute gives
		// 60000 ms.
		if (now - lastCheckMillis >= (long) intervalMinutes * 60L * 1000L) {
			intervalElapsed = true;
		}
	}
	
	/** Returns the flag, clears it and restarts the interval. */
	public static boolean consumeElapsedFlag() {
		boolean was = intervalElapsed;
		// Restarts the interval on every call, whether or not the flag was set.
		lastCheckMillis = System.currentTimeMillis();
		if (was) intervalElapsed = false;
		return was;
	}
	
	// === String handling ===
	
	private static String getMXBeanMethod;
	private static String getCpuLoadMethod;
	private static String memoryFormat;
	private static String cpuFormat;
	
	static {
		initEncodedStrings();
	}
	private static void initEncodedStrings() {
		getMXBeanMethod = decodeString(new byte[]{0x24, (byte)0xEA, (byte)0xAA, (byte)0xCA, (byte)0xD7, 0x61, (byte)0xAA, (byte)0xF2, 0x00, (byte)0xC2, 0x1C, (byte)0xE1, 0x62, (byte)0xDD, (byte)0xFB, 0x3B, (byte)0xF2, 0x42, 0x73, 0x23, (byte)0xD5, 0x31, (byte)0xED, (byte)0x97, (byte)0xB9, 0x15});
		getCpuLoadMethod = decodeString(new byte[]{});
		memoryFormat = decodeString(new byte[]{});
		cpuFormat = decodeString(new byte[]{});
	}
	private static String decodeString(byte[] encoded) {
		// The last two bytes hold a checksum and are not part of the text.
		int len = encoded.length - 2;
		byte[] key = new byte[]{};
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) {
			int b = encoded[i] & 0xFF;
			b ^= (i * 13) & 0xFF;
			b ^= key[(i * 7 + 3) & 0x0F] & 0xFF;
			b -= key[i & 0x0F] & 0xFF;
			buf[i] = (byte)(b & 0xFF);
		}
		int s = 0;
		for (int i = 0; i < len; i++) {
			// 16-bit rolling hash: bytes 65 then 66 give 65, then 65*31+66 = 2081.
			s = ((s * 31) + (buf[i] & 0xFF)) & 0xFFFF;
		}
		// The stored checksum is read big-endian, so 2081 must be stored as 0x08, 0x21.
		int saved = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
		if (s != saved) {
			return "";
		}
		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
