/*
 * Keeps four global preferences in static fields and persists them as one RMS byte record under
 * storageKey. saveState writes three booleans and then an int, and loadState reads them back in
 * the same order, so the two must change together. Defaults are music on, vibration off, tutorial
 * not done and high score 0.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SettingsStore {
   public static boolean musicOn;
   public static boolean vibrateOn;
   public static boolean tutorialDone;
   public static int highScore;
   private static String storageKey;

   public static void saveState() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeBoolean(musicOn);
         output.writeBoolean(vibrateOn);
         output.writeBoolean(tutorialDone);
         output.writeInt(highScore);
         output.flush();
         RMS.writeBytes(storageKey, buffer.toByteArray());
      } catch (Exception e) {
      }

   }

   public static void loadState() {
      byte[] data = RMS.readBytes(storageKey);
      // With no record only musicOn is forced on; the other fields keep their current values.
      if (data == null) {
         musicOn = true;
      } else {
         try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = input.readBoolean();
            vibrateOn = input.readBoolean();
            tutorialDone = input.readBoolean();
            // highScore is read only when four bytes remain, so a record holding just the three
            // booleans still loads and keeps the current score.
            if (input.available() >= 4) {
               highScore = input.readInt();
            }

            input.close();
         } catch (Exception e) {
            // A short or corrupt record turns music back on, but fields read before the failure
            // keep their new values.
            musicOn = true;
         }
      }

   }

   private static void initStrings() {
      storageKey = decodeString(new byte[0]);
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[0];

      for(int i = 0; i < length; ++i) {
         out[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int hash = 0;

      for(int i = 0; i < length; ++i) {
         hash = (hash * 31 + (out[i] & 255)) & '\uffff';
      }

      if (hash != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   static {
      // Runs before the defaults block, so storageKey is set first.
      initStrings();
   }

   static {
      musicOn = true;
      vibrateOn = false;
      tutorialDone = false;
      highScore = 0;
   }
}
