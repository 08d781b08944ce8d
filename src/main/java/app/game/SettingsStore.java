/*
 * Persists four settings as one RMS byte record: save writes musicOn, effectsOn and hintShown as
 * one byte each, then highScore as a four-byte int, seven bytes in all, and load reads them back
 * in that order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SettingsStore {
   private static String saveKey;
   public static boolean musicOn;
   public static boolean effectsOn;
   public static boolean hintShown;
   public static int highScore;

   static {
      initStrings();
      musicOn = true;
      effectsOn = false;
      hintShown = false;
      highScore = 0;
   }

   /**
    * Any exception is swallowed, so callers get no signal of a failed save.
    */
   public static void save() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeBoolean(musicOn);
         output.writeBoolean(effectsOn);
         output.writeBoolean(hintShown);
         output.writeInt(highScore);
         output.flush();
         RMS.writeBytes(saveKey, buffer.toByteArray());
      } catch (Exception e) {
      }

   }

   public static void load() {
      byte[] data = RMS.readBytes(saveKey);
      // With no record only musicOn is reset; effectsOn, hintShown and highScore keep their
      // current values.
      if (data == null) {
         musicOn = true;
      } else {
         try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = input.readBoolean();
            effectsOn = input.readBoolean();
            hintShown = input.readBoolean();
            // Older saves end before the score field.
            if (input.available() >= 4) {
               highScore = input.readInt();
            }

            input.close();
         } catch (Exception e) {
            // A failure here can come after some fields were already read; those keep their new
            // values and only musicOn is forced back on.
            musicOn = true;
         }

      }
   }

   private static void initStrings() {
      saveKey = decodeString(new byte[]{});
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, and "" is returned on mismatch.
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      for(int i = 0; i < length; ++i) {
         decoded[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         // Same hash check as SettingsForm4: multiply by 31, add each byte, keep the low 16 bits
         // and compare with the trailing two bytes.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }
}
