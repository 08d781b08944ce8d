/*
 * Keeps four option values in static fields and persists them as one RMS record. saveFlags writes
 * three booleans and an int in order, and loadFlags reads them back in that same order. The record
 * key is set once by the static initializer, so it exists before either method runs. Errors are
 * swallowed in both directions.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Compact, standalone persistent flags for simple options (music/sfx/intro/highScore).
// Only this single RMS record is written for these flags.
public class PersistentFlags
{
    // runtime cached values
    public static boolean musicOn = true;
    public static boolean sfxOn   = false;
    public static boolean introSeen = false;
    public static int highScore = 0;

    // single RMS key for this data
    private static String storeKey;

    static { initStrings(); }

    private static void initStrings()
    {
        storeKey = decodeString(new byte[]{});
    }

    /**
     * The last two bytes are a big-endian checksum. Each earlier byte is XORed with (i*13)&0xFF,
     * then XORed with one key byte, then has another key byte subtracted mod 256. Key indexes are
     * masked with 0xF, so a 16-byte key is expected.
     */
    private static String decodeString(byte[] data)
    {
        if (data.length < 2) return "";
        final byte[] ENC_KEY = new byte[]{};
        if (ENC_KEY.length == 0) return "";
        int n = data.length - 2;
        byte[] buf = new byte[n];
        for (int i = 0; i < n; i++)
        {
            int b = data[i] & 0xFF;
            b = b ^ ((i * 13) & 0xFF);
            b = b ^ (ENC_KEY[(i * 7 + 3) & 0xF] & 0xFF);
            b = (b - (ENC_KEY[i & 0xF] & 0xFF)) & 0xFF;
            buf[i] = (byte) b;
        }
        int sum = 0;
        // Rolling sum times 31, mod 65536: bytes 65, 66 give 65, then 65*31+66 = 2081 (0x0821).
        for (int j = 0; j < n; j++) sum = ((sum * 31) + (buf[j] & 0xFF)) & 0xFFFF;
        int expected = ((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF);
        if (sum != expected) return "";
        try
        {
            return new String(buf, 0, n, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** Save current flags into RMS (only this record). */
    public static void saveFlags()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            dos.writeBoolean(introSeen);
            // The record is 7 bytes: three one-byte booleans followed by a four-byte int.
            dos.writeInt(highScore);
            dos.flush();
            RMS.writeBytes(storeKey, bos.toByteArray());
        }
        catch (Exception e)
        {
            // ignore write failures
        }
    }

    /** Load flags from RMS; silently use defaults on any error. */
    public static void loadFlags()
    {
        byte[] data = RMS.readBytes(storeKey);
        // With no record, only musicOn is reset; the other flags keep their current values.
        if (data == null)
        {
            musicOn = true;
            return;
        }
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = dis.readBoolean();
            sfxOn   = dis.readBoolean();
            introSeen = dis.readBoolean();
            // highScore is optional, so a three-byte record without it still loads.
            if (dis.available() >= 4) highScore = dis.readInt();
            dis.close();
        }
        catch (Exception e)
        {
            // Fields read before the failure keep their new values; only musicOn is forced back to
            // true.
            musicOn = true;
        }
    }
}
