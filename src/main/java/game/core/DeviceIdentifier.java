/*
 * Produces a stable machine identifier and keeps it in memory and in a cache file. getDeviceId
 * returns the in-memory value first, then a value read back from the cache file, and only
 * otherwise hashes a string built from environment variables, system properties, host name, shell
 * output and Android settings and build fields. The cache file holds the id followed by a
 * description of the machine from buildIdSource, and readCache deletes the file when the stored
 * description differs from the current one. Each probe catches its own failures and returns null,
 * so an absent platform class or a refused call just drops that field from the input.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;

public final class DeviceIdentifier {

  /**
   * Names of environment variables, system properties, reflective methods, cache paths and
   * formats; all are set once by initConstants from the static initializer before any method can
   * run.
   */
  private static String fieldKeyMain;
  private static String envVarF;
  private static String envVarH;
  private static String envVarE;
  private static String propertyVendor;
  private static String envVarC;
  private static String envVarA;
  private static String envVarD;
  private static String envVarB;
  private static String envVarG;
  private static String propertyOs;
  private static String propertyAux;
  private static String buildIdKey;
  private static String androidIdKey;
  private static String placeholderB;
  private static String buildFieldA;
  private static String buildFieldASource;
  private static String buildFieldB;
  private static String buildFieldBSource;
  private static String buildFieldC;
  private static String buildFieldCSource;
  private static String emptyFallback;
  private static String digestAlgorithm;
  private static String charset;
  private static String placeholderA;
  private static String cacheDirB;
  private static String osMatchToken;
  private static String shellCommand;
  private static String prefixSearch;
  private static String resolverMethod;
  private static String secureGetMethod;
  private static String androidIdSetting;
  private static String activityThreadMethod;
  private static String shellPrefix;
  private static String androidIdLabel;
  private static String cacheDirEnv;
  private static String cacheDirProp;
  private static String cacheDirA;
  private static String cacheFileName;
  private static String splitRegex;

  /**
   * Set once by getDeviceId, from the cache or from computeId, and never cleared, so later calls
   * skip all probing and file access.
   */
  private static String cachedId = null;
  /**
   * The shell probe result and a flag saying it has run, kept apart so that a null result is also
   * remembered and the command is not started again.
   */
  private static String cachedShellOutput = null;
  private static boolean shellProbed = false;

  static {
    initConstants();
  }

  /**
   * Order matters: memory first, then the cache file (which is also checked against the current
   * machine), and only then a fresh hash, which is written back together with the machine
   * description.
   */
  public static String getDeviceId() {
    if (cachedId != null) {
      return cachedId;
    }
    final String stored = readCache();
    if (stored != null) {
      cachedId = stored;
      return cachedId;
    }
    cachedId = computeId();
    writeCache(cachedId, buildIdSource());
    return cachedId;
  }

  /**
   * Each value goes through decodeString, which yields an empty string when an array has fewer
   * than two bytes or its trailing checksum does not match.
   */
  private static void initConstants() {
    fieldKeyMain = decodeString(new byte[] {});
    envVarF = decodeString(new byte[] {});
    envVarH = decodeString(new byte[] {});
    envVarE = decodeString(new byte[] {});
    propertyVendor = decodeString(new byte[] {});
    envVarC = decodeString(new byte[] {
      124, -91, 1, -16, 58, -45, 71, -93, -71, 57, 26, -90, -120, -65, 64, 44,
      -79, 70, -12, 50, 23, -79, -88, 0
    });
    envVarA = decodeString(new byte[] {});
    envVarD = decodeString(new byte[] {});
    envVarB = decodeString(new byte[] {});
    envVarG = decodeString(new byte[] {});
    propertyOs = decodeString(new byte[] {});
    propertyAux = decodeString(new byte[] {});
    buildIdKey = decodeString(new byte[] {});
    androidIdKey = decodeString(new byte[] {});
    buildFieldA = decodeString(new byte[] {});
    buildFieldASource = decodeString(new byte[] {});
    buildFieldB = decodeString(new byte[] {});
    buildFieldBSource = decodeString(new byte[] {});
    buildFieldC = decodeString(new byte[] {});
    buildFieldCSource = decodeString(new byte[] {});
    emptyFallback = decodeString(new byte[] {});
    digestAlgorithm = decodeString(new byte[] {});
    charset = decodeString(new byte[] {});
    placeholderA = decodeString(new byte[] {
      81, 65, 29, 5, 0, 55, 98, -84, 74
    });
    placeholderB = decodeString(new byte[] {});
    osMatchToken = decodeString(new byte[] {
      87, 76, 30, 19, 0, 55, 103, -94, -125
    });
    shellCommand = decodeString(new byte[] {});
    prefixSearch = decodeString(new byte[] {});
    resolverMethod = decodeString(new byte[] {
      71, 72, 36, -16, 0, 56, 100, 73, -99, -42, 11, -53, -40, -128, -91, 10,
      -111, -107, -99, 105
    });
    secureGetMethod = decodeString(new byte[] {});
    androidIdSetting = decodeString(new byte[] {
      77, 65, 20, 1, 0, -59, 84, 83, -106, -58, -16, -21
    });
    activityThreadMethod = decodeString(new byte[] {});
    shellPrefix = decodeString(new byte[] {});
    androidIdLabel = decodeString(new byte[] {});
    cacheDirEnv = decodeString(new byte[] {
      109, -93, 0, -13, 54, -46, 49, -3, 43
    });
    cacheDirProp = decodeString(new byte[] {});
    cacheDirB = decodeString(new byte[] {});
    cacheDirA = decodeString(new byte[] {});
    cacheFileName = decodeString(new byte[] {});
    splitRegex = decodeString(new byte[] {});
  }

  // Description of the machine stored next to the cached id; a mismatch invalidates the cache.
  private static String buildIdSource() {
    final StringBuffer source = new StringBuffer();
    final String shell = getShellValueCached();
    // appendPair below adds ":" plus the value, with '|' between entries, so a host named pc1
    // after a shell value gives shellPrefix plus the shell value, then "|:pc1".
    if (shell != null && shell.length() > 0) {
      source.append(shellPrefix).append(shell);
    }
    appendPair(source, "", getEnv(envVarF));
    appendPair(source, "", getEnv(envVarE));
    appendPair(source, "", getEnv(envVarD));
    appendPair(source, "", getHostName4());
    final String androidId = getAndroidId();
    if (androidId != null && androidId.length() > 0) {
      // The Android id is joined by hand because it carries androidIdLabel instead of the
      // key-colon form used by appendPair.
      if (source.length() > 0) {
        source.append('|');
      }
      source.append(androidIdLabel).append(androidId);
    }
    // Null when nothing was found; writeCache then stores an empty description and readCache skips
    // the machine check for that file.
    if (source.length() > 0) {
      return source.toString();
    }
    return null;
  }

  // Hashes the collected machine properties into a hex id.
  private static String computeId() {
    // appendField adds key=value pairs joined by '|' and drops null, blank and placeholder values,
    // so absent sources change nothing; e.g. key k with value " ab " adds "k=ab".
    final StringBuffer raw = new StringBuffer();
    appendField(raw, fieldKeyMain, getShellValueCached());
    appendField(raw, "", getEnv(envVarF));
    appendField(raw, "", getEnv(envVarH));
    appendField(raw, "", getEnv(envVarE));
    appendField(raw, "", getProperty(propertyVendor));
    appendField(raw, "", getEnv(envVarC));
    appendField(raw, "", getEnv(envVarA));
    appendField(raw, "", getEnv(envVarD));
    appendField(raw, "", getEnv(envVarB));
    appendField(raw, "", getEnv(envVarG));
    appendField(raw, "", getHostName4());
    appendField(raw, "", getProperty(propertyOs));
    appendField(raw, "", getProperty(propertyAux));
    appendField(raw, buildIdKey, DeviceIdentifier.getId());
    appendField(raw, androidIdKey, getAndroidId());
    appendField(raw, buildFieldA, getBuildField(buildFieldASource));
    appendField(raw, buildFieldB, getBuildField(buildFieldBSource));
    appendField(raw, buildFieldC, getBuildField(buildFieldCSource));
    String input = raw.toString();
    // With every source missing the input would be empty, so a fixed fallback is hashed instead.
    if (input.length() == 0) {
      input = emptyFallback;
    }
    try {
      final MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
      final byte[] digestBytes = digest.digest(
          input.getBytes(charset));
      return toHex(digestBytes);
    } catch (Exception t) {
      return Integer.toHexString(input.hashCode());
    }
  }

  private static String readCache() {
    final File cache = cacheFile();
    if (cache == null || !cache.exists() || !cache.isFile()) {
      return null;
    }
    FileInputStream in = null;
    try {
      in = new FileInputStream(cache);
      // A single read of at most 512 bytes; content beyond what that call returns is not seen.
      final byte[] buf = new byte[512];
      final int read = in.read(buf);
      if (read <= 0) {
        return null;
      }
      final String text;
      text = new String(buf, 0, read, charset);
      final String[] parts = text.split(splitRegex);
      if (parts.length <= 0) {
        return null;
      }
      // The first part is the id and the second, if present, the machine description stored with
      // it.
      final String cached = parts[0].trim();
      final String boundSource = parts.length >= 2 ? parts[1].trim() : "";
      // Only an exact 40-character hex string is accepted as an id; anything else counts as no
      // cache.
      if (cached.length() != 40 || !isHex(cached)) {
        return null;
      }
      final String current = buildIdSource();
      // Rejects the cache only when both the stored and the current description exist and differ,
      // and deletes the file so the next write starts fresh.
      if (boundSource.length() != 0 && current != null
          && !current.equals(boundSource)) {
        try {
          cache.delete();
        } catch (Throwable ignored) {
        }
        return null;
      }
      return cached;
    } catch (Throwable t) {
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Writes the id, a newline and the machine description, replacing any earlier content; with no
   * cache location or an empty id nothing is written.
   */
  private static void writeCache(final String value, final String sourceDescription) {
    final File cache = cacheFile();
    if (cache == null || value == null || value.length() == 0) {
      return;
    }
    FileOutputStream out = null;
    try {
      final File parent = cache.getParentFile();
      if (parent != null && !parent.exists()) {
        // Missing parent directories are created first, since opening the stream would fail
        // without them.
        parent.mkdirs();
      }
      out = new FileOutputStream(cache, false);
      final String content = value + "\n"
          + (sourceDescription != null ? sourceDescription : "");
      out.write(content.getBytes(charset));
      out.flush();
    } catch (Throwable ignored) {
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Returns null when no base directory can be found; readCache and writeCache then do nothing.
   */
  private static File cacheFile() {
    try {
      final String os = getProperty(propertyOs);
      // The operating system is detected by searching for osMatchToken in the lowercased os
      // property; the same test gates getShellValue.
      final boolean isWin = os != null && os.toLowerCase().indexOf(osMatchToken)
          >= 0;
      String dir;
      if (isWin) {
        // On that system an environment variable is tried first and the property is the fallback;
        // on others only the property is used.
        dir = getEnv(cacheDirEnv);
        if (dir == null || dir.length() == 0) {
          dir = getProperty(cacheDirProp);
        }
      } else {
        dir = getProperty(cacheDirProp);
      }
      if (dir == null || dir.length() == 0) {
        return null;
      }
      // Each branch uses its own subdirectory under the base directory.
      final String sub = isWin ? cacheDirB : cacheDirA;
      final File base = new File(dir, sub);
      return new File(base, cacheFileName);
    } catch (Throwable t) {
      return null;
    }
  }

  // Build id of the platform (android.os.Build.ID); null where there is none.
  static String getId() {
    return getBuildField("ID");
  }

  /**
   * Null on any lookup failure, which leaves the host name out of both the hash input and the
   * description.
   */
  private static String getHostName4() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Throwable t) {
      return null;
    }
  }

  // Runs a shell command and returns the first line after the searched prefix.
  private static String getShellValue() {
    // Runs only on the system matched by osMatchToken; elsewhere there is no shell value.
    final String os = getProperty(propertyOs);
    if (os == null || os.toLowerCase().indexOf(osMatchToken) < 0) {
      return null;
    }
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(shellCommand);
      final InputStream in = process.getInputStream();
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      final byte[] chunk = new byte[512];
      int read;
      // All standard output is read before waiting on the process, so the child cannot block on a
      // full output pipe while waitFor runs.
      while ((read = in.read(chunk)) > 0) {
        buffer.write(chunk, 0, read);
      }
      try {
        in.close();
      } catch (Exception ignored) {
      }
      try {
        process.waitFor();
      } catch (Exception ignored) {
      }
      final String output = buffer.toString(charset);
      final int index = output.indexOf(prefixSearch);
      if (index < 0) {
        return null;
      }
      // Takes the text from six characters past where prefixSearch starts and keeps its first
      // line; output "abcdefVAL\nmore" matched at 0 gives "VAL".
      String value = output.substring(index + 6).trim();
      int end = value.indexOf('\n');
      if (end >= 0) {
        value = value.substring(0, end).trim();
      }
      // Also cuts at a carriage return so output ending lines with CR LF yields the same value.
      end = value.indexOf('\r');
      if (end >= 0) {
        value = value.substring(0, end).trim();
      }
      return value.length() > 0 ? value : null;
    } catch (Throwable t) {
      return null;
    } finally {
      // The process is destroyed in every case, including when reading or waiting fails.
      if (process != null) {
        try {
          process.destroy();
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Probes once and reuses the result, including a null one, since computeId and buildIdSource
   * both ask for it.
   */
  private static String getShellValueCached() {
    if (shellProbed) {
      return cachedShellOutput;
    }
    cachedShellOutput = getShellValue();
    shellProbed = true;
    return cachedShellOutput;
  }

  /**
   * Any exception, such as a security refusal or an invalid name, becomes null so callers treat it
   * as an absent value.
   */
  private static String getEnv(final String name) {
    try {
      return System.getenv(name);
    } catch (Throwable t) {
      return null;
    }
  }

  private static String getProperty(final String name) {
    try {
      return System.getProperty(name);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Reads a public static field of android.os.Build by reflection, hence get(null); where that
   * class does not exist the lookup throws and the result is null.
   */
  private static String getBuildField(final String fieldName) {
    try {
      final Class buildClass = Class.forName("android.os.Build");
      final Object value = buildClass.getField(fieldName).get(null);
      return value != null ? value.toString() : null;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Gets the running application from ActivityThread, calls resolverMethod on it for a content
   * resolver, then calls a static Settings.Secure method taking that resolver and a setting name.
   */
  private static String getAndroidId() {
    try {
      final Object application = currentApplication();
      if (application == null) {
        return null;
      }
      final Object resolver = application.getClass().getMethod(resolverMethod).
          invoke(application);
      if (resolver == null) {
        return null;
      }
      final Class secureClass = Class.forName("android.provider.Settings$Secure");
      final Method get = secureClass.getMethod(
          secureGetMethod, new Class[] {
          Class.forName("android.content.ContentResolver"), String.class
      });
      // Static method, so the receiver is null and the arguments are the resolver and
      // androidIdSetting.
      final Object value = get.invoke(null, new Object[] {resolver, androidIdSetting});
      return value != null ? value.toString() : null;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Calls a static no-argument method of android.app.ActivityThread; returns null off Android or
   * on any reflective failure.
   */
  private static Object currentApplication() {
    try {
      final Class activityThreadClass = Class.forName("android.app.ActivityThread");
      return activityThreadClass.getMethod(
          activityThreadMethod).invoke(null);
    } catch (Throwable t) {
      return null;
    }
  }

  private static void appendField(final StringBuffer buffer, final String key,
      final String value) {
    final String normalized = normalize(value);
    if (normalized == null || normalized.length() == 0) {
      return;
    }
    if (buffer.length() > 0) {
      buffer.append('|');
    }
    buffer.append(key).append('=').append(normalized);
  }

  private static void appendPair(final StringBuffer buffer, final String key,
      final String value) {
    if (value == null || value.length() == 0) {
      return;
    }
    if (buffer.length() > 0) {
      buffer.append('|');
    }
    buffer.append(key).append(':').append(value);
  }

  /**
   * Trims and returns null for empty text or either placeholder value (compared ignoring case), so
   * such readings never enter the hash.
   */
  private static String normalize(final String value) {
    if (value == null) {
      return null;
    }
    final String trimmed = value.trim();
    if (trimmed.length() == 0) {
      return null;
    }
    if (placeholderA.equalsIgnoreCase(trimmed)
        || placeholderB.equalsIgnoreCase(trimmed)) {
      return null;
    }
    return trimmed;
  }

  /**
   * An empty string passes; readCache checks the length before calling this.
   */
  private static boolean isHex(final String text) {
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
          || (c >= 'A' && c <= 'F'))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Two lowercase hex digits per byte, padding values below 16, so 0x0A gives "0a" and a 20-byte
   * digest gives the 40 characters readCache expects.
   */
  private static String toHex(final byte[] bytes) {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      final int b = bytes[i] & 0xFF;
      if (b < 16) {
        sb.append('0');
      }
      sb.append(Integer.toHexString(b));
    }
    return sb.toString();
  }

  // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
  private static String decodeString(final byte[] e) {
    if (e.length < 2) return "";
    final int textLength = e.length - 2;
    final byte[] result = new byte[textLength];
    final byte[] keyBytes = new byte[] {};
    if (keyBytes.length == 0) return "";
    for (int i = 0; i < textLength; i++) {
      int value = e[i] & 0xFF;
      // Each byte is XORed with i*13, XORed with the key byte at (i*7+3) mod 16, then has the key
      // byte at i mod 16 subtracted, keeping the low 8 bits.
      value = value ^ (i * 13 & 0xFF);
      value = value ^ (keyBytes[(i * 7 + 3) & 15] & 0xFF);
      value = value - (keyBytes[i & 15] & 0xFF);
      result[i] = (byte) (value & 0xFF);
    }
    int checksum = 0;
    for (int i = 0; i < textLength; i++) {
      // 16-bit rolling hash with multiplier 31; decoded bytes {1, 2} give 1*31+2 = 33.
      checksum = (checksum * 31 + (result[i] & 0xFF)) & 0xFFFF;
    }
    // The expected checksum is big-endian in the last two input bytes.
    final int stored = ((e[textLength] & 0xFF) << 8)
        | (e[textLength + 1] & 0xFF);
    if (checksum != stored) {
      return "";
    }
    try {
      return new String(result, 0, textLength, "UTF-8");
    } catch (Exception t) {
      return "";
    }
  }

}
