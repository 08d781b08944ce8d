/*
 * Checks a license key with a remote server and, on success, passes server-supplied values to the
 * game loader and splash screen. verifyLicense builds a JSON body from the trimmed key, the device
 * id, the platform tag and a fresh nonce. It posts that body with postJson to each host from
 * LabelTable in turn until one answers, then reads fields from the reply with extractJsonValue.
 * The reply must echo the nonce and carry a 64-byte hex signature that SignatureVerifier accepts
 * over "code|nonce|owner" before its result code is acted on. Results are published through the
 * static fields licensed, licenseOwner, statusMessage, statusDetail and sessionHash, which callers
 * read after the call.
 */
package app.game;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static state; each verifyLicense call first resets statusMessage, statusDetail and
 * licensed, then sets them on its one exit path.
 */
public final class LicenseClient {

    /**
     * Request fragments, reply field names and status texts, each assigned once by initStrings
     * from the static initializer.
     */
    private static String statusEmptyKey;
    private static String detailEmptyKey;
    private static String fieldDeviceIdValue;
    private static String jsonHeadKey;
    private static String jsonSeparator;
    private static String jsonMidKey;
    private static String jsonSessionKey;
    private static String jsonTailKey;
    private static String endpointSuffix;
    private static String statusNoResponse;
    private static String statusUnknownKey;
    private static String fieldMessageLicense;
    private static String fieldLicenseKey;
    private static String fieldLicenseAlt;
    private static String defaultDetail;
    private static String fieldSignature;
    private static String fieldResultCode;
    private static String fieldNonce;
    private static String fieldSessionOwner;
    private static String fieldUserMessage;
    private static String fieldServerList;
    private static String fieldSettingsExtra;
    private static String fieldServerName;
    private static String fieldServerDetail;
    private static String resultCodeOk;
    private static String errorMessageSignature;
    private static String errorDetailSignature;
    private static String statusNonceMismatch;
    private static String detailNonceMismatch;
    private static String charsetName;
    private static String statusVerifyFailed;
    private static String statusVerifyError;
    private static String defaultResultText;
    private static String statusSessionMismatch;
    private static String detailSessionMismatch;

    /**
     * Result codes paired with the texts mapKeyAlias returns; seventhResultCode and
     * tenthResultCode share one text, and emptyKeyResultCode maps to detailEmptyKey.
     */
    private static String firstResultCode;
    private static String firstResultText;
    private static String secondResultCode;
    private static String secondResultText;
    private static String thirdResultCode;
    private static String thirdResultText;
    private static String emptyKeyResultCode;
    private static String fourthResultCode;
    private static String fourthResultText;
    private static String fifthResultCode;
    private static String fifthResultText;
    private static String sixthResultCode;
    private static String sixthResultText;
    private static String seventhResultCode;
    private static String sharedResultText;
    private static String eighthResultCode;
    private static String eighthResultText;
    private static String ninthResultCode;
    private static String ninthResultText;
    private static String noResponseResultText;
    private static String tenthResultCode;

    /**
     * Connection settings read by buildSocketFactory and postJson, plus the value platformTag
     * returns.
     */
    private static String sslProtocolPrimary;
    private static String sslProtocolFallback;
    private static String requestMethod;
    private static String firstHeaderName;
    private static String firstHeaderValue;
    private static String secondHeaderName;
    private static String secondHeaderValue;
    private static String logPrefixResponse;
    private static String logSuffixStatus;
    private static String platformTagValue;

    // Maps a result code from the server to the message shown for it.
    private static String mapKeyAlias(String key) {
        // Checks run in this order and the first equal code wins; calling equals on the constant
        // means a null key falls through to defaultResultText instead of throwing.
        if (firstResultCode.equals(key)) return firstResultText;
        if (secondResultCode.equals(key)) return secondResultText;
        if (thirdResultCode.equals(key)) return thirdResultText;
        if (emptyKeyResultCode.equals(key)) return detailEmptyKey;
        if (fourthResultCode.equals(key)) return fourthResultText;
        if (fifthResultCode.equals(key)) return fifthResultText;
        if (sixthResultCode.equals(key)) return sixthResultText;
        if (seventhResultCode.equals(key)) return sharedResultText;
        if (eighthResultCode.equals(key)) return eighthResultText;
        if (ninthResultCode.equals(key)) return ninthResultText;
        if (statusNoResponse.equals(key)) return noResponseResultText;
        if (tenthResultCode.equals(key)) return sharedResultText;
        return defaultResultText;
    }

