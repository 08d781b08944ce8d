/*
 * Shows a two-group form that starts or stops the Logger2 run: the first group picks stop (index
 * 1) or start, and the second picks one of two timer variants. The constructor preselects both
 * groups from Logger2.running and Logger2.timerCount. Confirming writes those statics back, along
 * with zeroed totals and a fresh start time. Nothing is saved to storage, and every command ends
 * by showing GameCanvas.
 */
package game3;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.Form;

public class SplashScreen extends Form implements CommandListener {
   private ChoiceGroup modeGroup;
   private ChoiceGroup variantGroup;
   private Command confirmCommand;
   private static String titleText;
   private static String modeLabel;
   private static String modeOptionB;
   private static String variantLabel;
   private static String variantOptionA;
   private static String modeMessage;
   private static String confirmLabel;
   private static String backText;
   private static String stopMessage;
   private static String stopNotice;
   private static String clearMessage;
   private static String clearNotice;
   private static String activeMessage;
   private static String statusMessage;
   private static String joinText;
   private static String separatorText;
   private static String variantA;
   private static String variantOptionB;

   public SplashScreen() {
      super(titleText);
      this.append(this.modeGroup = new ChoiceGroup(modeLabel, 1, new String[]{modeLabel, modeOptionB}, null));
      this.append(this.variantGroup = new ChoiceGroup(variantLabel, 1, new String[]{variantOptionA, modeMessage}, null));
      this.addCommand(this.confirmCommand = new Command(confirmLabel, 4, 0));
      this.addCommand(new Command(backText, 7, 0));
      this.setCommandListener(this);
      // A running logger preselects index 0 and an idle one preselects 1; commandAction treats 1
      // as stop and anything else as start.
      this.modeGroup.setSelectedIndex(Logger2.running ? 0 : 1, true);
      // timerCount must be 0 or 1 here, the group's only positions, or setSelectedIndex throws.
      this.variantGroup.setSelectedIndex(Logger2.timerCount, true);
   }

   public void commandAction(Command c, Displayable d) {
      if (c == this.confirmCommand) {
         int action = this.modeGroup.getSelectedIndex();
         int variant = this.variantGroup.getSelectedIndex();
         // Stop acts only while running, so confirming stop twice logs and posts the notices once.
         if (action == 1) {
            if (Logger2.running) {
               Logger2.running = false;
               Logger2.logLine(stopMessage);
               Logger2.mainBuffer(stopNotice);
            }
         } else {
            // Start first drops a BattleState screen, logging and posting a notice. It then starts
            // whether or not a run was already active, which zeroes both totals and restarts the
            // clock.
            if (Logger2.currentScreen instanceof BattleState) {
               Logger2.logLine(clearMessage);
               Logger2.currentScreen = null;
               Logger2.mainBuffer(clearNotice);
            }

            Logger2.running = true;
            Logger2.timerCount = variant;
            Logger2.totalA = Logger2.totalB = 0L;
            Logger2.lastStartTime = System.currentTimeMillis();
            // Only variant 0 maps to variantA; any other index, here only 1, uses variantOptionB.
            String variantName = variant == 0 ? variantA : variantOptionB;
            Logger2.logLine((new StringBuilder(activeMessage)).append(variantName).append(")").toString());
            // For example, variant 0 at world X 3 and position (10, 20) joins statusMessage,
            // variantA, joinText, 3, separatorText, 10, a comma, 20 and a closing parenthesis.
            Logger2.mainBuffer((new StringBuilder(statusMessage)).append(variantName).append(joinText).append(GameConstants.worldX).append(separatorText).append(Player.getCurrent().posX).append(",").append(Player.getCurrent().posY).append(")").toString());
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   private static void initStrings() {
      titleText = decodeText(new byte[0]);
      modeLabel = decodeText(new byte[0]);
      modeOptionB = decodeText(new byte[0]);
      variantLabel = decodeText(new byte[0]);
      variantOptionA = decodeText(new byte[0]);
      modeMessage = decodeText(new byte[]{(byte)20, (byte)44, (byte)49, (byte)189, (byte)178, (byte)218, (byte)173, (byte)129, (byte)0, (byte)216, (byte)126, (byte)206, (byte)60, (byte)223, (byte)48, (byte)137, (byte)19, (byte)202, (byte)249, (byte)148, (byte)79, (byte)130, (byte)206, (byte)226, (byte)169, (byte)235, (byte)24, (byte)92});
      confirmLabel = decodeText(new byte[0]);
      backText = decodeText(new byte[0]);
      stopMessage = decodeText(new byte[0]);
      stopNotice = decodeText(new byte[]{(byte)12, (byte)198, (byte)220, (byte)154, (byte)113, (byte)167, (byte)201, (byte)190, (byte)45, (byte)32, (byte)92, (byte)70, (byte)53, (byte)211, (byte)42, (byte)64, (byte)254, (byte)0, (byte)50, (byte)236, (byte)155});
      clearMessage = decodeText(new byte[0]);
      clearNotice = decodeText(new byte[0]);
      variantA = decodeText(new byte[0]);
      variantOptionB = decodeText(new byte[0]);
      activeMessage = decodeText(new byte[0]);
      statusMessage = decodeText(new byte[]{(byte)12, (byte)198, (byte)220, (byte)154, (byte)113, (byte)167, (byte)201, (byte)190, (byte)45, (byte)32, (byte)174, (byte)70, (byte)53, (byte)209, (byte)42, (byte)64, (byte)254, (byte)0, (byte)50, (byte)148, (byte)81, (byte)136, (byte)192, (byte)230, (byte)125, (byte)23, (byte)229});
      joinText = decodeText(new byte[0]);
      separatorText = decodeText(new byte[0]);
   }

   // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
   private static String decodeText(byte[] encoded) {
      // The final two bytes hold the checksum big-endian, and only the bytes before them are
      // decoded.
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = {};
      for (int i = 0; i < length; i++) {
         decoded[i] = (byte) ((encoded[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
               & 0xff);
      }
      int checksum = 0;
      for (int i = 0; i < length; i++) {
         // Each step takes checksum times 31 plus the byte, masked to 16 bits; a mismatch returns
         // an empty string rather than throwing.
         checksum = checksum * 31 + (decoded[i] & 0xff) & 0xffff;
      }
      if (checksum != ((encoded[length] & 0xff) << 8 | encoded[length + 1] & 0xff)) {
         return "";
      }
      try {
         return new String(decoded, 0, length, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   static {
      // The labels must be ready before any SplashScreen is built, since the constructor reads
      // them.
      initStrings();
   }
}
