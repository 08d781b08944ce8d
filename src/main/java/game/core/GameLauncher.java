/*
 * Starts a session once a license check has succeeded. startGame takes one of three paths: it
 * shows the checker's failure message, or shows a pending link in a dialog, or parses the license
 * token into parallel record arrays and then runs the load and init steps that enter play. Shared
 * state lives in static fields: the pending fields, which other code sets, and text constants,
 * which the static initializer fills through decodeString before INSTANCE is built. resetPending
 * clears any pending link first, so the token path can run.
 */
package game.core;

import java.nio.ByteBuffer;

public class GameLauncher implements Runnable {   private static String ENCODING;
   private static String POSTFIX;
   private static String PREFIX;
   private static String NULL_STR;
   public static GameLauncher INSTANCE;
   public static String pendingMessage = null;
   public static String pendingTitle = null;
   /**
    * When this is non-empty and the license check passes, startGame shows it in a dialog instead
    * of loading records; pendingExtra is appended after LOAD_ERROR_PREFIX.
    */
   public static String pendingUrl = null;
   public static String pendingExtra = null;
   private static String DEFAULT_ERROR;
   private static String ERROR_PREFIX;
   private static String LOAD_ERROR_PREFIX;

   public static void resetPending() {
      // With both fields cleared, the dialog branch cannot be taken, so a licensed session goes
      // straight to parsing the token.
      pendingUrl = pendingExtra = null;
      startGame();
   }

   public static void startGame() {
      // Any one of three things fails the check: not licensed, a null token, or an empty token.
      // The screen then shows the checker's own message, or DEFAULT_ERROR when that message is
      // null or empty.
      if(!LicenseChecker.licensed || LicenseChecker.token == null || LicenseChecker.token.isEmpty()) {
         String message = LicenseChecker.resultMessage;
         String text = message != null && !message.isEmpty()?message:DEFAULT_ERROR;
         GameScreen.showInfo(text);
      } else {
         if(pendingUrl != null && pendingUrl.length() > 0) {
            String text = pendingUrl;
            if(pendingExtra != null && pendingExtra.length() > 0) {
               text = text + LOAD_ERROR_PREFIX + pendingExtra;
            }

            // The button's listener is GameScreen.instance and its action is
            // ModeController.resultCodeD, so a tap is routed there through MenuItem2.fireAction.
            GameScreen.showDialog(text, new MenuItem2("", GameScreen.instance, ModeController.resultCodeD, null));
         } else {
            String token = LicenseChecker.token;
            LoadingScreen.statusText = "";
            GameScreen.overlay = null;

            try {
               // entries are "name:value:score:level[:flag]", separated by commas
               String[] entries;
               // All six arrays get one slot per comma-separated entry. Example: token "a:b:5:2,
               // c:d:7:1:3" gives two entries. The first has flag 0 and count 0. The second is
               // trimmed and gives name c, value d, score 7, level 1, flag 3 and count 1.
               GameMidlet.recordNames = new String[(entries = AutoBot.splitString(token, ",")).length];
               GameMidlet.recordValues = new String[entries.length];
               GameMidlet.recordScores = new short[entries.length];
               GameMidlet.recordLevels = new byte[entries.length];
               GameMidlet.recordCounts = new int[entries.length];
               GameMidlet.recordFlags = new byte[entries.length];
               int index = 0;

               while(index < entries.length) {
                  String[] parts = AutoBot.splitString(entries[index].trim(), ":");
                  GameMidlet.recordNames[index] = parts[0];
                  GameMidlet.recordValues[index] = parts[1];
                  // Text that is non-numeric or out of the short or byte range throws
                  // NumberFormatException, and an entry with fewer than four parts throws
                  // ArrayIndexOutOfBoundsException. Both land in the catch below, so one bad entry
                  // abandons the whole load.
                  GameMidlet.recordScores[index] = Short.parseShort(parts[2]);
                  GameMidlet.recordLevels[index] = Byte.parseByte(parts[3]);
                  GameMidlet.recordFlags[index] = parts.length > 4?Byte.parseByte(parts[4]):(byte)0;
                  // Stores the entry's position and then advances index; this is the loop's only
                  // increment.
                  GameMidlet.recordCounts[index] = index++;
               }

               // These steps run only after every entry has parsed, in this fixed order, ending
               // with activating the game state.
               GameMidlet.saveRecords();
               SaveSlots.loadSlots();
               SaveSlots.refreshSlots();
               GameMenu.loadSelectedLevel();
               RMS.loadAll();
               GameScreen.initGame();
               GameScreen.gameState.activate();
            } catch (Exception e) {
               // When the exception has no message, getMessage returns null and string
               // concatenation appends the text "null".
               GameScreen.showInfo(ERROR_PREFIX + e.getMessage());
            }

         }
      }
   }

   public void notifyServer() {
      try {
         // Any exception from building or showing the dialog is swallowed, so this call never
         // passes a failure on.
         GameScreen.showDialog(NULL_STR, new MenuItem2("", GameScreen.instance, 2042002, null));
      } catch (Exception e) {
         ;
      }

   }

   // the last two bytes hold a checksum of the decoded text
   private static String decodeString(byte[] data) {
      // Each output byte is the input byte XORed with the low byte of index*13 and with one key
      // byte, then reduced by another key byte modulo 256. The text is accepted only when a 16-bit
      // hash of the output matches the last two input bytes. Input shorter than two bytes yields
      // "".
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = {};
      if (key.length == 0) return "";

      for(int index = 0; index < length; ++index) {
         decoded[index] = (byte)((data[index] & 255 ^ index * 13 & 255 ^ key[index * 7 + 3 & 15] & 255) - (key[index & 15] & 255) & 255);
      }

      int checksum = 0;

      for(int index = 0; index < length; ++index) {
         // Masking at each step keeps the hash within 0..65535. Example: decoded bytes 1, 2 give
         // 0*31+1 = 1, then 1*31+2 = 33.
         checksum = checksum * 31 + (decoded[index] & 255) & '\uffff';
      }

      // The stored checksum is read big-endian: bytes 0x01, 0x02 give 258.
      if(checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public void reportVersion() {
      try {
         ByteBuffer.wrap((PREFIX + AccountScreen.appName + "-" + (String)null + POSTFIX).getBytes(ENCODING));
         throw new NullPointerException();
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public void run() {
   }

   private static void initStrings() {
      PREFIX = decodeString(new byte[]{});
      POSTFIX = decodeString(new byte[]{});
      ENCODING = decodeString(new byte[]{});
      DEFAULT_ERROR = decodeString(new byte[]{});
      LOAD_ERROR_PREFIX = decodeString(new byte[]{});
      ERROR_PREFIX = decodeString(new byte[]{});
      NULL_STR = decodeString(new byte[]{});
   }

   static {
      // Because this runs in the static block, the text constants are set when the class first
      // initializes, before INSTANCE is assigned.
      initStrings();
      INSTANCE = new GameLauncher();
   }
}