    static {
        // Only this block gives the text constants their values; the signingKey initializer
        // further down runs after it in textual order, and initStrings does not read signingKey.
        initStrings();
    }

    /**
     * Two hex digits make one byte, high nibble first, so "0aFF" gives {0x0A, (byte) 0xFF}; null,
     * odd length or any non-hex digit returns null, and an empty string gives an empty array.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        int len = hex.length();
        if ((len & 1) != 0) return null;
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Set only when verification fully succeeds; verifyLicense never clears it, so after a failure
     * it keeps the previous owner.
     */
    public static String licenseOwner = "";

    /**
     * Together with statusMessage, cleared at the start of each call and filled on every failure
     * path; both stay empty after a success.
     */
    public static String statusDetail = "";

    public static String statusMessage = "";

    /**
     * Volatile so other threads see the outcome; because it is written after licenseOwner, a
     * thread that reads true also sees that owner.
     */
    public static volatile boolean licensed = false;

    /**
     * Written once the echoed nonce matches, which happens before the signature check, so it can
     * be non-zero even when the call then fails; it is never reset.
     */
    public static volatile int sessionHash = 0;

    /**
     * Returns true only when the key is non-blank, a host replied, the reply has no license
     * message, and it echoes the nonce, has a valid signature, the OK code and a non-empty owner.
     */
    public static boolean verifyLicense(String licenseKey) {
        statusMessage = "";
        statusDetail = "";
        licensed = false;

        // A blank key fails before any device lookup or network call.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            statusMessage = statusEmptyKey;
            statusDetail = detailEmptyKey;
            return false;
        }

        String deviceId = DeviceId.getDeviceId();
        String platform = platformTag();
        // A fresh nonce per call ties the reply to this request; the check at the nonce comparison
        // rejects a reply carrying any other value.
        String nonce = makeNonce();

        // Key and device id pass through escapeJson; platform, fieldDeviceIdValue and the nonce
        // are inserted unescaped, and the nonce needs none because it holds only hex digits.
        String json = jsonHeadKey + escapeJson(licenseKey.trim()) + jsonSeparator + escapeJson(deviceId)
                + jsonMidKey + platform + jsonSessionKey + fieldDeviceIdValue + jsonTailKey + nonce + "\"}";

        // Hosts are tried in order and the first non-empty reply wins, even an error body, because
        // postJson also returns text from the error stream.
        String[] hosts = LabelTable.copyLabels();
        String response = null;

        for (int i = 0; i < hosts.length; i++) {
            response = postJson(hosts[i] + endpointSuffix, json);
            if (response != null && !response.isEmpty()) {
                break;
            }
        }

        // Reached only when every host returned null or an empty string.
        if (response == null || response.isEmpty()) {
            statusMessage = statusNoResponse;
            statusDetail = statusUnknownKey;
            return false;
        }

        // A non-empty license-message field ends the check at once: it becomes statusMessage, and
        // the detail is the license-key field, else the alternate field, else defaultDetail.
        String msgLicense = extractJsonValue(response, fieldMessageLicense);
        String keyRaw;
        if (msgLicense != null && !msgLicense.isEmpty()) {
            keyRaw = extractJsonValue(response, fieldLicenseKey);
            if (keyRaw == null || keyRaw.length() == 0) {
                keyRaw = extractJsonValue(response, fieldLicenseAlt);
            }
            statusMessage = msgLicense;
            statusDetail = keyRaw != null && !keyRaw.isEmpty() ? keyRaw : defaultDetail;
            return false;
        }

        // All fields are read up front; keyRealms reads the same field as the license-key lookup
        // above.
        String signature = extractJsonValue(response, fieldSignature);
        String resultCode = extractJsonValue(response, fieldResultCode);
        String echoedNonce = extractJsonValue(response, fieldNonce);
        String owner = extractJsonValue(response, fieldSessionOwner);
        String keyImg = extractJsonValue(response, fieldUserMessage);
        String playerName = extractJsonValue(response, fieldServerList);
        String keyStream = extractJsonValue(response, fieldSettingsExtra);
        String gmChatUrl = extractJsonValue(response, fieldServerName);
        String gmChatParams = extractJsonValue(response, fieldServerDetail);
        String keyRealms = extractJsonValue(response, fieldLicenseKey);

