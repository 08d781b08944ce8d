/*
 * Reports heap use and process CPU load as display strings, recomputed at most every 500 ms and
 * kept in static fields between refreshes. CPU load comes from a management bean found once by
 * reflection, so the class still loads where that API is absent, and any failure shows as "-".
 * Method names and format strings are decoded during class initialisation. A separate idle tracker
 * sets a flag when no activity reset has happened within timeoutMinutes, and the flag stays set
 * until it is consumed.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemMonitor {
    private static long lastRefreshMillis = 0L;
    /**
     * "-" until the first refresh and whenever a figure cannot be computed.
     */
    private static String memoryText = "-", cpuUsage = "-";
    /**
     * Set at the start of the first probe, before the lookup, so a failed lookup is never retried.
     */
    private static boolean mxBeanProbed = false;
    private static Method cpuLoadMethod;
    private static Object cpuMonitorBean;
    private static String memoryFormat, cpuFormat, beanFactoryMethodName, cpuLoadMethodName;

    static {
        initStrings();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};

        for(int i = 0; i < length; ++i) {
            decoded[i] = (byte)(((encoded[i] & 255) ^ (i * 13 & 255) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;

        for(int j = 0; j < length; ++j) {
            checksum = (checksum * 31 + (decoded[j] & 255)) & '\uffff';
        }

        int expected = ((encoded[length] & 255) << 8) | (encoded[length + 1] & 255);
        if (checksum != expected) {
            return "";
        } else {
            try {
                return new String(decoded, 0, length, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static String getMemoryUsage() {
        refreshStats();
        return memoryText;
    }

    public static void handleEvent(int code, EventData data) {
    }

    // Recomputes memory and CPU figures at most every 500 ms.
    private static void refreshStats() {
        long now = System.currentTimeMillis();
        // e.g. calls at 0, 300 and 600 ms: the 300 ms call returns the cached strings, and the 600
        // ms call recomputes them.
        if (now - lastRefreshMillis < 500L) {
            return;
        } else {
            lastRefreshMillis = now;

            try {
                // Used heap is total minus free; e.g. 3,145,728 bytes becomes 3.0 before
                // formatting.
                long usedBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                // Locale.US keeps the decimal separator a period whatever the device locale is.
                memoryText = String.format(Locale.US, memoryFormat, Double.valueOf((double)usedBytes / 1024.0D / 1024.0D));
            } catch (Throwable e) {
                memoryText = "-";
            }

            try {
                probeCpuBean();
                if (cpuLoadMethod != null && cpuMonitorBean != null) {
                    double load = ((Double)cpuLoadMethod.invoke(cpuMonitorBean)).doubleValue();
                    // A negative result shows as "-"; otherwise the value is scaled, e.g. 0.25
                    // becomes 25.0 before formatting.
                    if (load < 0.0D) {
                        cpuUsage = "-";
                    } else {
                        double percent = load * 100.0D;
                        cpuUsage = String.format(Locale.US, cpuFormat, Double.valueOf(percent));
                    }
                } else {
                    cpuUsage = "-";
                }
            } catch (Throwable e) {
                cpuUsage = "-";
            }
        }
    }

    public static String getCpuUsage() {
        refreshStats();
        return cpuUsage;
    }

    // Looks up the CPU load accessor via reflection once; leaves it null when unavailable.
    private static void probeCpuBean() {
        if (!mxBeanProbed) {
            mxBeanProbed = true;

            try {
                // Class.forName keeps both types out of static linking, so a missing class ends in
                // the catch rather than failing class loading.
                Class factoryClass = Class.forName("java.lang.management.ManagementFactory");
                Method factoryMethod = factoryClass.getMethod(beanFactoryMethodName);
                // The factory method is static, so it is invoked with a null target.
                Object bean = factoryMethod.invoke((Object)null);
                Class beanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
                // A bean of any other type leaves both fields null, so CPU shows "-".
                if (beanClass.isInstance(bean)) {
                    cpuLoadMethod = beanClass.getMethod(cpuLoadMethodName);
                    cpuMonitorBean = bean;
                }
            } catch (Throwable e) {
                cpuLoadMethod = null;
                cpuMonitorBean = null;
            }
        }
    }

    private static void initStrings() {
        byte[] encoded = new byte[26];
        encoded[0] = 36;
        encoded[1] = -22;
        encoded[2] = -86;
        encoded[3] = -54;
        encoded[4] = -41;
        encoded[5] = 97;
        encoded[6] = -86;
        encoded[7] = -14;
        encoded[9] = -62;
        encoded[10] = 28;
        encoded[11] = -31;
        encoded[12] = 98;
        encoded[13] = -35;
        encoded[14] = -5;
        encoded[15] = 59;
        encoded[16] = -14;
        encoded[17] = 66;
        encoded[18] = 115;
        encoded[19] = 35;
        encoded[20] = -43;
        encoded[21] = 49;
        encoded[22] = -19;
        encoded[23] = -105;
        encoded[24] = -71;
        encoded[25] = 21;
        // This runs in the static initialiser, before refreshStats or probeCpuBean can read these
        // names and formats.
        beanFactoryMethodName = decodeString(encoded);
        byte[] cpuLoadMethodBytes = new byte[]{};
        cpuLoadMethodName = decodeString(cpuLoadMethodBytes);
        byte[] memoryFormatBytes = new byte[]{};
        memoryFormat = decodeString(memoryFormatBytes);
        byte[] cpuFormatBytes = new byte[]{};
        cpuFormat = decodeString(cpuFormatBytes);
    }
    /**
     * Set at class load, so the first idle window counts from then.
     */
    private static long lastActivityMillis = System.currentTimeMillis();
    private static boolean idleTimedOut = false;
    public static int timeoutMinutes = 1;
    private static boolean idleEnabled = true;

    public static void checkIdleTimeout() {
        // Once the timeout fires, the flag stays set and later checks do nothing until
        // consumeIdleTimeout clears it.
        if (!idleEnabled || idleTimedOut) {
            return;
        }
        long idleMillis = System.currentTimeMillis() - lastActivityMillis;
        // The long cast keeps the product from overflowing int; e.g. 1 minute gives 60,000 ms, and
        // the result stays correct beyond 35,791 minutes.
        if (idleMillis >= (long)timeoutMinutes * 60L * 1000L) {
            idleTimedOut = true;
            System.currentTimeMillis();
        }
    }

    // Returns whether the idle timeout fired and resets the activity timer.
    public static boolean consumeIdleTimeout() {
        boolean timedOut = idleTimedOut;
        // The timer resets on every call, not only after a timeout, so each consume starts a fresh
        // idle window.
        lastActivityMillis = System.currentTimeMillis();
        if (idleTimedOut) {
            idleTimedOut = false;
        }

        return timedOut;
    }
}
