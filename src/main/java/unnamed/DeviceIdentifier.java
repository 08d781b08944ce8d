/*
 * Produces a stable hexadecimal device ID and keeps it both in memory and in a small ID file.
 * getDeviceId tries the cached value first, then the file, and only then builds a fingerprint from
 * environment variables, system properties, the host name, optional shell output and Android
 * values read by reflection, hashing the joined text. The file stores the ID plus a shorter
 * device-info line; when that line no longer matches the current device info, the file is deleted
 * and a new ID is built and written. Every probe swallows its failures and returns null, so
 * missing platform pieces just drop out of the fingerprint.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * 產生並快取穩定的設備 ID，並寫入 ID 檔案。
 */
public final class DeviceIdentifier {

    /**
     * Only memory cache for getDeviceId; once set, neither the file nor the probes are consulted
     * again.
     */
    private static String cachedDeviceId = null;
    private static String cachedShellId  = null;
    /**
     * Separate flag so a shell probe that returned null is not run a second time.
     */
    private static boolean shellLoaded   = false;

    /**
     * Overwrites the ID file with the ID on the first line and the device info, or nothing, on the
     * second; readIdFile parses this same layout. Any I/O failure is ignored, leaving the ID only
     * in memory.
     */
    private static void writeIdFile(String hashId, String deviceInfo) {
        java.io.File f = getIdFile();
        if (f == null || hashId == null || hashId.length() == 0) return;
        java.io.FileOutputStream fos = null;
        try {
            java.io.File parent = f.getParentFile();
            // The base directory may exist without the subdirectory, so it is created on first
            // write.
            if (parent != null && !parent.exists()) parent.mkdirs();
            fos = new java.io.FileOutputStream(f, false);
            String content = hashId + "\n" + (deviceInfo != null ? deviceInfo : "");
            fos.write(content.getBytes(charsetName));
            fos.flush();
        } catch (Throwable t) {
            // ignore
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }
    /**
     * Returns null when the local host cannot be resolved, which removes the host name from both
     * fingerprint and device info.
     */
    private static String getHostName() {
        try {
            String host = java.net.InetAddress.getLocalHost().getHostName();
            return host;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lookup order: memory cache, then a valid ID file, then a freshly built fingerprint that is
     * also written to the file.
     */
    public static String getDeviceId() {
        if (cachedDeviceId != null) return cachedDeviceId;

        String fromFile = readIdFile();
        if (fromFile != null) {
            cachedDeviceId = fromFile;
            return cachedDeviceId;
        }

        cachedDeviceId = buildFingerprint();
        writeIdFile(cachedDeviceId, buildDeviceInfo());
        return cachedDeviceId;
    }

    private static String firstLabel;
    private static String firstEnvName;
    private static String secondEnvName;
    private static String thirdEnvName;
    private static String firstPropertyKey;
    private static String fourthEnvName;
    private static String fifthEnvName;
    private static String sixthEnvName;
    private static String seventhEnvName;
    private static String eighthEnvName;
    private static String markerPropertyName;
    private static String secondPropertyKey;
    private static String defaultTextLabel;
    private static String secureSettingLabel;
    private static String firstBuildLabel;
    private static String firstBuildField;
    private static String secondBuildLabel;
    private static String secondBuildField;
    private static String thirdBuildKey;
    private static String thirdBuildField;
    private static String fallbackId;
    private static String digestAlgorithm;
    private static String charsetName;
    private static String firstIgnoredValue;
    private static String secondIgnoredValue;
    private static String propertyMarker;
    private static String shellCommand;
    private static String shellMarker;
    private static String getResolverMethod;
    private static String settingsMethodName;
    private static String secureSettingName;
    private static String activityThreadMethod;
    private static String shellPrefix;
    private static String secureSettingPrefix;
    private static String baseDirEnvName;
    private static String baseDirPropertyName;
    private static String primaryDirName;
    private static String fallbackDirName;
    private static String idFileName;

    static {
        initStrings();
    }

    /**
     * Fills every string field used by the probes; decodeString returns an empty string whenever a
     * checksum check fails.
     */
    private static void initStrings() {
        firstLabel = decodeString(new byte[]{});
        firstEnvName = decodeString(new byte[]{});
        secondEnvName = decodeString(new byte[]{});
        thirdEnvName = decodeString(new byte[]{});
        firstPropertyKey = decodeString(new byte[]{});
        fourthEnvName = decodeString(new byte[]{124, -91, 1, -16, 58, -45, 71, -93, -71, 57, 26, -90, -120, -65, 64, 44, -79, 70, -12, 50, 23, -79, -88, 0});
        fifthEnvName = decodeString(new byte[]{});
        sixthEnvName = decodeString(new byte[]{});
        seventhEnvName = decodeString(new byte[]{});
        eighthEnvName = decodeString(new byte[]{});
        markerPropertyName = decodeString(new byte[]{});
        secondPropertyKey = decodeString(new byte[]{});
        defaultTextLabel = decodeString(new byte[]{});
        secureSettingLabel = decodeString(new byte[]{});
        firstBuildLabel = decodeString(new byte[]{});
        firstBuildField = decodeString(new byte[]{});
        secondBuildLabel = decodeString(new byte[]{});
        secondBuildField = decodeString(new byte[]{});
        thirdBuildKey = decodeString(new byte[]{});
        thirdBuildField = decodeString(new byte[]{});
        fallbackId = decodeString(new byte[]{});
        digestAlgorithm = decodeString(new byte[]{});
        charsetName = decodeString(new byte[]{});
        firstIgnoredValue = decodeString(new byte[]{81, 65, 29, 5, 0, 55, 98, -84, 74});
        secondIgnoredValue = decodeString(new byte[]{});
        propertyMarker = decodeString(new byte[]{87, 76, 30, 19, 0, 55, 103, -94, -125});
        shellCommand = decodeString(new byte[]{});
        shellMarker = decodeString(new byte[]{});
        getResolverMethod = decodeString(new byte[]{71, 72, 36, -16, 0, 56, 100, 73, -99, -42, 11, -53, -40, -128, -91, 10, -111, -107, -99, 105});
        settingsMethodName = decodeString(new byte[]{});
        secureSettingName = decodeString(new byte[]{77, 65, 20, 1, 0, -59, 84, 83, -106, -58, -16, -21});
        activityThreadMethod = decodeString(new byte[]{});
        shellPrefix = decodeString(new byte[]{});
        secureSettingPrefix = decodeString(new byte[]{});
        baseDirEnvName = decodeString(new byte[]{109, -93, 0, -13, 54, -46, 49, -3, 43});
        baseDirPropertyName = decodeString(new byte[]{});
        primaryDirName = decodeString(new byte[]{});
        fallbackDirName = decodeString(new byte[]{});
        idFileName = decodeString(new byte[]{});
        // The field is declared further down without an initializer, so this assignment survives;
        // giving the declaration at 168 an initializer would overwrite it after this static block
        // runs.
        lineSeparatorRegex = decodeString(new byte[]{});
    }

    private static String lineSeparatorRegex;

    /**
     * Trims the value and maps blank text and the two ignored values, compared ignoring case, to
     * null so they add nothing to the fingerprint.
     */
    private static String normalize(String value) {
        if (value == null) return null;
        value = value.trim();
        if (value.length() == 0) return null;
        if (firstIgnoredValue.equalsIgnoreCase(value) || secondIgnoredValue.equalsIgnoreCase(value)) return null;
        return value;
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, for example -1 gives 255 and "ff", 10
     * gives "0a", so a 20-byte digest yields 40 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into 0 to 255 before formatting.
            int byteVal = bytes[i] & 255;
            if (byteVal < 16) sb.append('0');
            sb.append(Integer.toHexString(byteVal));
        }
        return sb.toString();
    }

    /**
     * Joins entries as key=value separated by '|'; with an empty key the entry is "=value". For
     * example appending ("a", " x ") then ("b", "y") gives "a=x|b=y".
     */
    private static void appendField(StringBuffer sb, String key, String value) {
        value = normalize(value);
        if (value == null || value.length() == 0) return;
        if (sb.length() > 0) sb.append('|');
        sb.append(key).append('=').append(value);
    }


    private static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }


    /**
     * Each output byte is the input byte XORed with the low byte of 13 times its index and with
     * one key table entry, minus another key table entry. A 16-bit rolling checksum (times 31 plus
     * byte) over the decoded bytes must equal the last two input bytes read big-endian; decoded
     * bytes 1 and 2 give 1, then 33, so the tail must be 0 and 33.
     */
    private static String decodeString(byte[] encrypted) {
        int len = encrypted.length - 2;  // minus 2 for checksum
        byte[] decrypted = new byte[len];
        byte[] keyTable = new byte[]{};

        int j;
        int k;
        for(j = 0; j < len; ++j) {
            k = ((encrypted[j] & 255) ^ (j * 13 & 255) ^ (keyTable[j * 7 + 3 & 15] & 255)) - (keyTable[j & 15] & 255);
            decrypted[j] = (byte)k;
        }

        j = 0;
        for(k = 0; k < len; ++k) {
            j = (j * 31 + (decrypted[k] & 255)) & '\uffff';
        }
        int storedChecksum = ((encrypted[len] & 255) << 8) | (encrypted[len + 1] & 255);
        if (j != storedChecksum) {
            return "";
        } else {
            try {
                String result = new String(decrypted, 0, len, "UTF-8");
                return result;
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Reads a public static field of android.os.Build by reflection; outside Android the class
     * lookup throws and null is returned.
     */
    private static String readBuildField(String fieldName) {
        try {
            Class buildClass = Class.forName("android.os.Build");
            Field field = buildClass.getField(fieldName);
            Object value = field.get(null);
            return value != null ? value.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls a static method of android.app.ActivityThread by reflection to get the current
     * instance; readSecureSetting needs it to reach a ContentResolver.
     */
    private static Object getActivityThread() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentMethod = activityThreadClass.getMethod(activityThreadMethod);
            return currentMethod.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- ID 檔案 ----

    private static String readIdFile() {
        // No base directory, or a missing file or a directory in its place, means no stored ID.
        java.io.File f = getIdFile();
        if (f == null || !f.exists() || !f.isFile()) return null;
        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(f);
            byte[] buf = new byte[512];
            // A single read of at most 512 bytes is taken as the whole file, which is enough for
            // the 40-character ID and a short info line.
            int n = fis.read(buf);
            if (n <= 0) return null;
            String content = new String(buf, 0, n, charsetName);
            String[] lines = content.split(lineSeparatorRegex);
            if (lines.length <= 0) return null;
            String storedId  = lines[0].trim();
            String storedInfo = lines.length >= 2 ? lines[1].trim() : "";
            // Only a 40-character hex first line is accepted, so an ID that fell back to the
            // shorter hashCode form is never reused and is rebuilt on each start.
            if (storedId.length() != 40 || !isHex(storedId)) return null;
            String currentInfo = buildDeviceInfo();
            // Info that is stored, computable now and different means the device changed; the file
            // is deleted so getDeviceId builds and writes a new ID. An empty stored line or null
            // current info keeps the stored ID.
            if (storedInfo.length() != 0 && currentInfo != null && !currentInfo.equals(storedInfo)) {
                try { f.delete(); } catch (Throwable tt) { /* ignore */ }
                return null;
            }
            return storedId;
        } catch (Throwable t) {
            return null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }


    /**
     * Concatenates every available probe through appendField and digests the text; the order of
     * the calls fixes the hash, so reordering or adding probes changes every newly built ID.
     */
    private static String buildFingerprint() {
        StringBuffer sb = new StringBuffer();
        appendField(sb, firstLabel, getShellId());
        appendField(sb, "", getEnv(firstEnvName));
        appendField(sb, "", getEnv(secondEnvName));
        appendField(sb, "", getEnv(thirdEnvName));
        appendField(sb, "", getSystemProperty(firstPropertyKey));
        appendField(sb, "", getEnv(fourthEnvName));
        appendField(sb, "", getEnv(fifthEnvName));
        appendField(sb, "", getEnv(sixthEnvName));
        appendField(sb, "", getEnv(seventhEnvName));
        appendField(sb, "", getEnv(eighthEnvName));
        appendField(sb, "", getHostName());
        appendField(sb, "", getSystemProperty(markerPropertyName));
        appendField(sb, "", getSystemProperty(secondPropertyKey));
        appendField(sb, defaultTextLabel, DefaultText.getDefaultText());
        appendField(sb, secureSettingLabel, readSecureSetting());
        appendField(sb, firstBuildLabel, readBuildField(firstBuildField));
        appendField(sb, secondBuildLabel, readBuildField(secondBuildField));
        appendField(sb, thirdBuildKey, readBuildField(thirdBuildField));

        String input = sb.toString();
        // When every probe is empty, a fixed fallback text is hashed, so such devices all share
        // one ID.
        if (input.length() == 0) input = fallbackId;

        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            byte[] digest = md.digest(input.getBytes(charsetName));
            return toHex(digest);
        } catch (Exception e) {
            // If the digest algorithm or charset is unavailable, the Java hash code in hex is used
            // instead, which is shorter than 40 characters.
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Builds the comparison line stored in the ID file from a subset of the fingerprint probes,
     * using key:value pairs; returns null when none are available.
     */
    private static String buildDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        String shellId = getShellId();
        if (shellId != null && shellId.length() > 0) {
            // The shell ID goes first with no separator because the buffer is still empty here.
            sb.append(shellPrefix).append(shellId);
        }
        appendKeyValue(sb, "", getEnv(firstEnvName));
        appendKeyValue(sb, "", getEnv(thirdEnvName));
        appendKeyValue(sb, "", getEnv(sixthEnvName));
        appendKeyValue(sb, "", getHostName());
        String secureSetting = readSecureSetting();
        if (secureSetting != null && secureSetting.length() > 0) {
            if (sb.length() > 0) sb.append('|');
            sb.append(secureSettingPrefix).append(secureSetting);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Chains reflection calls: current ActivityThread, then its resolver getter, then a static
     * Settings.Secure method taking that resolver and a setting name. Any missing step or
     * exception yields null.
     */
    private static String readSecureSetting() {
        try {
            Object activityThread = getActivityThread();
            if (activityThread == null) return null;
            Class activityThreadClass = activityThread.getClass();
            Method getResolver = activityThreadClass.getMethod(getResolverMethod);
            Object resolver = getResolver.invoke(activityThread);
            if (resolver == null) return null;

            Class resolverClass = Class.forName("android.content.ContentResolver");
            Class settingsClass = Class.forName("android.provider.Settings$Secure");
            Method getter = settingsClass.getMethod(settingsMethodName, new Class[]{resolverClass, String.class});
            Object value = getter.invoke(null, new Object[]{resolver, secureSettingName});
            return value != null ? value.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Unlike appendField this does not normalize, so blank-looking or ignored values are still
     * written.
     */
    private static void appendKeyValue(StringBuffer sb, String key, String value) {
        if (value == null || value.length() == 0) return;
        if (sb.length() > 0) sb.append('|');
        sb.append(key).append(':').append(value);
    }

    /**
     * Accepts digits and both letter cases; an empty string passes, but readIdFile checks the
     * length first.
     */
    private static boolean isHex(String hex) {
        for (int i = 0; i < hex.length(); i++) {
            char h = hex.charAt(i);
            if ((h < '0' || h > '9') && (h < 'a' || h > 'f') && (h < 'A' || h > 'F')) return false;
        }
        return true;
    }

    // ---- shell 命令 ----

    private static String runShellId() {
        // The command runs only when the marker property contains the marker text after
        // lowercasing; otherwise no process is started.
        String propertyValue = getSystemProperty(markerPropertyName);
        if (propertyValue == null || propertyValue.toLowerCase().indexOf(propertyMarker) < 0) return null;

        Process p = null;
        try {
            p = Runtime.getRuntime().exec(shellCommand);
            InputStream is = p.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int n;
            while ((n = is.read(b)) > 0) bos.write(b, 0, n);
            try { is.close(); } catch (Exception ignore) {}
            // Output is read to the end before waiting, so the process cannot block on a full
            // output pipe while this thread waits for it to exit.
            try { p.waitFor(); } catch (Exception ignore) {}

            String out = bos.toString(charsetName);
            int idx = out.indexOf(shellMarker);
            if (idx >= 0) {
                // Text starting six characters after the marker's start is taken and cut at the
                // first newline and carriage return, so only the rest of that line remains.
                String frag = out.substring(idx + 6).trim();
                int nl = frag.indexOf('\n');
                if (nl >= 0) frag = frag.substring(0, nl).trim();
                int cr = frag.indexOf('\r');
                if (cr >= 0) frag = frag.substring(0, cr).trim();
                return frag.length() > 0 ? frag : null;
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (p != null) {
                // Destroying the process in finally also covers the paths where reading or
                // decoding threw.
                try { p.destroy(); } catch (Throwable tt) { /* ignore */ }
            }
        }
    }

    /**
     * With the marker present, the base directory comes from an environment variable and falls
     * back to a system property, and the primary directory name is used; otherwise only the
     * property and the fallback directory name are used.
     */
    private static File getIdFile() {
        try {
            String propertyValue = getSystemProperty(markerPropertyName);
            boolean markerFound = propertyValue != null && propertyValue.toLowerCase().indexOf(propertyMarker) >= 0;
            String base = null;
            if (markerFound) {
                base = getEnv(baseDirEnvName);
                if (base == null || base.length() == 0) base = getSystemProperty(baseDirPropertyName);
            } else {
                base = getSystemProperty(baseDirPropertyName);
            }
            if (base == null || base.length() == 0) return null;
            String dirName = markerFound ? primaryDirName : fallbackDirName;
            File dir = new File(base, dirName);
            return new File(dir, idFileName);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs the shell probe at most once, because buildFingerprint and buildDeviceInfo both ask for
     * it.
     */
    private static String getShellId() {
        if (shellLoaded) return cachedShellId;
        cachedShellId = runShellId();
        shellLoaded = true;
        return cachedShellId;
    }

    private static String getEnv(String key) {
        try {
            return System.getenv(key);
        } catch (Throwable t) {
            return null;
        }
    }
}
