/*
 * A settings form for one of four modes and six numeric values. The static block fills the labels
 * and restores the saved mode index, clamped to 0..3. The constructor prefills each field from the
 * static values. On save, commandAction parses all six fields, stores the mode and a packed
 * 28-byte record (five ints and one long) through RMS, updates the statics and runs a per-mode
 * action. Every path except a parse error then returns the display to the game canvas.
 * loadSettings reads the record back in the same order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm7 extends Form implements CommandListener {
  private static String title;
  
  private static String modeLabel;
  
  private static String modeItem0;
  
  private static String modeItem1;
  
  private static String modeItem2;
  
  private static String modeItem3;
  
  private static String minValueLabel;
  
  private static String maxValueLabel;
  
  private static String thirdValueLabel;
  
  private static String fourthValueLabel;
  
  private static String fifthValueLabel;
  
  private static String longValueLabel;
  
  private static String footerText;
  
  private static String saveLabel;
  
  private static String backLabel;
  
  private static String settingsKey;
  
  private static String selectedModeKey;
  
  private static String modeFlagKey;
  
  private static String msgMode0;
  
  private static String msgMode3;
  
  private static String msgDefault;
  
  /**
   * Always within 0..3, because every assignment goes through clampIndex.
   */
  private static int selectedMode;
  
  /**
   * Defaults until loadSettings or a save overwrites them; the record stores valueA to valueE as
   * 4-byte ints, in that order.
   */
  public static int valueA = 20;
  
  public static int valueB = 23;
  
  public static int valueC = 2;
  
  public static int valueD = 100;
  
  public static int valueE = 216;
  
  /**
   * Stored as the last 8 bytes of the record with writeLong.
   */
  public static long valueF = 80L;
  
  private ChoiceGroup modeChoice;
  
  private TextField minValueField;
  
  private TextField maxValueField;
  
  private TextField thirdValueField;
  
  private TextField fourthValueField;
  
  private TextField fifthValueField;
  
  private TextField longValueField;
  
  private Command saveCommand;
  
  static {
    initStrings();
    // initStrings must run first, so selectedModeKey is set before this read.
    selectedMode = clampIndex(RMS.readInt(selectedModeKey));
  }
  
  public SettingsForm7() {
    super(title);
    // Choice type 1 is EXCLUSIVE, so one mode is selected; each TextField below allows 9
    // characters with constraint 2, NUMERIC.
    this.modeChoice = new ChoiceGroup(modeLabel, 1, new String[] { modeItem0, modeItem1, modeItem2, modeItem3 }, null);
    append(this.modeChoice);
    this.minValueField = new TextField(minValueLabel, String.valueOf(valueA), 9, 2);
    append(this.minValueField);
    this.maxValueField = new TextField(maxValueLabel, String.valueOf(valueB), 9, 2);
    append(this.maxValueField);
    this.thirdValueField = new TextField(thirdValueLabel, String.valueOf(valueC), 9, 2);
    append(this.thirdValueField);
    this.fourthValueField = new TextField(fourthValueLabel, String.valueOf(valueD), 9, 2);
    append(this.fourthValueField);
    this.fifthValueField = new TextField(fifthValueLabel, String.valueOf(valueE), 9, 2);
    append(this.fifthValueField);
    this.longValueField = new TextField(longValueLabel, String.valueOf(valueF), 9, 2);
    append(this.longValueField);
    append(footerText);
    // Save uses Command type 4 (OK) and back uses type 7 (EXIT); any command other than save only
    // returns to the canvas.
    this.saveCommand = new Command(saveLabel, 4, 0);
    addCommand(this.saveCommand);
    addCommand(new Command(backLabel, 7, 0));
    setCommandListener(this);
    this.modeChoice.setSelectedIndex(selectedMode, true);
  }
  
  /**
   * Maps any value outside 0..3 to 3, not to the nearest bound, e.g. -1 and 4 both give 3.
   */
  private static int clampIndex(int index) {
    if (index < 0 || index > 3)
      return 3; 
    return index;
  }
  
  @Override
  public void commandAction(Command command, Displayable displayable) {
    if (command == this.saveCommand) {
      OutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      try {
        // All six fields are parsed before any state changes, so one bad field leaves the statics
        // and RMS unchanged.
        int minValue = Integer.parseInt(this.minValueField.getString());
        int maxValue = Integer.parseInt(this.maxValueField.getString());
        int thirdValue = Integer.parseInt(this.thirdValueField.getString());
        int fourthValue = Integer.parseInt(this.fourthValueField.getString());
        int fifthValue = Integer.parseInt(this.fifthValueField.getString());
        long longValue = Long.parseLong(this.longValueField.getString());
        int i = this.modeChoice.getSelectedIndex();
        selectedMode = clampIndex(i);
        RMS.writeInt(selectedModeKey, selectedMode);
        valueA = minValue;
        valueB = maxValue;
        valueC = thirdValue;
        valueD = fourthValue;
        valueE = fifthValue;
        valueF = longValue;
        dataOut.writeInt(valueA);
        dataOut.writeInt(valueB);
        dataOut.writeInt(valueC);
        dataOut.writeInt(valueD);
        dataOut.writeInt(valueE);
        dataOut.writeLong(valueF);
        // DataOutputStream adds no buffer of its own, so the array already holds all 28 bytes
        // before the flushes.
        RMS.writeBytes(settingsKey, ((ByteArrayOutputStream)byteOut).toByteArray());
        dataOut.flush();
        byteOut.flush();
        // Branches on the raw selected index: 0 and 3 set buildingMode and store flag 1 or -1, 1
        // goes back or exits, 2 cancels the active task.
        if (i == 0) {
          GameLoop.buildingMode = true;
          RMS.writeInt(modeFlagKey, 1);
          GameLoop.log(msgMode0);
        } else if (i == 3) {
          GameLoop.buildingMode = false;
          RMS.writeInt(modeFlagKey, -1);
          GameLoop.log(msgMode3);
        } else if (i == 1) {
          GameLoop.goBackOrExit();
        } else if (i == 2) {
          GameLoop.cancelActiveTask();
        } else {
          GameLoop.log(msgDefault);
        } 
      } catch (NumberFormatException e) {
        // A non-numeric field keeps the form on screen; other exceptions are swallowed and fall
        // through to switching back.
        return;
      } catch (Exception e) {}
    } 
    Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
  }
  
  /**
   * Without a stored record the defaults stay. A record that is too short fails partway, which
   * leaves the earlier values updated and the later ones as before.
   */
  static void loadSettings() {
    byte[] data = RMS.readBytes(settingsKey);
    if (data == null)
      return; 
    ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
    DataInputStream dataIn = new DataInputStream(byteIn);
    try {
      valueA = dataIn.readInt();
      valueB = dataIn.readInt();
      valueC = dataIn.readInt();
      valueD = dataIn.readInt();
      valueE = dataIn.readInt();
      valueF = dataIn.readLong();
      dataIn.close();
      byteIn.close();
    } catch (Exception exception) {}
  }
  
  /**
   * Called before the mode read in the static block, which depends on selectedModeKey.
   */
  private static void initStrings() {
    title = decryptString(new byte[] {});
    modeLabel = decryptString(new byte[] {});
    modeItem0 = decryptString(new byte[] {});
    modeItem1 = decryptString(new byte[] {});
    modeItem2 = decryptString(new byte[] {});
    modeItem3 = decryptString(new byte[] {});
    minValueLabel = decryptString(new byte[] {});
    maxValueLabel = decryptString(new byte[] {});
    thirdValueLabel = decryptString(new byte[] {});
    fourthValueLabel = decryptString(new byte[] {});
    fifthValueLabel = decryptString(new byte[] {});
    longValueLabel = decryptString(new byte[] { 66, 24, 0, 102, 62, 77, 60, -78, -104, 111, 20, -53, -54, -78, -52, -120, 40, -117, -9, -31, 6, 82 });
    footerText = decryptString(new byte[] {});
    saveLabel = decryptString(new byte[] {});
    backLabel = decryptString(new byte[] { 80, -29, 0, -39, 77, 57, 5, -69 });
    settingsKey = decryptString(new byte[] {});
    selectedModeKey = decryptString(new byte[] {});
    modeFlagKey = decryptString(new byte[] { 84, -29, 0, 52, 55, 53, 58, 16, -35, -84, -73 });
    msgMode0 = decryptString(new byte[] {});
    msgMode3 = decryptString(new byte[] {});
    msgDefault = decryptString(new byte[] {});
  }
  
  // Decodes an obfuscated string; returns "" when the trailing checksum does not match
  private static String decryptString(byte[] data) {
    // The payload is everything but the trailing two bytes, which hold the big-endian 16-bit
    // checksum compared below.
    int i = data.length - 2;
    byte[] ubytes = new byte[i];
    byte[] keyBytes = {};
    for (int j = 0; j < i; j++)
      ubytes[j] = (byte)((data[j] & 0xFF ^ j * 13 & 0xFF ^ keyBytes[j * 7 + 3 & 0xF] & 0xFF) - (keyBytes[j & 0xF] & 0xFF) & 0xFF); 
    int k = 0;
    for (int m = 0; m < i; m++)
      k = k * 31 + (ubytes[m] & 0xFF) & 0xFFFF; 
    int n = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
    if (k != n)
      return ""; 
    try {
      return new String(ubytes, 0, i, "UTF-8");
    } catch (Exception exception) {
      return "";
    } 
  }
}
