/*
 * Produces short text readouts of heap use and process CPU load, plus a minute-based idle alert,
 * all kept in static state. getMemoryText and getCpuText both go through refreshSamples, which
 * samples at most once per 500 ms and otherwise returns the cached strings, so calls within that
 * window share one sample. The CPU value is reached by reflection: the first refresh asks
 * ManagementFactory for a platform bean and keeps the bean and its load method only when the bean
 * is a com.sun.management.OperatingSystemMXBean. The idle alert is driven from outside:
 * checkIdleTimeout raises it, and consumeIdleAlert reads it, clears it and restarts the timer.
 */
package app.strings;

import java.lang.reflect.Method;
import java.util.Locale;

public class MemoryMonitor {
    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] tmp = new byte[len];

        byte[] keys = {};
        for (int i = 0; i < len; i++) {
            tmp[i] = (byte)((((data[i]&0xFF) ^ ((i*13)&0xFF)) ^ (keys[(i*7+3)&0xF]&0xFF)) - ((keys[i&0xF]&0xFF))&0xFF);
        }
        int csum = 0;
        for (int i = 0; i < len; i++) {
            csum = ((csum*31) + (tmp[i]&0xFF)) & 0xFFFF;
        }
        int stored = ((data[len]&0xFF)<<8)|(data[len+1]&0xFF);
        if (csum != stored) return "";
        try { return new String(tmp, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * These are resolved once at class load: initCpuLoadProbe passes the names to getMethod, and
     * refreshSamples passes the two formats to String.format with one Double argument.
     */
    private static String beanFactoryMethodName = decodeString(new byte[]{36, -22, (byte)-86, -54, -41, 97, -86, -14, 0x00, (byte)-62, 28, -31, 98, -35, -5, 59, -14, 66, 115, 35, -43, 49, -19, -105, -71, 21});
    private static String cpuLoadMethodName = decodeString(new byte[]{});
    private static String memoryFormat = decodeString(new byte[]{});
    private static String cpuFormat = decodeString(new byte[]{});

    private static String memoryText = "-";
    private static String cpuText = "-";
    /**
     * Zero makes the first refresh sample at once, since the current time minus 0 is far above
     * 500.
     */
    private static long lastSampleTime = 0L;
    private static Object osBean;
    private static Method cpuLoadMethod;
    /**
     * This flag is set before the lookup runs, so a failed probe is not retried; cpuLoadMethod
     * then stays null and the CPU text stays "-".
     */
    private static boolean cpuProbed = false;

    private static void initCpuLoadProbe() {
        if (cpuProbed) return;
        cpuProbed = true;

        try {
            Class factory = Class.forName("java.lang.management.ManagementFactory");
            Method getBean = factory.getMethod(beanFactoryMethodName);
            Object bean = getBean.invoke(null);
            Class osClz = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (osClz.isInstance(bean)) {
                cpuLoadMethod = osClz.getMethod(cpuLoadMethodName);
                osBean = bean;
            }
        } catch (Throwable t) {
            cpuLoadMethod = null;
            osBean = null;
        }
    }

    private static void refreshSamples() {
        long nowMs = System.currentTimeMillis();
        // Calls closer than 500 ms to the last sample keep the previous strings.
        if (nowMs - lastSampleTime < 500L) {
            return;
        }
        lastSampleTime = nowMs;

        try {
            Runtime rt = Runtime.getRuntime();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            long used = total - free;
            // Used heap is total minus free, in mebibytes; for example, 50331648 bytes gives 48.0.
            double mb = (double)used / 1048576.0;
            memoryText = String.format(Locale.US, memoryFormat, new Object[]{Double.valueOf(mb)});
        } catch (Throwable t) {
            memoryText = "-";
        }

        try {
            initCpuLoadProbe();
            if (cpuLoadMethod != null && osBean != null) {
                Double cpuNow = (Double)cpuLoadMethod.invoke(osBean);
                double cpuVal = cpuNow.doubleValue();
                // The MXBean reports a negative load when no value is available; that case shows
                // "-".
                if (cpuVal < 0.0D) {
                    cpuText = "-";
                } else {
                    // The bean gives a fraction from 0 to 1, so 0.25 becomes 25.0 before
                    // formatting.
                    double cpuPercent = cpuVal * 100.0D;
                    cpuText = String.format(Locale.US, cpuFormat, new Object[]{Double.valueOf(cpuPercent)});
                }
            } else {
                cpuText = "-";
            }
        } catch (Throwable t) {
            cpuText = "-";
        }
    }

    public static String getMemoryText() {
        refreshSamples();
        return memoryText;
    }

    public static String getCpuText() {
        refreshSamples();
        return cpuText;
    }

    // Idle timeout detection
    public static int idleMinutes = 1; // idle limit in minutes
    private static boolean idleEnabled = true;
    /**
     * The timer starts when the class is first loaded, so the first limit counts from then.
     */
    private static long lastActivityTime = System.currentTimeMillis();
    private static boolean idleAlert = false;

    public static void handleEvent(int eventType, GameEvent gameEvent) {
        // Events do not reset the idle timer.
    }

    // Returns and clears the pending idle alert, and resets the idle timer.
    public static boolean consumeIdleAlert() {
        boolean alert = idleAlert;
        // The timer restarts on every call, even when no alert was pending.
        lastActivityTime = System.currentTimeMillis();
        if (idleAlert) {
            idleAlert = false;
        }
        return alert;
    }

    public static void checkIdleTimeout() {
        // Once raised, the alert stays set until consumeIdleAlert, so later checks do nothing in
        // between.
        if (!idleEnabled || idleAlert) return;
        long now = System.currentTimeMillis();
        long idleMs = now - lastActivityTime;
        // The cast to long comes before the multiply so large minute values do not overflow int; 1
        // minute gives 60000 ms.
        long limitMs = (long) idleMinutes * 60000L;
        if (idleMs >= limitMs) {
            idleAlert = true;
        }
    }
}
