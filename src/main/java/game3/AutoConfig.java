/*
 * Shows a settings form of five choice groups and a numeric lives field, and keeps the chosen
 * values in public static fields. The constructor copies the statics into the widgets. Save parses
 * lives, copies the widgets back into the statics and writes them as one binary record through
 * RMS, which loadSettings reads back in the same order. The static initializer fills the labels
 * and record name through decodeText, then sets the defaults of five lives and both flags off.
 * Every command except a failed lives parse ends by showing GameCanvas again.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class AutoConfig extends Form implements CommandListener {
   /**
    * The constructor passes the index fields to setSelectedIndex, so each must lie within its
    * group: 0 to 3 for level, and 0 or 1 for the others.
    */
   public static int levelIndex;
   private ChoiceGroup levelGroup;
   public static int difficultyIndex;
   private ChoiceGroup difficultyGroup;
   public static int soundIndex;
   private ChoiceGroup soundGroup;
   public static int controlIndex;
   private ChoiceGroup controlGroup;
   /**
    * flagFirst mirrors option 0 and flagOn mirrors option 1 of the multiple-choice flag group.
    */
   public static boolean flagOn;
   public static int lives;
   public static boolean flagFirst;
   private Command saveCommand;
   private ChoiceGroup flagGroup;
   private TextField livesField;
   private static String titleText;
   private static String flagsLabel;
   private static String livesLabel;
   private static String saveText;
   private static String backText;
   private static String settingsRecordName;
   private static String savedNotice;
   private static String controlLabel;
   private static String levelLabel;
   private static String difficultyLabel;
   private static String soundLabel;
   private static String controlOptionA;
   private static String controlOptionB;
   private static String levelOptionA;
   private static String levelOptionB;
   private static String levelOptionC;
   private static String levelOptionD;
   private static String difficultyOptionA;
   private static String difficultyOptionB;
   private static String soundOptionA;
   private static String soundOptionB;
   private static String flagOptionA;
   private static String flagOptionB;

   public AutoConfig() {
      super(titleText);
      this.append(this.controlGroup = new ChoiceGroup(controlLabel, 1, new String[]{controlOptionA, controlOptionB}, null));
      this.append(this.levelGroup = new ChoiceGroup(levelLabel, 1, new String[]{levelOptionA, levelOptionB, levelOptionC, levelOptionD}, null));
      this.append(this.difficultyGroup = new ChoiceGroup(difficultyLabel, 1, new String[]{difficultyOptionA, difficultyOptionB}, null));
      this.append(this.soundGroup = new ChoiceGroup(soundLabel, 1, new String[]{soundOptionA, soundOptionB}, null));
      this.append(this.flagGroup = new ChoiceGroup(flagsLabel, 2, new String[]{flagOptionA, flagOptionB}, null));
      // The field is numeric and holds at most nine characters, so any entry of digits fits an
      // int; an empty entry still fails parseInt.
      this.append(this.livesField = new TextField(livesLabel, String.valueOf(lives), 9, 2));
      // These are command types 4 (SCREEN) and 7 (BACK); commandAction only checks for
      // saveCommand, so any other command just returns to the game.
      this.addCommand(this.saveCommand = new Command(saveText, 4, 0));
      this.addCommand(new Command(backText, 7, 0));
      this.setCommandListener(this);
      this.levelGroup.setSelectedIndex(levelIndex, true);
      this.difficultyGroup.setSelectedIndex(difficultyIndex, true);
      this.soundGroup.setSelectedIndex(soundIndex, true);
      this.flagGroup.setSelectedIndex(0, flagFirst);
      this.flagGroup.setSelectedIndex(1, flagOn);
      this.controlGroup.setSelectedIndex(controlIndex, true);
   }

   // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
   private static String decodeText(byte[] encoded) {
      // The final two bytes are a big-endian checksum, and only the bytes before them become text.
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = {};
      for (int i = 0; i < length; i++) {
         decoded[i] = (byte) ((encoded[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
               & 0xff);
      }
      int checksum = 0;
      for (int i = 0; i < length; i++) {
         // The hash multiplies by 31 and adds each byte, kept to 16 bits: bytes 65 then 66 give
         // 65, then 2081, which matches trailing bytes 0x08 0x21.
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

   public void commandAction(Command c, Displayable d) {
      if (c == this.saveCommand) {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         try {
            // Parsing comes first, so a non-numeric entry changes no static; its exception returns
            // early and skips the display switch, so the form stays open.
            int parsedLives = Integer.parseInt(this.livesField.getString());
            levelIndex = this.levelGroup.getSelectedIndex();
            difficultyIndex = this.difficultyGroup.getSelectedIndex();
            soundIndex = this.soundGroup.getSelectedIndex();
            lives = parsedLives;
            flagFirst = this.flagGroup.isSelected(0);
            flagOn = this.flagGroup.isSelected(1);
            controlIndex = this.controlGroup.getSelectedIndex();
            // The record has no field tags, so this order of four ints, two booleans and one int
            // must match loadSettings read for read.
            dos.writeInt(levelIndex);
            dos.writeInt(difficultyIndex);
            dos.writeInt(soundIndex);
            dos.writeInt(lives);
            dos.writeBoolean(flagFirst);
            dos.writeBoolean(flagOn);
            dos.writeInt(controlIndex);
            // If RMS.write throws, the generic catch swallows it after the statics already hold
            // the new values, and the form still closes.
            RMS.write(settingsRecordName, baos.toByteArray());
            dos.flush();
            baos.flush();
            Logger2.logLine(savedNotice);
         } catch (NumberFormatException e) {
            return;
         } catch (Exception e) {
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
   }

   /**
    * Without a record the defaults stay. A record that ends early keeps the values read so far and
    * leaves the rest unchanged, since the exception is swallowed.
    */
   static void loadSettings() {
      byte[] data;
      if ((data = RMS.read(settingsRecordName)) != null) {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);

         try {
            levelIndex = dis.readInt();
            difficultyIndex = dis.readInt();
            soundIndex = dis.readInt();
            lives = dis.readInt();
            flagFirst = dis.readBoolean();
            flagOn = dis.readBoolean();
            controlIndex = dis.readInt();
            dis.close();
            bais.close();
         } catch (Exception e) {
         }
      }
   }

   private static void initStrings() {
      titleText = decodeText(new byte[0]);
      controlLabel = decodeText(new byte[0]);
      controlOptionA = decodeText(new byte[0]);
      controlOptionB = decodeText(new byte[0]);
      levelLabel = decodeText(new byte[0]);
      levelOptionA = decodeText(new byte[0]);
      levelOptionB = decodeText(new byte[0]);
      levelOptionC = decodeText(new byte[0]);
      levelOptionD = decodeText(new byte[0]);
      difficultyLabel = decodeText(new byte[0]);
      difficultyOptionA = decodeText(new byte[0]);
      difficultyOptionB = decodeText(new byte[0]);
      soundLabel = decodeText(new byte[0]);
      soundOptionA = decodeText(new byte[0]);
      soundOptionB = decodeText(new byte[0]);
      flagsLabel = decodeText(new byte[0]);
      flagOptionA = decodeText(new byte[0]);
      flagOptionB = decodeText(new byte[0]);
      livesLabel = decodeText(new byte[0]);
      saveText = decodeText(new byte[0]);
      backText = decodeText(new byte[0]);
      settingsRecordName = decodeText(new byte[0]);
      savedNotice = decodeText(new byte[0]);
   }

   static {
      // This runs on class load, so the labels exist before the constructor passes them to the
      // form.
      initStrings();
      // These defaults apply when no record is loaded; the index fields stay at 0.
      lives = 5;
      flagOn = false;
      flagFirst = false;
   }
}
