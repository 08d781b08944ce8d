/*
 * Keeps four player preferences in static fields and stores them as one byte record in RMS under
 * stateKey. saveState writes three flags and then bestScore as a big-endian int, and loadState
 * reads them back in the same order. The static block decodes stateKey before setting the
 * defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PrefsStore
{

    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean tutorialDone;
    public static int bestScore;
    private static String stateKey;

    public static void saveState()
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(tutorialDone);
            dos.writeInt(bestScore);
            dos.flush();
            // Any failure here is ignored, and the in-memory fields keep their values.
            RMS.saveBytes(stateKey, buf.toByteArray());
        }
        catch(Exception e)
        {
        }
    }

    public static void loadState()
    {
        byte[] data = RMS.loadBytes(stateKey);
        // With no stored record, the defaults stay as they are, but music is forced on.
        if(data == null)
        {
            musicOn = true;
            return;
        }
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            tutorialDone = dis.readBoolean();
            // bestScore is read only when four more bytes remain, so a record holding just the
            // three flags still loads and keeps the current score.
            if(dis.available() >= 4)
                bestScore = dis.readInt();
            dis.close();
        }
        catch(Exception e)
        {
            // On a read error, any fields read before the failure keep their new values, and music
            // is forced back on.
            musicOn = true;
        }
    }

    private static void initStrings()
    {
        stateKey = decodeString(new byte[] { });
    }

    /**
     * Расшифровывает строку; при неверной контрольной сумме возвращает пустую строку
     */
    private static String decodeString(byte[] encoded)
    {
        // The last two bytes hold a big-endian 16-bit checksum. Each payload byte is XORed with
        // 13*i and a key byte, then reduced by another key byte chosen by i mod 16.
        int len = encoded.length - 2;
        byte[] decoded = new byte[len];
        byte[] enc = new byte[] { };
        int i = 0;
        do
        {
            if(i >= len)
                break;
            decoded[i] = (byte)(((encoded[i] & 0xff) ^ (13 * i & 0xff) ^ (enc[(7 * i + 3) & 0xf] & 0xff)) - (enc[i & 0xf] & 0xff));
            i++;
        } while(true);
        int sum = 0;
        for(i = 0; i < len; i++)
            sum = (sum * 31 + (decoded[i] & 0xff)) & 0xffff;

        if(sum != (((encoded[len] & 0xff) << 8) | (encoded[len + 1] & 0xff)))
            return "";
        try
        {
            return new String(decoded, 0, len, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }
	
	static
    {
        initStrings();
        musicOn = true;
        vibrationOn = false;
        tutorialDone = false;
        bestScore = 0;
    }
}
