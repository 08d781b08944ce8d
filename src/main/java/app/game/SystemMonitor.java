/*
 * Produces display strings for heap use in megabytes and process CPU load in percent, re-sampling
 * both at most once per 500 ms and caching the results. CPU load is read through reflection: a
 * platform management bean and its load method are looked up once, and the text becomes "-"
 * whenever they are unavailable or a call fails. An idle timeout shares the class. checkTimeout
 * raises a flag after minutesThreshold minutes without a reset, and consumeTimeoutFlag returns and
 * clears that flag and restarts the timer. The format strings and reflected method names are
 * decoded at class initialization.
 */
package app.game;

import java.lang.reflect.Method;
import java.util.Locale;

/*
 * SystemMonitor - следит за памятью и ЦПУ
 */
public class SystemMonitor {

    // Тексты - шифрованные
    private static String memoryFormat;
    private static String cpuFormat;
    private static String cpuLoadMethodName;
    private static String platformBeanMethod;

    static {
        // This runs before the field initializers declared below it. initStrings sets only the
        // four fields above, so that order does not matter.
        initStrings();
    }

    // Данные
    private static Method cpuLoadMethod;
    private static Object monitorBean;
    private static boolean monitorInitialized;
    private static long lastSampleTime;
    private static String memoryUsageText = "-";
    private static String cpuUsageText = "-";

    public static void handleEvent(int event, GameEvent context) {
    }

    /**
     * The result can be up to 500 ms old. It is "-" until a sample succeeds, and again after any
     * failed sample.
     */
    public static String getMemoryUsage() {
        sample();
        return memoryUsageText;
    }

    public static String getCpuUsage() {
        sample();
        return cpuUsageText;
    }

    // Обновляет данные о памяти и ЦПУ (не чаще раз в 500мс)
    private static void sample() {
        long now = System.currentTimeMillis();
        // With a sample taken at t=1000, a call at 1400 returns the cached text and a call at 1500
        // samples again.
        if (now - lastSampleTime < 500L) {
            return;
        }
        lastSampleTime = now;

        // --- Память ---
        try {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is total minus free. For 64 MiB total and 16 MiB free this gives 48.0.
            // Locale.US keeps the decimal point independent of the device locale.
            long usedBytes = runtime.totalMemory() - runtime.freeMemory();
            double usedMb = usedBytes / 1024.0 / 1024.0;
            memoryUsageText = String.format(Locale.US, memoryFormat, usedMb);
        } catch (Throwable e) {
            memoryUsageText = "-";
        }

        // --- ЦПУ ---
        try {
            initCpuMonitor();
            if (cpuLoadMethod != null && monitorBean != null) {
                double load = ((Double) cpuLoadMethod.invoke(monitorBean)).doubleValue();
                // A negative load means the value is unavailable. Otherwise the fraction is scaled
                // to a percentage, so 0.25 becomes 25.0.
                if (load < 0.0) {
                    cpuUsageText = "-";
                } else {
                    cpuUsageText = String.format(Locale.US, cpuFormat, load * 100.0);
                }
            } else {
                cpuUsageText = "-";
            }
        } catch (Throwable e) {
            cpuUsageText = "-";
        }
    }

    // --- Таймаут бездействия ---
    public static int minutesThreshold = 1; // порог в минутах
    private static boolean enabled = true;
    /**
     * Set at class load, so the first timeout period counts from the first use of the class.
     */
    private static long lastResetTime = System.currentTimeMillis();
    private static boolean timedOut = false;

    // Отмечает таймаут, если с последнего сброса прошло minutesThreshold минут
    public static void checkTimeout() {
        // Once the flag is set, later checks do nothing until consumeTimeoutFlag clears it.
        if (!enabled || timedOut) {
            return;
        }
        long elapsed = System.currentTimeMillis() - lastResetTime;
        // The threshold is computed in long milliseconds. For example, 1 minute gives 60000.
        long thresholdMs = (long) minutesThreshold * 60000L;
        if (elapsed >= thresholdMs) {
            timedOut = true;
            System.currentTimeMillis();
        }
    }

    // Проверяет был ли таймаут и сбрасывает
    public static boolean consumeTimeoutFlag() {
        boolean was = timedOut;
        // The timer restarts even when no timeout occurred, so calling this method on user
        // activity postpones the next timeout.
        lastResetTime = System.currentTimeMillis();
        if (timedOut) {
            timedOut = false;
        }
        return was;
    }

    // Инициализирует доступ к ЦПУ через рефлексию
    private static void initCpuMonitor() {
        if (monitorInitialized) {
            return;
        }
        // The flag is set before the attempt, so a failed lookup is never retried and the CPU text
        // stays "-".
        monitorInitialized = true;
        try {
            // Получаем платформенный бин через ManagementFactory
            Class<?> factoryClass = Class.forName("java.lang.management.ManagementFactory");
            // ManagementFactory's method is static, so it is invoked with a null receiver. The
            // method name comes from a decoded string.
            Object platformBean = factoryClass.getMethod(platformBeanMethod).invoke(null);

            // Проверяем что бин реализует OperatingSystemMXBean
            Class<?> OperatingSystemMXBean = Class.forName("com.sun.management.OperatingSystemMXBean");
            // The load method is kept only when the bean implements the com.sun.management
            // interface. Otherwise both fields stay null.
            if (OperatingSystemMXBean.isInstance(platformBean)) {
                cpuLoadMethod = OperatingSystemMXBean.getMethod(cpuLoadMethodName);
                monitorBean = platformBean;
            }
        } catch (Throwable e) {
            cpuLoadMethod = null;
            monitorBean = null;
        }
    }

    // Расшифровка строк — последние 2 байта — контрольная сумма, остальные — XOR с ключом
    private static String decodeString(byte[] encoded) {
        // Uses the same scheme as SpriteAtlas.decodeString: the last two bytes are a big-endian
        // 16-bit checksum, and a mismatch returns "".
        int charCount = encoded.length - 2;
        byte[] decoded = new byte[charCount];
        byte[] password = {};
        for (int i = 0; i < charCount; i++) {
            int mixed = (encoded[i] & 0xFF) ^ (i * 13 & 0xFF);
            int keyByte = password[(i * 7 + 3) & 15] & 0xFF;
            int xored = mixed ^ keyByte;
            int offset = password[i & 15] & 0xFF;
            decoded[i] = (byte) ((xored - offset) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < charCount; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        int low = encoded[charCount + 1] & 0xFF;
        int high = encoded[charCount] & 0xFF;
        int expected = (high << 8) | low;
        if (hash != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, charCount, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        platformBeanMethod = decodeString(new byte[]{36, -22, -86, -54, -41, 97, -86, -14, 0, -62, 28, -31, 98, -35, -5, 59, -14, 66, 115, 35, -43, 49, -19, -105, -71, 21});
        cpuLoadMethodName = decodeString(new byte[]{});
        memoryFormat = decodeString(new byte[]{});
        cpuFormat = decodeString(new byte[]{});
    }
}