        // An error result without a signature is reported directly.
        if (resultCode != null && !resultCodeOk.equals(resultCode) && (signature == null || signature.length() == 0)) {
            statusMessage = resultCode;
            // resultCode is non-null here, so mapKeyAlias always gets a real code when the server
            // sends no detail text.
            statusDetail = keyRealms != null && !keyRealms.isEmpty() ? keyRealms : mapKeyAlias(resultCode);
            return false;
        }
        // Also catches an OK code that arrives without a signature.
        if (signature == null || resultCode == null) {
            statusMessage = errorMessageSignature;
            statusDetail = errorDetailSignature;
            return false;
        }

        // nonce is never null, so a missing echo fails here instead of throwing.
        if (!nonce.equals(echoedNonce)) {
            statusMessage = statusNonceMismatch;
            statusDetail = detailNonceMismatch;
            return false;
        }

        // The nonces are equal here, so h is nonce.hashCode() * 32 before the XOR; a hash of 1
        // gives 32, then 0x9e377999; a final 0 is replaced by 1.
        int h = nonce.hashCode() * 31 + echoedNonce.hashCode();
        h = h ^ 0x9e3779b9;
        sessionHash = (h == 0) ? 1 : h;

        // Signed text joins code, nonce and owner with "|"; code X, nonce abc and no owner give
        // "X|abc|", and the null checks keep the word null out.
        String payload = resultCode + "|" + (echoedNonce != null ? echoedNonce : "") + "|" + (owner != null ? owner : "");
        try {
            byte[] sig = hexToBytes(signature);
            // Only a 128-hex-digit signature, 64 bytes, reaches the verifier; any other length
            // fails here.
            if (sig == null || sig.length != 64) {
                statusMessage = statusVerifyFailed;
                statusDetail = statusVerifyError;
                return false;
            }
            // The payload uses charsetName, the same charset postJson uses for the request body.
            boolean ok = SignatureVerifier.verify(signingKey, payload.getBytes(charsetName), sig);
            if (!ok) {
                statusMessage = statusVerifyFailed;
                statusDetail = statusVerifyError;
                return false;
            }
        } catch (Exception e) {
            // Any exception, including an unknown charset name, is reported the same way as a
            // rejected signature.
            statusMessage = statusVerifyFailed;
            statusDetail = statusVerifyError;
            return false;
        }

        // A correctly signed non-OK code is a refusal from the server; its own detail text or
        // defaultResultText is shown.
        if (!resultCodeOk.equals(resultCode)) {
            statusMessage = resultCode;
            statusDetail = keyRealms != null && !keyRealms.isEmpty() ? keyRealms : defaultResultText;
            return false;
        }

        if (owner == null || owner.isEmpty()) {
            statusMessage = statusSessionMismatch;
            statusDetail = detailSessionMismatch;
            return false;
        }

        // Stores the owner before licensed is set, so readers that see licensed true get this
        // value.
        licenseOwner = extractJsonValue(response, fieldSessionOwner);
        licensed = true;

        // URL and params travel together: with a URL the params default to "", and without one
        // both are cleared so nothing from an earlier call remains.
        if (gmChatUrl != null && gmChatUrl.length() > 0) {
            try {
                GameLoader.pendingUrl = unescapeJson(gmChatUrl);
            } catch (Exception e) {
            }
            try {
                GameLoader.pendingParams = gmChatParams != null ? unescapeJson(gmChatParams) : "";
            } catch (Exception e) {
            }
        } else {
            GameLoader.pendingUrl = null;
            GameLoader.pendingParams = null;
        }

        // When the field is absent, setServerName is skipped and GameLoader keeps any earlier
        // name.
        if (playerName != null && !playerName.isEmpty()) {
            setServerName(playerName);
        }

