/*
 * Keeps three flags and a high score in static fields and round-trips them as one byte record
 * under saveKey. save writes three booleans and then a big-endian int, 7 bytes in total, and hands
 * them to RMS.a. load reads the same layout back from what RMS.a returns.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PersistentSettings
{
    public static boolean musicEnabled = true;
    public static boolean vibrateEnabled = false;
    public static boolean hintEnabled = false;
    public static int highScore = 0;

    private static String saveKey; // record store key

    static
    {
        initStrings();
    }

    public static void save()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(vibrateEnabled);
            dos.writeBoolean(hintEnabled);
            dos.writeInt(highScore);
            dos.flush();
            // Any exception, including one from RMS.a, is swallowed, and save returns normally.
            RMS.a(saveKey, bos.toByteArray());
        } catch (Exception e) {
        }
    }

    public static void load()
    {
        byte[] data = RMS.a(saveKey);
        // With no record, only musicEnabled is reset to true; the other fields keep their current
        // values.
        if (data == null) {
            musicEnabled = true;
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            musicEnabled = dis.readBoolean();
            vibrateEnabled = dis.readBoolean();
            hintEnabled = dis.readBoolean();
            // A 3-byte record holding only the flags still loads, and highScore keeps its value.
            if (dis.available() >= 4) {
                highScore = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            // A failure part-way through keeps any flags already read and only forces musicEnabled
            // back to true.
            musicEnabled = true;
        }
    }

    private static void initStrings()
    {
        saveKey = decodeString(new byte[] {  });
    }

    private static String decodeString(byte[] encoded)
    {
        // This uses the same scheme as OptionsForm.decodeString: the last two bytes hold, high
        // byte first, the sum*31 + byte mod 65536 hash of the decoded bytes.
        int len = encoded.length - 2;
        byte[] buf = new byte[len];

        byte[] key = new byte[] {  };

        int ki, kj, dval, v;
        for (int i = 0; i < len; i++) {
            int prod = (i * 13) & 255;
            ki = prod ^ (key[(i * 7 + 3) & 15] & 255);
            kj = key[i & 15] & 255;
            dval = encoded[i] & 255;
            v = (dval ^ ki) & 255;
            v = (v - kj) & 255;
            buf[i] = (byte)v;
        }

        int sum = 0;
        for (int j = 0; j < len; j++) {
            sum = (sum * 31 + (buf[j] & 255)) & 65535;
        }

        int check = (encoded[len] & 255) * 256 + (encoded[len + 1] & 255);
        if (sum != check) {
            return "";
        }

        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
