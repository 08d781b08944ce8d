/*
 * Holds session start-up logic driven by the license check, plus a few encoded status strings.
 * startSession reads LicenseVerifier: without a verified, non-empty token it shows an error; with
 * a pending command it shows that command in a dialog and stops; otherwise it parses the token as
 * a friend list into GameMidlet's arrays, then saves and reloads game state and starts the session
 * manager. The static initializer decodes the seven text fields before creating the shared
 * instance.
 */
package app.strings2;

import java.nio.ByteBuffer;

public class ConnectionHelper implements Runnable {
   public static ConnectionHelper sharedInstance;
   public static String accountName;
   public static String accountToken;
   public static String pendingCommand;
   public static String pendingArgs;
   private static String prefix;
   private static String suffix;
   private static String charsetName;
   private static String defaultError;
   private static String joinSeparator;
   private static String errorPrefix;
   private static String dialogText;

   /**
    * Dropping the pending command first makes the following startSession take the friend-list path
    * instead of reopening the command dialog.
    */
   public static void clearPending() {
      pendingCommand = null;
      pendingArgs = null;
      startSession();
   }

   public static void startSession() {
      if (LicenseVerifier.verified && LicenseVerifier.token != null && !LicenseVerifier.token.isEmpty()) {
         String text;
         if (pendingCommand != null && pendingCommand.length() > 0) {
            text = pendingCommand;
            if (pendingArgs != null && pendingArgs.length() > 0) {
               // Command "a" with args "b" gives "a", the separator, then "b"; args without a
               // command are never shown.
               text = pendingCommand + joinSeparator + pendingArgs;
            }
            // The dialog's button sends pendingCommandAction to Actions.instance.
            Button button = new Button("", Actions.instance, ActionCodes.pendingCommandAction, null);
            Actions.showDialog(text, button);
            return;
         }

         text = LicenseVerifier.token;

         try {
            SessionState.pendingNotice = "";
            Actions.popupScreen = null;

            int index;
            String[] entries = GameLoop.splitString(text, ",");

            // All six arrays are replaced before any entry is parsed, so a failure partway leaves
            // them at the new length with later slots unset.
            GameMidlet.friendNames = new String[entries.length];
            GameMidlet.friendIds = new String[entries.length];
            GameMidlet.friendLevels = new short[entries.length];
            GameMidlet.friendFlags = new byte[entries.length];
            GameMidlet.friendScores = new int[entries.length];
            GameMidlet.friendExtras = new byte[entries.length];

            // each entry is colon separated; the fifth field is optional
            for(index = 0; index < entries.length; ++index) {
               // Each entry needs at least four fields; fewer throws
               // ArrayIndexOutOfBoundsException, and a non-numeric or out-of-range level or flag
               // throws NumberFormatException, both ending in the catch below. Example: "
               // bob:17:12:3 " trims to name bob, id 17, level 12, flags 3, extra 0.
               String[] fields = GameLoop.splitString(entries[index].trim(), ":");
               GameMidlet.friendNames[index] = fields[0];
               GameMidlet.friendIds[index] = fields[1];
               GameMidlet.friendLevels[index] = Short.parseShort(fields[2]);
               GameMidlet.friendFlags[index] = Byte.parseByte(fields[3]);
               GameMidlet.friendExtras[index] = fields.length > 4 ? Byte.parseByte(fields[4]) : 0;
               // The score slot holds the entry's position in the list.
               GameMidlet.friendScores[index] = index;
            }

            // Saving, state reload, level restore and commit run in this order before screens are
            // built and the session manager starts; a throw at any step skips the rest.
            GameMidlet.saveFriends();
            GameState3.loadState();
            GameState3.refreshState();
            ProfileMenu.restoreLevel();
            RMS.commit();
            Actions.initScreens();
            Actions.sessionManager.start();
         } catch (Exception e) {
            // The exception's message, which may be null, is appended to the error prefix.
            Actions.showMessage(errorPrefix + e.getMessage());
         }

      } else {
         String error;
         // Falls back to the default text when the verifier gives no detail.
         if ((error = LicenseVerifier.statusDetail) == null || error.isEmpty()) {
            error = defaultError;
         }

         Actions.showMessage(error);
      }
   }

   public void sendHeartbeat() {
      try {
         // Any failure while building the dialog is ignored.
         Actions.showDialog(dialogText, new Button("", Actions.instance, 2042002, (Object)null));
      } catch (Exception e) {
         ;
      }
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned when it does not match.
   private static String decodeString(byte[] encoded) {
      // The output is two bytes shorter than the input; each byte is XORed with a position mask of
      // index*13 and one key byte, then has a second key byte subtracted.
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      int index;
      for(index = 0; index < length; ++index) {
         decoded[index] = (byte)((encoded[index] & 255) ^ (index * 13 & 255) ^ key[index * 7 + 3 & 15] & 255);
         decoded[index] = (byte)(decoded[index] - (key[index & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         // Rolling hash by 31 kept to 16 bits, compared with the trailing two input bytes read
         // high byte first.
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public void testConnection() {
      try {
         ByteBuffer.wrap((prefix + AccountScreen.title + "-" + (String)null + suffix).getBytes(charsetName));
         throw new NullPointerException();
      } catch (Exception e) {
         ;
      }
   }

   @Override
   public void run() {
   }

   static {
      // Runs first so the text fields are set before the shared instance is built.
      initStrings();
      sharedInstance = new ConnectionHelper();
      accountName = null;
      accountToken = null;
      pendingCommand = null;
      pendingArgs = null;
   }

   private static void initStrings() {
      prefix = decodeString(new byte[]{});
      suffix = decodeString(new byte[]{});
      charsetName = decodeString(new byte[]{});
      defaultError = decodeString(new byte[]{});
      joinSeparator = decodeString(new byte[]{});
      errorPrefix = decodeString(new byte[]{});
      dialogText = decodeString(new byte[]{});
   }
}