        // An absent field clears the pending key instead of leaving an earlier one.
        if (keyStream != null && !keyStream.isEmpty()) {
            try {
                GameLoader.pendingKey = unescapeJson(keyStream);
            } catch (Exception e) {
            }
        } else {
            GameLoader.pendingKey = null;
        }

        // Replaces the splash queue with the decoded text followed by two empty entries; with no
        // field the queue is left as it was.
        if (keyImg != null && !keyImg.isEmpty()) {
            try {
                String word = unescapeJson(keyImg);
                SplashScreen.pending.removeAllElements();
                SplashScreen.pending.addElement(word);
                SplashScreen.pending.addElement("");
                SplashScreen.pending.addElement("");
            } catch (Exception e) {
            }
        }

        return true;
    }

    static String platformTag() {
        return platformTagValue;
    }

    /**
     * Current time in hex followed by a random value below one million in hex with no separator;
     * time 0x18f and random 255 give "18fff".
     */
    static String makeNonce() {
        long t = System.currentTimeMillis();
        long r = (long) (Math.random() * 1000000);
        return Long.toHexString(t) + Long.toHexString(r);
    }

    public static String unescapeJson(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == 'n') {
                    sb.append('\n');
                    i++;
                } else if (next == 'r') {
                    // Dropping \r turns an escaped CRLF into a single newline.
                    i++;
                } else if (next == 't') {
                    sb.append('\t');
                    i++;
                } else if (next == '"') {
                    sb.append('"');
                    i++;
                } else if (next == '\\') {
                    sb.append('\\');
                    i++;
                } else if (next == 'u' && i + 5 < s.length()) {
                    try {
                        String hex = s.substring(i + 2, i + 6);
                        int code = Integer.parseInt(hex, 16);
                        sb.append((char) code);
                        i += 5;
                    } catch (Exception e) {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
            // Shared step: past the current char, or past the second char of an escape.
            i++;
        }
        return sb.toString();
    }

    /**
     * Only a non-empty decoded name replaces GameLoader.pendingName; a failure leaves the old one.
     */
    private static void setServerName(String name) {
        try {
            String decoded = unescapeJson(name);
            if (decoded != null && !decoded.isEmpty()) {
                GameLoader.pendingName = decoded;
            }
        } catch (Exception e) {
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the result.
    private static String decodeField(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int p = (data[i] & 255) ^ (i * 13 & 255);
            p ^= (key[(i * 7 + 3) & 15] & 255);
            out[i] = (byte) ((p - (key[i & 15] & 255)) & 255);
        }
        // The check is a 16-bit hash with base 31 over the result bytes, compared with the
        // big-endian last two bytes; for out = {1, 2}, h = 1 * 31 + 2 = 33, so the stored pair
        // must be {0, 33}.
        int h = 0;
        for (int i = 0; i < len; i++) {
            h = (h * 31 + (out[i] & 255)) & 65535;
        }
        int stored = ((data[len] & 255) << 8) | (data[len + 1] & 255);
        // A checksum mismatch yields "" instead of an exception.
        if (h != stored) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Run once from the static initializer; each constant is decoded on its own, so one bad entry
     * affects only its own field.
     */
    private static void initStrings() {
        statusEmptyKey = decodeField(new byte[] {});
        detailEmptyKey = decodeField(new byte[] {});
        fieldDeviceIdValue = decodeField(new byte[] {});
        jsonHeadKey = decodeField(new byte[] {});
        jsonSeparator = decodeField(new byte[] {});
        jsonMidKey = decodeField(new byte[] {});
        jsonSessionKey = decodeField(new byte[] {});
        jsonTailKey = decodeField(new byte[] {});
        endpointSuffix = decodeField(new byte[] {});
        statusNoResponse = decodeField(new byte[] {});
        statusUnknownKey = decodeField(new byte[] {});
        fieldMessageLicense = decodeField(new byte[] {});
        fieldLicenseKey = decodeField(new byte[] { -32, 27, 42, 17, -53, 126, -54, 0, 7 });
        fieldLicenseAlt = decodeField(new byte[] {});
        defaultDetail = decodeField(new byte[] {});
        fieldSignature = decodeField(new byte[] {});
        fieldResultCode = decodeField(new byte[] {});
        fieldNonce = decodeField(new byte[] {});
        fieldSessionOwner = decodeField(new byte[] {});
        fieldUserMessage = decodeField(new byte[] {});
        fieldServerList = decodeField(new byte[] { -99, 28, 42, 0, -52, 77 });
        fieldSettingsExtra = decodeField(new byte[] {});
        fieldServerName = decodeField(new byte[] {});
        fieldServerDetail = decodeField(new byte[] {});
        resultCodeOk = decodeField(new byte[] {});
        errorMessageSignature = decodeField(new byte[] {});
        errorDetailSignature = decodeField(new byte[] {});
        statusNonceMismatch = decodeField(new byte[] {});
        detailNonceMismatch = decodeField(new byte[] {});
        charsetName = decodeField(new byte[] {});
        statusVerifyFailed = decodeField(new byte[] {});
        statusVerifyError = decodeField(new byte[] {});
        defaultResultText = decodeField(new byte[] {});
        statusSessionMismatch = decodeField(new byte[] {});
        detailSessionMismatch = decodeField(new byte[] {});
        firstResultCode = decodeField(new byte[] { -99, 41, 32, 0, -55, 114, -48, 34, -56, 81, -41, -6, 72, 61, -96 });
        firstResultText = decodeField(new byte[] { -70, -97, -45, 77, -40, -73, -52, 37, 69, -122, -71, 21, -74, -46, -119, 23, 48, -112, -27, -62, 0, -105, 30, 38, -81, 110, -44, 30, -78, 3, 28, 105, 100, 63, 114, -33, 51, 23, 114, -2, -27, 36, -74, 4, 88 });
        secondResultCode = decodeField(new byte[] { -99, 41, 32, 0, -55, 123, -42, 32, -51, 65, -55, -90 });
        secondResultText = decodeField(new byte[] {});
        thirdResultCode = decodeField(new byte[] { -99, 41, 32, 0, -55, 120, -42, 46, -55, 92, -48, -42, 66, -56, 3 });
        thirdResultText = decodeField(new byte[] {});
        emptyKeyResultCode = decodeField(new byte[] {});
        fourthResultCode = decodeField(new byte[] {});
        fourthResultText = decodeField(new byte[] {});
        fifthResultCode = decodeField(new byte[] {});
        fifthResultText = decodeField(new byte[] {});
        sixthResultCode = decodeField(new byte[] {});
        sixthResultText = decodeField(new byte[] {});
        seventhResultCode = decodeField(new byte[] { -26, 43, 21, 0, -53, 3, -54, 57, -73, -24 });
        sharedResultText = decodeField(new byte[] {});
        eighthResultCode = decodeField(new byte[] {});
        eighthResultText = decodeField(new byte[] {});
        ninthResultCode = decodeField(new byte[] {});
        ninthResultText = decodeField(new byte[] {});
        noResponseResultText = decodeField(new byte[] {});
        tenthResultCode = decodeField(new byte[] {});
        sslProtocolPrimary = decodeField(new byte[] {});
        sslProtocolFallback = decodeField(new byte[] {});
        requestMethod = decodeField(new byte[] {});
        firstHeaderName = decodeField(new byte[] {});
        firstHeaderValue = decodeField(new byte[] {});
        secondHeaderName = decodeField(new byte[] {});
        secondHeaderValue = decodeField(new byte[] {});
        logPrefixResponse = decodeField(new byte[] {});
        logSuffixStatus = decodeField(new byte[] {});
        platformTagValue = decodeField(new byte[] {});
    }

    /**
     * XORs byte i with (90 + 7i) mod 256, so byte 0 uses 90 and byte 1 uses 97; applying it twice
     * gives back the input.
     */
    private static byte[] xorMask(byte[] key) {
        byte[] out = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            out[i] = (byte) ((key[i] & 255) ^ ((90 + i * 7) & 255));
        }
        return out;
    }

    /**
     * Key bytes passed to SignatureVerifier.verify together with the payload and the signature.
     */
    private static final byte[] signingKey = xorMask(new byte[] {});

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, nested or not, and
     * returns its raw value: string contents without quotes and with escapes left in, or other
     * values up to the next comma or brace, trimmed.
     */
    public static String extractJsonValue(String json, String key) {
        if (json == null || key == null) return null;
        String needle = "\"" + key + "\"";
        int keyIdx = json.indexOf(needle);
        if (keyIdx < 0) return null;

        int colonIdx = json.indexOf(':', keyIdx + needle.length());
        if (colonIdx < 0) return null;

        int valStart = colonIdx + 1;
        while (valStart < json.length() && json.charAt(valStart) == ' ') valStart++;
        if (valStart >= json.length()) return null;

        char firstChar = json.charAt(valStart);
        if (firstChar == '"') {
            int valEnd = valStart + 1;
            while (valEnd < json.length()) {
                char c = json.charAt(valEnd);
                if (c == '"') break;
                // A backslash skips the following char, so an escaped quote does not end the
                // string; an unterminated string returns null.
                if (c == '\\') valEnd++;
                valEnd++;
            }
            if (valEnd >= json.length()) return null;
            return json.substring(valStart + 1, valEnd);
        } else {
            if (firstChar == 't' || firstChar == 'f') {
                int comma = json.indexOf(',', valStart);
                int brace = json.indexOf('}', valStart);
                // Ends at whichever of comma or brace comes first; in "a":true,"b":1} the comma is
                // nearer, so the result is true.
                int end = comma < 0 ? brace : (brace < 0 ? comma : (comma < brace ? comma : brace));
                return json.substring(valStart, end).trim();
            }
            int valEnd = valStart;
            while (valEnd < json.length() && json.charAt(valEnd) != ',' && json.charAt(valEnd) != '}') valEnd++;
            String raw = json.substring(valStart, valEnd).trim();
            return raw;
        }
    }

    /**
     * Volatile so a factory built by one thread is seen by the others.
     */
    private static volatile SSLSocketFactory cachedSocketFactory;

    /**
     * Returns the cached factory if set; otherwise tries the primary protocol, then the fallback,
     * initializes it with default managers and random source, caches it and returns it, or null
     * when neither works.
     */
    static SSLSocketFactory buildSocketFactory() {
        SSLSocketFactory sf = cachedSocketFactory;
        if (sf != null) return sf;
        try {
            SSLContext ctx = null;
            try {
                ctx = SSLContext.getInstance(sslProtocolPrimary);
            } catch (Throwable t) {
                try {
                    ctx = SSLContext.getInstance(sslProtocolFallback);
                } catch (Throwable t2) {
                }
            }
            if (ctx != null) {
                ctx.init(null, null, null);
                cachedSocketFactory = ctx.getSocketFactory();
                return cachedSocketFactory;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static String postJson(String urlString, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Only HTTPS connections get the factory; when it is null the connection keeps its
            // default one.
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory sf = buildSocketFactory();
                if (sf != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
                }
            }

            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty(firstHeaderName, firstHeaderValue);
            conn.setRequestProperty(secondHeaderName, secondHeaderValue);
            // Each host can take up to 15 seconds to connect and 15 more to read before the next
            // host is tried.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            // The body has to be written before getResponseCode, which sends the request and waits
            // for the reply.
            OutputStream os = conn.getOutputStream();
            os.write(jsonBody.getBytes(charsetName));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            InputStream is;
            // Non-2xx replies still return their body from the error stream, so verifyLicense sees
            // the server's error JSON rather than null.
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            // The error stream can be null when the server sends no body; that counts as no reply.
            if (is == null) {
                new StringBuilder(logPrefixResponse).append(code).append(logSuffixStatus);
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName));
            StringBuffer response = new StringBuffer();
            String line;
            // Lines are joined with no separator, which is harmless for JSON because line breaks
            // between tokens carry no meaning.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();

        } catch (Exception e) {
            // Every exception ends in null, so verifyLicense moves on to the next host.
            String name = e.getClass().getName();
            int lastDot = name.lastIndexOf('.');
            if (lastDot >= 0) name = name.substring(lastDot + 1);
            String detail = e.getMessage();
            new StringBuilder().append(name).append(detail != null ? ": ".concat(String.valueOf(detail)) : "");
            return null;
        } finally {
            // Runs on every path, including the early null return and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped so the added backslashes are not doubled
     * again; a"b becomes a\"b, and null becomes "".
     */
    static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
