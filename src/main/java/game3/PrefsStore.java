package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PrefsStore {
    private static String storeKey = decodeString(new byte[] {});
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int highScore;

    static {
        PrefsStore.musicOn = true;
        PrefsStore.soundOn = false;
        PrefsStore.vibrateOn = false;
        PrefsStore.highScore = 0;
    }

    public static void saveState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(PrefsStore.musicOn);
            dos.writeBoolean(PrefsStore.soundOn);
            dos.writeBoolean(PrefsStore.vibrateOn);
            dos.writeInt(PrefsStore.highScore);
            dos.flush();
            RMS.writeBytes(PrefsStore.storeKey, bos.toByteArray());
        }
        catch(Exception ex) {
            return;
        }
    }

    public static void loadState() {
        byte[] data = RMS.readBytes(PrefsStore.storeKey);
        if(data == null) {
            PrefsStore.musicOn = true;
            return;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            PrefsStore.musicOn = dis.readBoolean();
            PrefsStore.soundOn = dis.readBoolean();
            PrefsStore.vibrateOn = dis.readBoolean();
            if(dis.available() >= 4) {
                PrefsStore.highScore = dis.readInt();
            }

            dis.close();
        }
        catch(Exception ex) {
            PrefsStore.musicOn = true;
        }
    }

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for(int i = 0; i < length; ++i) {
            int value = (data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255);
            decoded[i] = ((byte)(value & 255));
        }

        int hash = 0;
        for(int i = 0; i < length; ++i) {
            hash = (hash * 31 + (decoded[i] & 255)) & 65535;
        }

        int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
        if(hash != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch(Exception ex) {
            return "";
        }
    }
}
