/*
 * Persists a username and token pair in the record store, masked by XOR with the device id, and
 * restores it on demand. saveCredentials serialises, masks and writes the pair under storeKey.
 * loadCredentials reverses those steps, checks the pair and publishes the token to
 * LicenseVerifier.token. clearCredentials writes an empty record, which loadCredentials reports as
 * absent. storeKey and charsetName are set by the static initializer, and the device id must give
 * the same bytes at save and at load for the round trip to work.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CredentialStore {
	private static String storeKey;
	private static String charsetName;

	static {
		CredentialStore.initStrings();
	}

	// XORs the data with the device id; the same call restores it
	private static byte[] xorWithKey(final byte[] data) {
		try {
			final byte[] keyBytes = DeviceIdentifier.getDeviceId().getBytes(CredentialStore.charsetName);
			if (keyBytes.length == 0) {
				return data;
			}
			final byte[] result = new byte[data.length];
			for (int i = 0; i < data.length; ++i) {
				// The key repeats cyclically: with a 2-byte key and 3 data bytes, the key indexes
				// used are 0, 1, 0.
				result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
			}
			return result;
		} catch (Exception e) {
			return data;
		}
	}

	public static void saveCredentials(final String username, final String token) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			// writeUTF puts a two-byte length before each string, so loadCredentials can read them
			// back in the same order; null becomes an empty string.
			dos.writeUTF((username == null) ? "" : username);
			dos.writeUTF((token == null) ? "" : token);
			dos.flush();
			final byte[] plainData = bos.toByteArray();
			final byte[] encrypted = xorWithKey(plainData);
			RMS.write(CredentialStore.storeKey, encrypted);
		} catch (Exception ex) {
		}
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
	private static String decodeString(final byte[] encoded) {
		// Each byte is unmasked by XOR with the low byte of i*13 and with KEY[(i*7+3)&15], then
		// has KEY[i&15] subtracted modulo 256; the checksum is taken over the decoded bytes.
		final int len = encoded.length - 2;
		final byte[] data = new byte[len];
		final byte[] KEY = {};
		for (int i = 0; i < len; ++i) {
			data[i] = (byte) ((((encoded[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (KEY[(i * 7 + 3) & 0xF] & 0xFF))
					- (KEY[i & 0xF] & 0xFF)) & 0xFF);
		}
		int checksum = 0;
		for (int i = 0; i < len; ++i) {
			// Multiplies by 31 and keeps 16 bits each step: decoded bytes 65, 66 give 65, then
			// 65*31+66 = 2081, which must be stored as 0x08 0x21.
			checksum = checksum * 31 + (data[i] & 0xFF) & 0xFFFF;
		}
		final int stored = ((encoded[len] & 0xFF) << 8 | (encoded[len + 1] & 0xFF));
		if (checksum != stored) {
			return "";
		}
		try {
			return new String(data, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String loadCredentials() {
		try {
			final byte[] data = RMS.read(CredentialStore.storeKey);
			if (data == null) {
				return null;
			}
			// An empty record is what clearCredentials leaves, so it reads as no saved
			// credentials.
			if (data.length == 0) {
				return null;
			}
			final byte[] plainData = xorWithKey(data);
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plainData));
			final String username = dis.readUTF();
			final String token = dis.readUTF();
			if (username == null || username.isEmpty()) {
				return null;
			}
			// The token must contain a colon (char 58), otherwise the pair is rejected and nothing
			// is published.
			if (token == null || token.indexOf(58) < 0) {
				return null;
			}
			LicenseVerifier.token = token;
			return username;
		} catch (Exception e) {
			return null;
		}
	}

	public static void clearCredentials() {
		try {
			RMS.write(CredentialStore.storeKey, new byte[0]);
		} catch (Exception ex) {
		}
	}

	private static void initStrings() {
		CredentialStore.storeKey = decodeString(new byte[] {});
		CredentialStore.charsetName = decodeString(new byte[] {});
	}
}
