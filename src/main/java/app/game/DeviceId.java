/*
 * Produces a per-machine identifier string and keeps it both in memory and in a small file.
 * getDeviceId returns the in-memory value first, then a valid id read from the file, and only
 * otherwise hashes a '|'-joined list of environment variables, system properties, the local host
 * name, a serial read from a process, the locale, an Android settings value reached by reflection
 * and Build fields. A shorter source string is written beside the id; on a later read, a mismatch
 * with the current source deletes the file so that a fresh id is computed. Every lookup key, file
 * name and command comes from fields filled in the static initializer, which must therefore run
 * first.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;

public final class DeviceId {

  private static String serialLabel;
  private static String envName1;
  private static String envName2;
  private static String envName3;
  private static String envName4;
  private static String envName5;
  private static String envName6;
  private static String envName7;
  private static String envName8;
  private static String sysPropertyA;
  private static String sysPropertyB;
  private static String osNameProperty;
  private static String localeLabel;
  private static String networkLabel;
  private static String cpuLabel;
  private static String cpuBuildField;
  private static String manufacturerLabel;
  private static String manufacturerBuildField;
  private static String modelLabel;
  private static String modelBuildField;
  private static String defaultId;
  private static String digestAlgorithm;
  private static String charsetName;
  private static String ignoredValueA;
  private static String ignoredValueB;
  private static String osNameMarker;
  private static String serialCommand;
  private static String serialMarker;
  private static String contentResolverMethod;
  private static String secureGetterName;
  private static String androidIdSettingName;
  private static String activityThreadMethod;
  private static String serialPrefix;
  private static String androidIdPrefix;
  private static String dirEnvName;
  private static String tmpDirProperty;
  private static String ownDirName;
  private static String otherDirName;
  private static String idFileName;
  private static String lineSeparatorRegex;

  /**
   * Null until the first getDeviceId call finishes; after that it is never reset, so later calls
   * skip both the file and hashing.
   */
  private static String cachedId;
  private static String cachedSerial;
  /**
   * Separates "not yet tried" from a lookup that returned null, so a failed serial read is not
   * retried.
   */
  private static boolean serialLoaded;

  static {
    // Fills every name, key and path that the later methods use; nothing else in the class works
    // before this call.
    initStrings();
    cachedId = null;
    cachedSerial = null;
    serialLoaded = false;
  }

  /**
   * Tries three sources in turn: memory, the id file, then a fresh hash. Only the last one writes
   * the file, pairing the new id with buildIdSource's string, which readIdFile later compares.
   */
  public static String getDeviceId() {
    if (cachedId != null)
      return cachedId;

    String tmp = readIdFile();
    if (tmp != null) {
      cachedId = tmp;
      return tmp;
    }

    tmp = computeId();
    cachedId = tmp;
    // The stored source lets readIdFile notice that the serial, some environment values, the host
    // name or the Android value has changed since the id was written.
    writeIdFile(tmp, buildIdSource());
    return cachedId;
  }

  /**
   * Each field depends only on its own array, so the order of these assignments does not matter.
   */
  private static void initStrings() {
    serialLabel = decodeString(new byte[]{});
    envName5 = decodeString(new byte[]{});
    envName6 = decodeString(new byte[]{});
    envName7 = decodeString(new byte[]{});
    sysPropertyB = decodeString(new byte[]{});
    envName3 = decodeString(new byte[]{124, -91, 1, -16, 58, -45, 71, -93, -71, 57, 26, -90, -120, -65, 64, 44, -79, 70, -12, 50, 23, -79, -88, 0});
    envName1 = decodeString(new byte[]{});
    envName4 = decodeString(new byte[]{});
    envName2 = decodeString(new byte[]{});
    envName8 = decodeString(new byte[]{});
    osNameProperty = decodeString(new byte[]{});
    sysPropertyA = decodeString(new byte[]{});
    localeLabel = decodeString(new byte[]{});
    networkLabel = decodeString(new byte[]{});
    cpuLabel = decodeString(new byte[]{});
    cpuBuildField = decodeString(new byte[]{});
    manufacturerLabel = decodeString(new byte[]{});
    manufacturerBuildField = decodeString(new byte[]{});
    modelLabel = decodeString(new byte[]{});
    modelBuildField = decodeString(new byte[]{});
    defaultId = decodeString(new byte[]{});
    digestAlgorithm = decodeString(new byte[]{});
    charsetName = decodeString(new byte[]{});
    ignoredValueA = decodeString(new byte[]{81, 65, 29, 5, 0, 55, 98, -84, 74});
    ignoredValueB = decodeString(new byte[]{});
    osNameMarker = decodeString(new byte[]{87, 76, 30, 19, 0, 55, 103, -94, -125});
    serialCommand = decodeString(new byte[]{});
    serialMarker = decodeString(new byte[]{});
    contentResolverMethod = decodeString(new byte[]{71, 72, 36, -16, 0, 56, 100, 73, -99, -42, 11, -53, -40, -128, -91, 10, -111, -107, -99, 105});
    secureGetterName = decodeString(new byte[]{});
    androidIdSettingName = decodeString(new byte[]{77, 65, 20, 1, 0, -59, 84, 83, -106, -58, -16, -21});
    activityThreadMethod = decodeString(new byte[]{});
    serialPrefix = decodeString(new byte[]{});
    androidIdPrefix = decodeString(new byte[]{});
    dirEnvName = decodeString(new byte[]{109, -93, 0, -13, 54, -46, 49, -3, 43});
    tmpDirProperty = decodeString(new byte[]{});
    ownDirName = decodeString(new byte[]{});
    otherDirName = decodeString(new byte[]{});
    idFileName = decodeString(new byte[]{});
    lineSeparatorRegex = decodeString(new byte[]{});
  }

  // Decodes an encoded string constant; yields "" when the trailing checksum does not match.
  private static String decodeString(byte[] data) {
    // The last two bytes hold a big-endian 16-bit checksum, so the payload length is the array
    // length minus two.
    int length = data.length - 2;
    byte[] buf = new byte[length];
    byte[] key = {};
    for (int i = 0; i < length; i++) {
      // XORs each byte with (i*13) masked to 8 bits and with one key byte, then subtracts another
      // key byte modulo 256. Key indices wrap at 16; for example, i=2 mixes in 26 and uses key
      // indices 1 and 2.
      buf[i] = (byte) (((data[i] & 0xff) ^ ((i * 13) & 0xff) ^ (key[(i * 7 + 3) & 15] & 0xff)) - (key[i & 15] & 0xff) & 0xff);
    }

    int hash = 0;
    for (int i = 0; i < length; i++) {
      // Uses a base-31 polynomial hash truncated to 16 bits; for example, payload bytes 1 then 2
      // give 1, then 1*31+2=33.
      hash = (hash * 31 + (buf[i] & 0xff)) & 0xffff;
    }
    int storedHash = ((data[length] & 0xff) << 8) | (data[length + 1] & 0xff);
    if (hash != storedHash)
      return "";

    try {
      return new String(buf, 0, length, "UTF-8");
    }
    catch (Exception ex) {
      return "";
    }
  }

  /**
   * Appends each surviving field as label=value separated by '|', then hashes the result. Dropped
   * fields leave no separator, so the call order below fixes the digest input, and reordering the
   * calls changes every id.
   */
  private static String computeId() {
    StringBuffer tmp = new StringBuffer();

    appendField(tmp, serialLabel, getSerial());

    // An empty label still writes '=' before the value; for example, a value x becomes "=x".
    appendField(tmp, "", getEnv(envName5));
    appendField(tmp, "", getEnv(envName6));
    appendField(tmp, "", getEnv(envName7));
    appendField(tmp, "", getSystemProperty(sysPropertyB));

    appendField(tmp, "", getEnv(envName3));
    appendField(tmp, "", getEnv(envName1));
    appendField(tmp, "", getEnv(envName4));
    appendField(tmp, "", getEnv(envName2));
    appendField(tmp, "", getEnv(envName8));

    appendField(tmp, "", getHostName3());

    appendField(tmp, "", getSystemProperty(osNameProperty));
    appendField(tmp, "", getSystemProperty(sysPropertyA));

    appendField(tmp, localeLabel, BuildInfo.getLocale());

    appendField(tmp, networkLabel, getAndroidId());

    appendField(tmp, cpuLabel, getBuildField(cpuBuildField));
    appendField(tmp, manufacturerLabel, getBuildField(manufacturerBuildField));
    appendField(tmp, modelLabel, getBuildField(modelBuildField));

    String source = tmp.toString();
    // Keeps the digest input non-empty when no source yields anything.
    if (source.length() == 0)
      source = defaultId;

    String id;
    try {
      // toHex produces two characters per byte, and readIdFile only reuses 40-character ids, so
      // only a 20-byte digest survives a restart.
      MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
      byte[] hash = md.digest(source.getBytes(charsetName));
      id = toHex(hash);
    }
    catch (Exception ex) {
      // Fallback of at most 8 hex digits (hashCode 255 gives "ff"). It fails readIdFile's length
      // check, so this id is recomputed on each run.
      id = Integer.toHexString(source.hashCode());
    }
    return id;
  }

  /**
   * Uses ':' between label and value and a subset of computeId's inputs. Returns null when nothing
   * is found; writeIdFile then leaves the second line empty and readIdFile skips the comparison.
   */
  private static String buildIdSource() {
    StringBuffer source = new StringBuffer();

    String serial = getSerial();
    if (serial != null && serial.length() > 0)
      source.append(serialPrefix).append(serial);

    appendColonField(source, "", getEnv(envName5));
    appendColonField(source, "", getEnv(envName7));
    appendColonField(source, "", getEnv(envName4));
    appendColonField(source, "", getHostName3());

    // Appended as returned, without normalizeValue, unlike the same value in computeId.
    String androidId = getAndroidId();
    if (androidId != null && androidId.length() > 0) {
      if (source.length() > 0)
        source.append('|');
      source.append(androidIdPrefix).append(androidId);
    }

    return source.length() > 0 ? source.toString() : null;
  }

  /**
   * Values pass through normalizeValue first, so blank text and the two ignored values add neither
   * a field nor a separator.
   */
  private static void appendField(StringBuffer tgt, String label, String value) {
    String s = normalizeValue(value);
    if (s == null || s.length() == 0)
      return;
    if (tgt.length() > 0)
      tgt.append('|');
    tgt.append(label).append('=').append(s);
  }

  /**
   * Unlike appendField, this neither trims nor filters ignored values, so the stored source can
   * hold text that computeId drops.
   */
  private static void appendColonField(StringBuffer tgt, String label, String value) {
    if (value == null || value.length() == 0)
      return;
    if (tgt.length() > 0)
      tgt.append('|');
    tgt.append(label).append(':').append(value);
  }

  private static String normalizeValue(String value) {
    if (value == null)
      return null;
    value = value.trim();
    if (value.length() == 0)
      return null;
    // The comparison ignores case, so any capitalisation of either ignored value is discarded.
    if (ignoredValueA.equalsIgnoreCase(value) || ignoredValueB.equalsIgnoreCase(value))
      return null;
    return value;
  }

  private static String toHex(byte[] data) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      int b = data[i] & 0xff;
      // Pads one-digit bytes so that every byte gives exactly two characters; for example, 10
      // becomes "0a".
      if (b < 16)
        sb.append('0');
      sb.append(Integer.toHexString(b));
    }
    return sb.toString();
  }

  private static String getEnv(String name) {
    try {
      // Any Throwable, including a security refusal, becomes null, so one unavailable source does
      // not stop the id computation.
      return System.getenv(name);
    }
    catch (Throwable ex) {
      return null;
    }
  }

  private static String getSystemProperty(String name) {
    try {
      return System.getProperty(name);
    }
    catch (Throwable ex) {
      return null;
    }
  }

  private static String getHostName3() {
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Throwable ex) {
      return null;
    }
  }

  /**
   * Reads a public static field of android.os.Build by name; where that class is absent,
   * Class.forName throws and null is returned.
   */
  private static String getBuildField(String fieldName) {
    try {
      Class c = Class.forName("android.os.Build");
      java.lang.reflect.Field f = c.getField(fieldName);
      Object o = f.get(null);
      return o != null ? o.toString() : null;
    }
    catch (Throwable ex) {
      return null;
    }
  }

  private static Object getActivityThread() {
    try {
      Class c = Class.forName("android.app.ActivityThread");
      Method m = c.getMethod(activityThreadMethod, new Class[0]);
      return m.invoke(null, new Object[0]);
    }
    catch (Throwable ex) {
      return null;
    }
  }

  /**
   * Reaches the Settings.Secure string getter without a Context: a static ActivityThread method
   * yields an object whose getter returns a ContentResolver. A null or failure at any step returns
   * null.
   */
  private static String getAndroidId() {
    try {
      Object activityThread = getActivityThread();
      if (activityThread == null)
        return null;

      Method getContentResolver = activityThread.getClass().getMethod(contentResolverMethod, new Class[0]);
      Object resolver = getContentResolver.invoke(activityThread, new Object[0]);
      if (resolver == null)
        return null;

      Class settingsSecure = Class.forName("android.provider.Settings$Secure");
      Method getString = settingsSecure.getMethod(
        secureGetterName,
        new Class[] { Class.forName("android.content.ContentResolver"), String.class }
      );

      Object value = getString.invoke(null, new Object[] { resolver, androidIdSettingName });
      return value != null ? value.toString() : null;
    }
    catch (Throwable ex) {
      return null;
    }
  }

  /**
   * Runs the command only when the lowercased os-name property contains osNameMarker. It then
   * keeps the text after the first serialMarker, up to the end of that line.
   */
  private static String readSerialFromProcess() {
    String osName = getSystemProperty(osNameProperty);
    if (osName == null || osName.toLowerCase().indexOf(osNameMarker) < 0)
      return null;

    Process process = null;
    try {
      process = Runtime.getRuntime().exec(serialCommand);
      InputStream is = process.getInputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      int rd;
      // Drains standard output to end-of-stream before waitFor, so the process cannot stall on a
      // full output pipe.
      while ((rd = is.read(buf)) > 0)
        baos.write(buf, 0, rd);
      try {
        is.close();
      }
      catch (Exception ignored) {
      }
      try {
        process.waitFor();
      }
      catch (Exception ignored) {
      }

      String out = baos.toString(charsetName);
      int idx = out.indexOf(serialMarker);
      if (idx < 0)
        return null;

      // Skips exactly 6 characters from the marker start. For example, "XXXXXX  val\r\nmore" with
      // the marker at 0 becomes "val\r\nmore" after the trim, then "val" after the line cuts.
      String value = out.substring(idx + 6).trim();
      int nl = value.indexOf('\n');
      if (nl >= 0)
        value = value.substring(0, nl).trim();
      int cr = value.indexOf('\r');
      if (cr >= 0)
        value = value.substring(0, cr).trim();
      return value.length() > 0 ? value : null;
    }
    catch (Throwable ex) {
      return null;
    }
    finally {
      // Destroyed on every path, including after an exception.
      if (process != null) {
        try {
          process.destroy();
        }
        catch (Throwable ignored) {
        }
      }
    }
  }

  private static String getSerial() {
    if (serialLoaded)
      return cachedSerial;
    // The flag is set even when the result is null, so the process runs at most once per class
    // load.
    cachedSerial = readSerialFromProcess();
    serialLoaded = true;
    return cachedSerial;
  }

  /**
   * Expects the id on the first line and the source on the second. Only a single read of at most
   * 512 bytes is examined.
   */
  private static String readIdFile() {
    File f = getIdFile();
    if (f == null || !f.exists() || !f.isFile())
      return null;

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(f);
      byte[] data = new byte[512];
      int read = fis.read(data);
      if (read <= 0)
        return null;
      String content = new String(data, 0, read, charsetName);
      String[] parts = content.split(lineSeparatorRegex);
      if (parts.length <= 0)
        return null;
      String id = parts[0].trim();
      String storedSource = parts.length >= 2 ? parts[1].trim() : "";
      // Accepts only 40 hex characters, which is exactly a 20-byte digest as written by toHex.
      if (id.length() != 40 || !isHex(id))
        return null;

      String currentSource = buildIdSource();
      // Compares only when both a stored and a current source exist. A file without a source line,
      // or a run where no source is found now, keeps the stored id.
      if (storedSource.length() != 0 && currentSource != null && !currentSource.equals(storedSource)) {
        try {
          // Removing the file and returning null makes getDeviceId compute a new id and write a
          // fresh file.
          f.delete();
        }
        catch (Throwable ignored) {
        }
        return null;
      }
      return id;
    }
    catch (Throwable ex) {
      return null;
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Overwrites the file with the id, a newline and the source. Failures are swallowed, so
   * getDeviceId still returns the id it computed.
   */
  private static void writeIdFile(String id, String source) {
    File f = getIdFile();
    if (f == null || id == null || id.length() == 0)
      return;

    FileOutputStream fos = null;
    try {
      File parent = f.getParentFile();
      if (parent != null && !parent.exists())
        parent.mkdirs();
      fos = new FileOutputStream(f, false);
      // readIdFile splits this text with lineSeparatorRegex to recover the two parts.
      String line = id + "\n" + (source != null ? source : "");
      fos.write(line.getBytes(charsetName));
      fos.flush();
    }
    catch (Throwable ignored) {
    }
    finally {
      if (fos != null) {
        try {
          fos.close();
        }
        catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Uses the same os-name test as readSerialFromProcess. When it matches, the directory from the
   * dirEnvName variable is preferred, with the tmpDirProperty property as fallback; otherwise only
   * the property is used. The subfolder name also depends on the branch.
   */
  private static File getIdFile() {
    try {
      String dir = null;
      String os = getSystemProperty(osNameProperty);
      boolean isLinux = os != null && os.toLowerCase().indexOf(osNameMarker) >= 0;
      if (isLinux) {
        dir = getEnv(dirEnvName);
        if (dir == null || dir.length() == 0)
          dir = getSystemProperty(tmpDirProperty);
      }
      else {
        dir = getSystemProperty(tmpDirProperty);
      }
      if (dir == null || dir.length() == 0)
        return null;
      String folderName = isLinux ? ownDirName : otherDirName;
      File folder = new File(dir, folderName);
      return new File(folder, idFileName);
    }
    catch (Throwable ex) {
      return null;
    }
  }

  /**
   * An empty string returns true; readIdFile checks the length before calling this.
   */
  private static boolean isHex(String value) {
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      boolean ok = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
      if (!ok)
        return false;
    }
    return true;
  }
}
