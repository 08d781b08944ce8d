/*
 * Verifies a license key against a remote service and publishes the outcome through public static
 * fields. checkLicense builds a JSON body from the trimmed key, the device id, the app id, a fixed
 * value and a fresh nonce, and posts it to each base URL from ServerList in turn until one returns
 * text. It reads the flat reply with extractJsonValue and checks the error field, the status, the
 * echoed nonce and a 64-byte signature over "status|nonce|token". Only when every check passes
 * does it set token and licensed and hand notice, banner and server texts to GameLauncher and
 * LoadingScreen. The static initializer fills all configuration strings through initStrings before
 * any of this runs.
 */
package game.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class LicenseChecker {

    /** 已验证的 token，认证通过后非空 */
    public static String token      = "";
    /** 最后一次错误描述，用于状态展示 */
    public static String resultMessage = "";
    /** 最后一次结果码 */
    public static String resultCode    = "";
    /** 认证是否全部通过 */
    public static volatile boolean licensed   = false;
    /**
     * 本地 nonce 与服务器回传 nonce 的哈希组合值。
     * nonce 校验一致后赋予非零值，之前为 0。
     */
    public static volatile int checksum = 0;

    /** 签名校验公钥（经 xorBytes 混淆） */
    private static final byte[] key;

    /** 接受任意主机名的验证器 */
    private static PermissiveHostnameVerifier hostnameVerifier;

    // Cached SSLSocketFactory — build once
    private static volatile SSLSocketFactory sslSocketFactory = null;

    /**
     * Configuration strings filled once by initStrings; decodeString never returns null, so a
     * string that fails to decode becomes "" and postRequest then skips the method or header it
     * would have set.
     */
    private static String codeEmptyKey, msgEmptyKey, statusEmptyKey;
    private static String bodyKeyPrefix, bodyDeviceField, bodyAppIdField, bodyFixedField, bodyFixedValue, bodyNonceField;
    private static String verifyPath;
    private static String codeNoResponse, msgNoResponse;
    private static String keyError, keyMessage, keyMessageAlt, msgDefaultError;
    private static String keySignature, keyStatus, keyNonce, keyToken, keyServer, keyPendingMessage, keyBanner;
    private static String keyNoticeTitle, keyNoticeText;
    private static String statusOk;
    private static String codeIncompleteResponse, msgIncompleteResponse;
    private static String codeNonceMismatch, msgNonceMismatch;
    private static String charsetName;
    private static String codeBadSignature, msgBadSignature;
    private static String msgStatusDefault;
    private static String codeNoToken, msgNoToken;
    private static String statusCode1, statusCode2, statusCode3, statusCode4, statusCode5;
    private static String statusCode6, statusCode7, statusCode8, statusCode9, statusCode10;
    private static String statusText1, statusText2, statusText3, statusText4, statusText5;
    private static String statusText6, statusText7, statusText8, statusText9, statusTextNoResponse;
    private static String tlsProtocol, tlsProtocolFallback;
    private static String httpMethod;
    private static String firstHeaderName, firstHeaderValue, secondHeaderName, secondHeaderValue;
    private static String httpErrorPrefix, httpErrorSuffix;
    private static String appId;

    static {
        // Must run before anything else, because mapValue, checkLicense and postRequest call
        // equals or length on these fields; decodeString uses only its local key, so running it
        // before key is assigned is fine.
        initStrings();
        token = "";
        resultMessage = "";
        resultCode    = "";
        licensed      = false;
        checksum = 0;
        // xorBytes XORs byte i with (90 + 7i) & 0xFF, so byte 2 is XORed with 104; the result is
        // what SignatureVerifier.verify receives.
        key = xorBytes(new byte[]{});
        hostnameVerifier = new PermissiveHostnameVerifier();
    }

    /**
     * An escape error is swallowed here so that a badly formed message cannot undo a license check
     * that has already passed; an empty result leaves the previous pendingMessage as it was.
     */
    private static void applyPendingMessage(String text) {
        try {
            String unescaped = unescapeJson(text);
            if (unescaped != null && !unescaped.isEmpty()) {
                GameLauncher.pendingMessage = unescaped;
            }
        } catch (Exception e) { /* ignore */ }
    }

    /** 解码混淆字符串，校验和不符时返回空串 */
    private static String decodeString(byte[] b) {
        // The last two bytes are a checksum, so at least two bytes are needed and len counts only
        // the payload.
        if (b.length < 2) return "";
        int len = b.length - 2;
        byte[] r = new byte[len];
        byte[] key = {};
        if (key.length == 0) return "";
        for (int i = 0; i < len; i++) {
            // Each payload byte is XORed with (13i & 0xFF) and key[(7i+3) & 15], then key[i & 15]
            // is subtracted modulo 256; the indices stay within 0..15, so the key needs at least
            // 16 bytes.
            r[i] = (byte)(((b[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF) & 0xFF);
        }
        int c = 0;
        // Rolling 16-bit checksum c = (c*31 + byte) & 0xFFFF over the decoded bytes; for payload
        // bytes 1 and 2 it is 1*31 + 2 = 33.
        for (int i = 0; i < len; i++) c = ((c * 31) + (r[i] & 0xFF)) & 0xFFFF;
        // The stored checksum is big-endian: the high byte is at b[len] and the low byte at
        // b[len+1].
        int ch = ((b[len] & 0xFF) << 8) | (b[len + 1] & 0xFF);
        if (c != ch) return "";
        // A mismatch or a UTF-8 failure gives "" rather than null, which keeps every caller's
        // equals and length calls from throwing.
        try { return new String(r, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static void initStrings() {
        codeEmptyKey = decodeString(new byte[]{});
        msgEmptyKey = decodeString(new byte[]{});
        bodyFixedValue = decodeString(new byte[]{});
        bodyKeyPrefix = decodeString(new byte[]{});
        bodyDeviceField = decodeString(new byte[]{});
        bodyAppIdField = decodeString(new byte[]{});
        bodyFixedField = decodeString(new byte[]{});
        bodyNonceField = decodeString(new byte[]{});
        verifyPath = decodeString(new byte[]{});
        codeNoResponse = decodeString(new byte[]{});
        msgNoResponse = decodeString(new byte[]{});
        keyError = decodeString(new byte[]{});
        keyMessage = decodeString(new byte[]{-32, 27, 42, 17, -53, 126, -54, 0, 7});
        keyMessageAlt = decodeString(new byte[]{});
        msgDefaultError = decodeString(new byte[]{});
        keySignature = decodeString(new byte[]{});
        keyStatus = decodeString(new byte[]{});
        keyNonce = decodeString(new byte[]{});
        keyToken = decodeString(new byte[]{});
        keyServer = decodeString(new byte[]{});
        keyPendingMessage = decodeString(new byte[]{-99, 28, 42, 0, -52, 77});
        keyBanner = decodeString(new byte[]{});
        keyNoticeTitle = decodeString(new byte[]{});
        keyNoticeText = decodeString(new byte[]{});
        statusOk = decodeString(new byte[]{});
        codeIncompleteResponse = decodeString(new byte[]{});
        msgIncompleteResponse = decodeString(new byte[]{});
        codeNonceMismatch = decodeString(new byte[]{});
        msgNonceMismatch = decodeString(new byte[]{});
        charsetName = decodeString(new byte[]{});
        codeBadSignature = decodeString(new byte[]{});
        msgBadSignature = decodeString(new byte[]{});
        msgStatusDefault = decodeString(new byte[]{});
        codeNoToken = decodeString(new byte[]{});
        msgNoToken = decodeString(new byte[]{});
        statusCode1 = decodeString(new byte[]{-99, 41, 32, 0, -55, 114, -48, 34, -56, 81, -41, -6, 72, 61, -96});
        statusText1 = decodeString(new byte[]{-70, -97, -45, 77, -40, -73, -52, 37, 69, -122, -71, 21, -74, -46, -119,
                23, 48, -112, -27, -62, 0, -105, 30, 38, -81, 110, -44, 30, -78, 3, 28, 105, 100, 63, 114, -33, 51, 23,
                114, -2, -27, 36, -74, 4, 88});
        statusCode2 = decodeString(new byte[]{-99, 41, 32, 0, -55, 123, -42, 32, -51, 65, -55, -90});
        statusText2 = decodeString(new byte[]{});
        statusCode3 = decodeString(new byte[]{-99, 41, 32, 0, -55, 120, -42, 46, -55, 92, -48, -42, 66, -56, 3});
        statusText3 = decodeString(new byte[]{});
        statusEmptyKey = decodeString(new byte[]{});
        statusCode4 = decodeString(new byte[]{});
        statusText4 = decodeString(new byte[]{});
        statusCode5 = decodeString(new byte[]{});
        statusText5 = decodeString(new byte[]{});
        statusCode6 = decodeString(new byte[]{});
        statusText6 = decodeString(new byte[]{});
        statusCode7 = decodeString(new byte[]{-26, 43, 21, 0, -53, 3, -54, 57, -73, -24});
        statusText7 = decodeString(new byte[]{});
        statusCode8 = decodeString(new byte[]{});
        statusText8 = decodeString(new byte[]{});
        statusCode9 = decodeString(new byte[]{});
        statusText9 = decodeString(new byte[]{});
        statusTextNoResponse = decodeString(new byte[]{});
        statusCode10 = decodeString(new byte[]{});
        tlsProtocol = decodeString(new byte[]{});
        tlsProtocolFallback = decodeString(new byte[]{});
        httpMethod = decodeString(new byte[]{});
        firstHeaderName = decodeString(new byte[]{});
        firstHeaderValue = decodeString(new byte[]{});
        secondHeaderName = decodeString(new byte[]{});
        secondHeaderValue = decodeString(new byte[]{});
        httpErrorPrefix = decodeString(new byte[]{});
        httpErrorSuffix = decodeString(new byte[]{});
        appId = decodeString(new byte[]{});
    }

    /** 将服务器状态值映射为提示信息 */
    private static String mapValue(String t) {
        // The first match wins, so the order matters if two codes decode to the same text; a null
        // t matches nothing and falls through to msgStatusDefault, and statusCode10 reuses
        // statusText7.
        if (statusCode1.equals(t)) return statusText1;
        if (statusCode2.equals(t)) return statusText2;
        if (statusCode3.equals(t)) return statusText3;
        if (statusEmptyKey.equals(t)) return msgEmptyKey;
        if (statusCode4.equals(t)) return statusText4;
        if (statusCode5.equals(t)) return statusText5;
        if (statusCode6.equals(t)) return statusText6;
        if (statusCode7.equals(t)) return statusText7;
        if (statusCode8.equals(t)) return statusText8;
        if (statusCode9.equals(t)) return statusText9;
        if (codeNoResponse.equals(t)) return statusTextNoResponse;
        if (statusCode10.equals(t)) return statusText7;
        return msgStatusDefault;
    }

    /**
     * Character 92 is the backslash. \n, \t, \" and \\ become their characters, and \r is dropped
     * completely. Any other escape keeps the backslash, and the next character is then copied on
     * the following pass. A trailing lone backslash is kept.
     */
    public static String unescapeJson(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c;
            if ((c = s.charAt(i)) == 92 && i + 1 < s.length()) {
                char c2;
                if ((c2 = s.charAt(i + 1)) == 'n')      { sb.append('\n'); i++; }
                else if (c2 == 'r')  { i++; }
                else if (c2 == 't')  { sb.append('\t'); i++; }
                else if (c2 == '"') { sb.append('"');  i++; }
                else if (c2 == 92) { sb.append('\\');   i++; }
                else if (c2 == 'u' && i + 5 < s.length()) {
                    try {
                        String hex = s.substring(i + 2, i + 6);
                        sb.append((char) Integer.parseInt(hex, 16));
                        i += 5;
                    } catch (Exception e) { sb.append(c); }
                } else sb.append(c);
            } else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 发送认证请求并校验服务器签名后的响应，全部通过时返回 true。
     * 失败时 resultCode / resultMessage 记录原因。
     */
    public static boolean checkLicense(String licenseKey) {
        // The result fields are cleared so that a failed call never leaves licensed true or shows
        // a stale reason; token and checksum are written only on the later steps.
        resultCode = "";
        resultMessage = "";
        licensed = false;
        // A null or blank key is rejected before any network traffic.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            resultCode = codeEmptyKey;
            resultMessage = msgEmptyKey;
            return false;
        }
        String deviceId = DeviceIdentifier.getDeviceId();
        String clientAppId = getAppId();
        String nonce = generateNonce();
        String fixedValue = bodyFixedValue;
        // The prefix and field strings carry the JSON keys and punctuation between the values. The
        // key and the device id are escaped. The app id, the fixed value and the nonce are
        // inserted as they are, and the hex nonce has no characters that need escaping.
        String body = new StringBuilder(bodyKeyPrefix).append(escapeJson(licenseKey.trim())).append(bodyDeviceField)
                .append(escapeJson(deviceId)).append(bodyAppIdField).append(clientAppId).append(bodyFixedField)
                .append(fixedValue).append(bodyNonceField).append(nonce).append("\"}").toString();
        String[] baseUrls = ServerList.getBaseUrls();
        String response = null;
        // 依次尝试各服务器，直到拿到非空响应
        for (int i = 0; i < baseUrls.length; i++) {
            // postRequest returns null on failure but returns the error body for a non-2xx reply,
            // so a server's error text also counts as a response and ends the loop.
            response = postRequest(baseUrls[i] + verifyPath, body);
            if (response != null && !response.isEmpty()) break;
        }
        // Reached when every server failed or returned an empty body.
        if (response == null || response.isEmpty()) {
            resultCode = codeNoResponse;
            resultMessage = msgNoResponse;
            return false;
        }
        // A non-empty error field takes priority over everything else; the message comes from
        // keyMessage, then keyMessageAlt, then msgDefaultError.
        String error = extractJsonValue(response, keyError);
        if (error != null && !error.isEmpty()) {
            String message = extractJsonValue(response, keyMessage);
            if (message == null || message.length() == 0) {
                message = extractJsonValue(response, keyMessageAlt);
            }
            resultCode = error;
            resultMessage = message != null && !message.isEmpty() ? message : msgDefaultError;
            return false;
        }
        // Each lookup matches the first occurrence of the quoted key anywhere in the reply,
        // including inside nested objects.
        String signatureHex = extractJsonValue(response, keySignature);
        String status = extractJsonValue(response, keyStatus);
        String echoedNonce = extractJsonValue(response, keyNonce);
        String tokenValue = extractJsonValue(response, keyToken);
        String server = extractJsonValue(response, keyServer);
        String pendingText = extractJsonValue(response, keyPendingMessage);
        String bannerText = extractJsonValue(response, keyBanner);
        String noticeTitle = extractJsonValue(response, keyNoticeTitle);
        String noticeText = extractJsonValue(response, keyNoticeText);
        String message = extractJsonValue(response, keyMessage);
        // A non-OK status without a signature fails fast with the server's message or the mapValue
        // text; an OK status without a signature falls through and fails below as incomplete.
        if (status != null && !statusOk.equals(status) && (signatureHex == null || signatureHex.length() == 0)) {
            resultCode = status;
            resultMessage = message != null && !message.isEmpty() ? message : mapValue(status);
            return false;
        }
        if (signatureHex == null || status == null) {
            resultCode = codeIncompleteResponse;
            resultMessage = msgIncompleteResponse;
            return false;
        }
        // This also rejects a missing echoed nonce, so echoedNonce is non-null from here on.
        if (!nonce.equals(echoedNonce)) {
            resultCode = codeNonceMismatch;
            resultMessage = msgNonceMismatch;
            return false;
        }
        // + binds tighter than ^, so this is (h*31 + h) ^ 0x9e3779b9 with int overflow; for h = 1
        // it is 32 ^ 0x9e3779b9 = 0x9e377999. Zero is mapped to 1, so a non-zero checksum marks a
        // passed nonce check.
        int combined = nonce.hashCode() * 31 + echoedNonce.hashCode() ^ 0x9e3779b9;
        if (combined == 0) {
            combined = 1;
        }
        // checksum is stored before the signature is checked, so it stays non-zero even if
        // verification fails next.
        checksum = combined;
        // The signed payload has the form status|nonce|token, with "" for an absent token, and it
        // must match the server's format byte for byte.
        String signedData = status + "|" + (echoedNonce == null ? "" : echoedNonce) + "|" + (tokenValue == null ? "" : tokenValue);
        try {
            // hexToBytes returns null for odd-length or non-hex input, so exactly 128 hex digits
            // are needed. An unsupported charsetName or any failure inside verify lands in the
            // catch and is reported as a bad signature.
            byte[] signature = hexToBytes(signatureHex);
            if (signature == null || signature.length != 64
                    || !SignatureVerifier.verify(key, signedData.getBytes(charsetName), signature)) {
                resultCode = codeBadSignature;
                resultMessage = msgBadSignature;
                return false;
            }
        } catch (Exception e) {
            resultCode = codeBadSignature;
            resultMessage = msgBadSignature;
            return false;
        }
        // A correctly signed but non-OK status still fails; unlike the unsigned path, it falls
        // back to msgStatusDefault rather than mapValue.
        if (!statusOk.equals(status)) {
            resultCode = status;
            resultMessage = message != null && !message.isEmpty() ? message : msgStatusDefault;
            return false;
        }
        // An OK status without a token is treated as a failure.
        if (tokenValue == null || tokenValue.isEmpty()) {
            resultCode = codeNoToken;
            resultMessage = msgNoToken;
            return false;
        }
        // This stores the same raw, still-escaped value that was checked as tokenValue.
        token = extractJsonValue(response, keyToken);
        licensed = true;
        // The notice title goes to pendingUrl and its text to pendingExtra ("" when absent); a
        // missing title clears both.
        if (noticeTitle != null && noticeTitle.length() > 0) {
            try {
                GameLauncher.pendingUrl = unescapeJson(noticeTitle);
            } catch (Exception e) { /* ignore */ }
            try {
                GameLauncher.pendingExtra = noticeText != null ? unescapeJson(noticeText) : "";
            } catch (Exception e) { /* ignore */ }
        } else {
            GameLauncher.pendingUrl = null;
            GameLauncher.pendingExtra = null;
        }
        // Unlike the title and the banner, pendingMessage is never cleared here, so a previous
        // message survives a reply that has none.
        if (pendingText != null && !pendingText.isEmpty()) {
            applyPendingMessage(pendingText);
        }
        // The banner sets pendingTitle, or clears it when the reply has none.
        if (bannerText != null && !bannerText.isEmpty()) {
            try {
                GameLauncher.pendingTitle = unescapeJson(bannerText);
            } catch (Exception e) { /* ignore */ }
        } else {
            GameLauncher.pendingTitle = null;
        }
        // A server entry replaces the whole Vector with three elements, the entry followed by two
        // empty strings; without one the list is left untouched.
        if (server != null && !server.isEmpty()) {
            try {
                String entry = unescapeJson(server);
                LoadingScreen.pendingMessages.removeAllElements();
                LoadingScreen.pendingMessages.addElement(entry);
                LoadingScreen.pendingMessages.addElement("");
                LoadingScreen.pendingMessages.addElement("");
            } catch (Exception e) { /* ignore */ }
        }
        return true;
    }

    /**
     * 轻量 JSON 字符串值提取。仅键结构为 "key":"value" 或 "key":value 时有效。
     */
    public static String extractJsonValue(String json, String key) {
        // Only the first quoted occurrence of the key is used, and only spaces are skipped after
        // the colon, so a tab or newline becomes part of the value.
        if (json == null || key == null) return null;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + search.length());
        if (colon < 0) return null;
        int start = colon + 1;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        if (start >= json.length()) return null;
        char first = json.charAt(start);
        // String values are returned still escaped, with backslash pairs skipped so that an
        // escaped quote does not end the value: in {"a": "x\"y"} the value is x\"y. An
        // unterminated string gives null.
        if (first == '"') {
            int end = start + 1;
            while (end < json.length() && json.charAt(end) != '"') {
                if (json.charAt(end) == 92) end++;
                end++;
            }
            if (end >= json.length()) return null;
            return json.substring(start + 1, end);
        } else if (first == 't' || first == 'f') {
            int c = json.indexOf(',', start);
            int b = json.indexOf('}', start);
            int end = (c < 0) ? b : (b < 0 ? c : Math.min(c, b));
            return json.substring(start, end).trim();
        } else {
            // Numbers and other bare words run to the next comma or brace or to the end, so a JSON
            // null comes back as the string "null".
            int end = start;
            while (end < json.length() && json.charAt(end) != ',' && json.charAt(end) != '}') end++;
            return json.substring(start, end).trim();
        }
    }

    /** 生成 nonce：当前时间戳与随机数的十六进制拼接 */
    static String generateNonce() {
        // The timestamp in hex is followed directly by a random value in 0..999999 in hex; a
        // random value of 255 adds "ff", and the total length varies because there is no
        // separator.
        long ts = System.currentTimeMillis();
        long rnd = (long)(Math.random() * 1_000_000);
        return Long.toHexString(ts) + Long.toHexString(rnd);
    }

    /** 按位置异或还原字节数组 */
    private static byte[] xorBytes(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = (byte)((b[i] & 0xFF ^ (90 + i * 7) & 0xFF));
        return r;
    }

    /** 十六进制字符串转字节数组，格式错误返回 null */
    private static byte[] hexToBytes(String hex) {
        // Odd-length input gives null and an empty string gives an empty array; Character.digit
        // accepts both cases, so "0aFF" becomes {0x0A, (byte)0xFF}.
        if (hex == null) return null;
        int len = hex.length();
        if ((len & 1) != 0) return null;
        byte[] buf = new byte[len / 2];
        for (int i = 0; i < buf.length; i++) {
            int hi = Character.digit(hex.charAt(i << 1),       16);
            int lo = Character.digit(hex.charAt((i << 1) + 1), 16);
            if (hi < 0 || lo < 0) return null;
            buf[i] = (byte)((hi << 4) | lo);
        }
        return buf;
    }

    /** 发送请求体并返回响应文本，失败返回 null */
    static String postRequest(String urlStr, String body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Only HTTPS connections get the cached factory; when it is null, the connection keeps
            // its default factory.
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory sf = getSslSocketFactory();
                if (sf != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
            }
            // The method and headers are set only when their configured text is non-empty.
            if (httpMethod.length() > 0) conn.setRequestMethod(httpMethod);
            if (firstHeaderName.length() > 0) conn.setRequestProperty(firstHeaderName, firstHeaderValue);
            if (secondHeaderName.length() > 0) conn.setRequestProperty(secondHeaderName, secondHeaderValue);
            // Connecting and reading each time out after 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            // The body is encoded with charsetName when one is configured, otherwise with the
            // platform default.
            os.write(charsetName.length() > 0 ? body.getBytes(charsetName) : body.getBytes());
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // A 2xx reply is read from the input stream and any other from the error stream; a
            // missing stream ends with null.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null) {
                StringBuilder err = new StringBuilder(httpErrorPrefix);
                err.append(code).append(httpErrorSuffix);
                return null;
            }
            BufferedReader br = new BufferedReader(charsetName.length() > 0 ? new InputStreamReader(is, charsetName) : new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();

        } catch (Exception e) {
            String typeName = e.getClass().getName();
            int dot = typeName.lastIndexOf('.');
            if (dot >= 0) typeName = typeName.substring(dot + 1);
            String msg = e.getMessage();
            StringBuilder detail = new StringBuilder().append(typeName);
            detail.append(msg != null ? ": ".concat(String.valueOf(msg)) : "");
            return null;
        } finally {
            // The connection is disconnected on every path, including the early returns and
            // exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /** 简单 JSON 字符串转义 */
    static String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would be doubled too; a"b becomes a\"b, and null becomes "".
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String getAppId() { return appId; }

    /**
     * Builds the factory lazily from the primary TLS protocol, or from the fallback if that lookup
     * throws, and returns null when neither works. Concurrent first calls may each build one, and
     * later calls reuse whichever was stored.
     */
    static SSLSocketFactory getSslSocketFactory() {
        if (sslSocketFactory != null) return sslSocketFactory;
        try {
            SSLContext ctx = null;
            try {
                ctx = SSLContext.getInstance(tlsProtocol);
            } catch (Throwable t1) {
                try { ctx = SSLContext.getInstance(tlsProtocolFallback); } catch (Throwable t2) { /* ignore */ }
            }
            if (ctx == null) return null;
            // null arguments make the context use the default key managers, trust managers and
            // random source.
            ctx.init(null, null, null);
            sslSocketFactory = ctx.getSocketFactory();
            return sslSocketFactory;
        } catch (Throwable t) { return null; }
    }
}
