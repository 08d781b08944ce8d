/*
 * Produces throttled text readouts of used heap memory and CPU load, and keeps a timed alert flag.
 * getMemoryText and getCpuText both call refreshStats, which samples into shared static strings.
 * The CPU load comes from a management bean that is looked up only once, by reflection.
 * checkInterval raises the alert once the configured minutes pass, and consumeAlert reads it,
 * clears it and restarts the timer.
 */
package game3;

import java.lang.reflect.Method;
import java.util.Locale;

public class MemoryMonitor {
    private static String cpuText;
    private static boolean osBeanLoaded;
    private static String memoryFormat;
    private static String cpuFormat;
    private static Method cpuLoadMethod;
    private static String osBeanFactoryMethod;
    private static String cpuLoadMethodName;
    private static long lastRefreshMillis;
    /**
     * Minutes between alerts; public and read afresh on each checkInterval call, so a change takes
     * effect on the next check.
     */
    public static int intervalMinutes;
    private static String memoryText;
    private static Object osBean;
    private static boolean monitorEnabled;
    private static boolean alertPending;
    private static long lastCheckMillis;

    static {
        initStrings();
        intervalMinutes = 1;             // default check interval in minutes
        monitorEnabled = true;
        alertPending = false;
        lastRefreshMillis = 0;
        memoryText = "-";
        cpuText = "-";
        osBeanLoaded = false;
        lastCheckMillis = System.currentTimeMillis(); // check from startup
    }

    public static void onEvent(int event, InputEvent keyEvt) {
        // intentionally empty
    }


    public static String getMemoryText() {
        refreshStats();
        return memoryText;
    }

    private static void refreshStats() {
        // throttles to reading stats every 500ms, updates memoryText and cpuText
        long now = System.currentTimeMillis();
        // lastRefreshMillis starts at 0, so the first call always samples; calls made within 500
        // ms return the previous strings.
        if (now - lastRefreshMillis < 500) return;
        lastRefreshMillis = now;

        try {
            // Used heap is the allocated total minus its free part; dividing by 1024 twice gives
            // megabytes, e.g. 3,145,728 bytes becomes 3.0.
            long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            double mb = used / 1024.0 / 1024.0;
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            memoryText = String.format(Locale.US, memoryFormat, Double.valueOf(mb));
        } catch (Throwable t) {
            memoryText = "-";
        }

        // CPU load via com.sun.management.OperatingSystemMXBean, when available
        try {
            loadOsBean();
            if (cpuLoadMethod != null && osBean != null) {
                Object result = cpuLoadMethod.invoke(osBean);
                // The reflected getter's result is unboxed as a Double; a negative value is shown
                // as "-", otherwise the fraction is scaled to percent, e.g. 0.25 becomes 25.0.
                double load = ((Double) result).doubleValue();
                if (load < 0) cpuText = "-";
                else cpuText = String.format(Locale.US, cpuFormat, Double.valueOf(load * 100.0));
            } else {
                cpuText = "-";
            }
        } catch (Throwable t) {
            cpuText = "-";
        }
    }

    public static String getCpuText() {
        refreshStats();
        return cpuText;
    }

    private static void loadOsBean() {
        // looks up the OperatingSystemMXBean once through reflection
        if (osBeanLoaded) return;
        // The flag is set before the lookup, so a failed or unsupported lookup is tried only once
        // and later calls go straight to the null check in refreshStats.
        osBeanLoaded = true;
        try {
            Class factory = Class.forName("java.lang.management.ManagementFactory");
            Method fm = factory.getMethod(osBeanFactoryMethod);
            Object bean = fm.invoke(null);
            Class osClass = Class.forName("com.sun.management.OperatingSystemMXBean");
            // Only a bean of the extended interface has the load getter; otherwise both fields
            // stay null and the CPU text stays "-".
            if (osClass.isInstance(bean)) {
                cpuLoadMethod = osClass.getMethod(cpuLoadMethodName);
                osBean = bean;
            }
        } catch (Throwable t) {
            cpuLoadMethod = null;
            osBean = null;
        }
    }

    /**
     * Sets the alert flag once the configured interval has elapsed.
     */
    public static void checkInterval() {
        // While an alert waits to be consumed, or while monitoring is off, no timing work is done.
        if (!monitorEnabled || alertPending) return;
        long elapsed = System.currentTimeMillis() - lastCheckMillis;
        // Widening to long before multiplying keeps large minute counts from overflowing int; the
        // default of 1 minute gives 60000 ms.
        long intervalMs = (long) intervalMinutes * 60L * 1000L;
        if (elapsed >= intervalMs) {
            alertPending = true;
            System.currentTimeMillis();
        }
    }

    /**
     * Returns whether an alert was pending, clears it and resets the check timer.
     */
    public static boolean consumeAlert() {
        boolean r = alertPending;
        // The timer restarts on every call, pending or not, so the next alert comes a full
        // interval after the last consume.
        lastCheckMillis = System.currentTimeMillis();
        if (alertPending) alertPending = false;
        return r;
    }

    private static String decodeString(byte[] data) {
        // The last two bytes of data are a big-endian 16-bit checksum, not payload.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int v = data[i] & 0xFF;
            int k = (i * 13) & 0xFF;
            int k2 = key[(i * 7 + 3) & 0xF] & 0xFF;
            int k3 = key[i & 0xF] & 0xFF;
            int b = v ^ k ^ k2;
            b = (b - k3) & 0xFF;
            out[i] = (byte) b;
        }
        // The checksum is a base-31 polynomial over the output bytes, kept to 16 bits; for output
        // {1, 2} it is 1*31+2 = 33, so trailing bytes 0, 33 would pass.
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = hash * 31 + (out[i] & 0xFF);
            hash &= 0xFFFF;
        }
        int chk = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        // A checksum mismatch, or a failed UTF-8 conversion, yields an empty string instead of an
        // exception.
        if (hash != chk) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        osBeanFactoryMethod = decodeString(new byte[] { 36, (byte) 234, (byte) 170, (byte) 202, (byte) 215, 97, (byte) 170, (byte) 242, 0, (byte) 194, 28, (byte) 225, 98, (byte) 221, (byte) 251, 59, (byte) 242, 66, 115, 35, (byte) 213, 49, (byte) 237, (byte) 151, (byte) 185, 21 });
        cpuLoadMethodName = decodeString(new byte[] {});
        memoryFormat = decodeString(new byte[] {});
        cpuFormat = decodeString(new byte[] {});
    }
}
