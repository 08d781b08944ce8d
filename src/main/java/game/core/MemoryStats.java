/*
 * Produces text readouts of used heap and process CPU load, sampled at most once per 500 ms, and
 * keeps an idle timer that raises a one-shot warning. getMemoryText and getCpuText each call
 * refreshStats, which formats both values with format strings decoded at class load. The CPU value
 * comes by reflection through an operating-system MXBean looked up once, and falls back to "-"
 * when that lookup or the call fails or the load is negative. checkMemoryThreshold sets the
 * warning once lastActivityTime is old enough, and consumeWarning returns and clears it and
 * restarts the timer.
 */
package game.core;

import java.lang.reflect.Method;
import java.util.Locale;

public class MemoryStats {
	private static String cpuText;

	/**
	 * Set before the lookup is tried, so a failed lookup is never retried.
	 */
	private static boolean reflectionReady;

	private static String memoryFormat;
	private static String cpuFormat;

	private static Method cpuLoadMethod;
	private static String mxBeanFactoryName;
	private static String cpuLoadMethodName;

    /**
     * Starts at 0, so the first refresh always samples.
     */
    private static long lastSampleTime;
    private static long lastActivityTime;

    /**
     * Idle limit in minutes before checkMemoryThreshold raises the warning; 1 means 60000 ms.
     */
    public static int memoryLimitMinutes;

    private static String memoryText;

     private static Object osBean;
    /**
     * Set true at class load; while it is false, checkMemoryThreshold does nothing.
     */
    private static boolean monitoringEnabled;
    private static boolean warningPending;

	  static
    {
    	initEncodedStrings();
        MemoryStats.memoryLimitMinutes = 1;
        monitoringEnabled = true;
        MemoryStats.lastActivityTime = System.currentTimeMillis();
        MemoryStats.warningPending = false;
        MemoryStats.lastSampleTime = 0;
        memoryText = "-";
        MemoryStats.cpuText = "-";
        reflectionReady = false;
    }
    public static String getMemoryText() {
    	refreshStats();
    	return memoryText;
    }
    public static void handleEvent(final int eventType, final Callback listener) {
    }
    // Samples memory and CPU load at most every 500 ms.
    private static void refreshStats() {
        final long now = System.currentTimeMillis();
        // For example, calls at 1000 ms and 1400 ms: the second returns early, so both getters
        // report the values sampled at 1000 ms.
        if (now - MemoryStats.lastSampleTime < 500L) {
            return;
        }
        MemoryStats.lastSampleTime = now;
        try {
            // Used heap, total minus free, shown in MiB; for example, 52428800 bytes formats as
            // 50.0 MiB.
            final long freeMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            MemoryStats.memoryText = String.format(Locale.US, MemoryStats.memoryFormat, new Object[] {freeMemory / 1024.0 / 1024.0 });
        } catch (Throwable t) {
            MemoryStats.memoryText = "-";
        }
        try {
            initCpuMonitor();
            if (MemoryStats.cpuLoadMethod == null || MemoryStats.osBean == null) {
                MemoryStats.cpuText = "-";
                return;
            }
            // The reflective result is unboxed in the comparison below; a negative value is shown
            // as "-" rather than as a percentage.
            final Double cpuLoad = (Double)MemoryStats.cpuLoadMethod.invoke(MemoryStats.osBean, new Object[0]);
            if (cpuLoad < 0.0) {
                MemoryStats.cpuText = "-";
                return;
            }
            // Scales the fraction to percent; for example, 0.25 becomes 25.0.
            MemoryStats.cpuText = String.format(Locale.US, MemoryStats.cpuFormat, new Object[] { cpuLoad * 100.0, });
        } catch (Throwable t2) {
            MemoryStats.cpuText = "-";
        }
    }
    
    public static String getCpuText() {
    	refreshStats();
        return MemoryStats.cpuText;
    }
    public static boolean consumeWarning() {
        // Reading the flag also restarts the idle timer, even when no warning was pending.
        final boolean warningPending = MemoryStats.warningPending;
        MemoryStats.lastActivityTime = System.currentTimeMillis();
        if (MemoryStats.warningPending) {
            MemoryStats.warningPending = false;
        }
        return warningPending;
    }
	// Looks up the CPU load method via reflection once; leaves it null when unavailable.
	private static void initCpuMonitor() {
        if (reflectionReady) {
            return;
        }
        reflectionReady = true;
        try {
            final Class<?> managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
            final Method getOperatingSystemMXBean = managementFactoryClass.getMethod(mxBeanFactoryName, new Class[0]);
            final Object operatingSystemMXBean = getOperatingSystemMXBean.invoke(null, new Object[0]);
            // On runtimes without these management classes, Class.forName throws, and both fields
            // stay null, so refreshStats shows "-".
            final Class<?> operatingSystemMXBeanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
            // The isInstance check leaves the fields null when the bean is not of the extended
            // type, so invoke is never attempted on an unsupported object.
            if (operatingSystemMXBeanClass.isInstance(operatingSystemMXBean)) {
                MemoryStats.cpuLoadMethod = operatingSystemMXBeanClass.getMethod(MemoryStats.cpuLoadMethodName, new Class[0]);
                MemoryStats.osBean = operatingSystemMXBean;
            }
        } catch (Throwable t) {
            MemoryStats.cpuLoadMethod = null;
            MemoryStats.osBean = null;
        }
    }
	// Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
	private static String decodeString(final byte[] array) {
        if (array.length < 2) return "";
        final int n = array.length - 2;
        final byte[] array2 = new byte[n];
        final byte[] array3 = new byte[] {};
        if (array3.length == 0) return "";
        for (int i = 0; i < n; ++i) {
            array2[i] = (byte)((((array[i] & 0xFF) ^ i * 13 & 0xFF) ^ (array3[i * 7 + 3 & 0xF] & 0xFF)) - (array3[i & 0xF] & 0xFF) & 0xFF);
        }
        int n2 = 0;
        for (int j = 0; j < n; ++j) {
            n2 = (n2 * 31 + (array2[j] & 0xFF) & 0xFFFF);
        }
        if (n2 != (((array[n] & 0xFF) << 8) | (array[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array2, 0, n, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
	
	/**
	 * Runs first in the static initializer, so the format strings and method names exist before
	 * refreshStats or initCpuMonitor can use them.
	 */
	private static void initEncodedStrings() {
		mxBeanFactoryName = decodeString(new byte[] {36, -22, -86, -54, -41, 97, -86, -14, 0,
				 -62, 28, -31, 98, -35, -5, 59, -14,
				66, 115, 35, -43, 49, -19, -105, -71, 21
	    });
	    cpuLoadMethodName = decodeString(new byte[] {});
	    
	    memoryFormat = decodeString(new byte[] {});
	    cpuFormat = decodeString(new byte[] {});
	}
	public static void checkMemoryThreshold() {
        // Returning while a warning is pending means the flag is raised only once until
        // consumeWarning clears it.
        if (!MemoryStats.monitoringEnabled || MemoryStats.warningPending) {
            return;
        }
        // The product is computed as a long. For example, with a limit of 1 and the last activity
        // 61 s ago, 61000 >= 60000 raises the warning.
        if (System.currentTimeMillis() - MemoryStats.lastActivityTime >= MemoryStats.memoryLimitMinutes * 60000L) {
            MemoryStats.warningPending = true;
            System.currentTimeMillis();
        }
    }
	
}
