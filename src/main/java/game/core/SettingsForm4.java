package game.core;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class SettingsForm4 extends Form implements CommandListener
{
    private ChoiceGroup optionsGroup;   // options selection group
    private TextField rowCountField;    // rows input field
	private TextField colCountField;    // columns input field
	private TextField shotDelayField;   // shot delay input field
    private TextField fireRateField;    // fire/animation rate input field
	private TextField scaleWidthField;  // scale width input field
	private TextField scaleHeightField; // scale height input field

	private Command saveCommand;        // save menu command

	public static int rowCount;     // current number of rows
	public static int colCount;     // current number of columns
	public static int shotDelay;    // current shot delay
    public static int fireRate;     // current fire/animation rate
	public static int scaleWidth;   // current scale/render width
	public static int scaleHeight; // current scale/render height
	public static boolean soundOn;      // sound enabled flag
    public static boolean vibrateOn;    // vibrate enabled flag
    public static boolean hintsOn;      // hint/overlay display flag
    public static boolean autoSave;     // auto-save/checkpoint flag

	private static String summaryPrefix; // prefix used when serializing the settings summary string

	private static String storePrefix;   // prefix used when storing settings to RMS string
	private static String mainFlagKey;   // record-store key for the separate main boolean flag (AutoBot.ejectOnPause)
	private static String soundKey;      // record-store key for sound flag
	private static String vibrateKey;    // record-store key for vibrate flag
	private static String hintsKey;      // record-store key for hints flag
	private static String autoSaveKey;   // record-store key for auto-save flag
	private static String storeKey;      // record-store key for grouped settings string
	private static String saveKey;       // record-store key for primary save index/string
    private static String titleText;     // form title text
	private static String optionsLabel;  // options group label

	private static String optionLabel1;  // first option label (eject/pause)
	private static String optionLabel2;  // second option label (sound)
	private static String optionLabel3;  // third option label (vibrate)
	private static String optionLabel4;  // fourth option label (hints)
	private static String optionLabel5;  // fifth option label (auto-save)

	private static String rowCountLabel;   // rows input label
	private static String colCountLabel;   // columns input label
	private static String shotDelayLabel;  // shot delay input label
	private static String fireRateLabel;   // fire/animation rate input label
	private static String scaleWidthLabel; // scale width input label
	private static String scaleHeightLabel;// scale height input label
    private static String saveCommandLabel;// label for save command
	private static String backCommandLabel;// label for exit command
	private static String savedMessage;    // message shown when settings saved

	static
	{
	    initStrings();
		fireRate = 15; // default fire rate
		shotDelay = 2; // default shot delay

		soundOn = RMS.readInt(soundKey) == -1 ? false : RMS.readInt(soundKey) == 1;
		vibrateOn = RMS.readInt(vibrateKey) == 1;
		hintsOn = RMS.readInt(hintsKey) == 1;
		autoSave = RMS.readInt(autoSaveKey) == 1;

		scaleWidth = 72; // default scale width
		scaleHeight = 22; // default scale height
		loadSettings();
	}

	// read back the record saveSettings stores under the save key (toSaveString's format)
	public static void loadSettings()
	{
		String data = RMS.readString(saveKey);
		if (data == null)
			return;
		try
		{
			String[] parts = AutoBot.splitString(data, ";");
			if (parts.length == 11)
			{
				String on = String.valueOf(true);
				int[] numbers = new int[6];
				for (int i = 0; i < numbers.length; i++)
					numbers[i] = Integer.parseInt(parts[i]);
				rowCount = numbers[0];
				colCount = numbers[1];
				shotDelay = numbers[2];
				fireRate = numbers[3];
				scaleWidth = numbers[4] > 0 ? numbers[4] : 72;
				scaleHeight = numbers[5] > 0 ? numbers[5] : 22;
				soundOn = parts[6].equals(on);
				vibrateOn = parts[7].equals(on);
				AutoBot.ejectOnPause = parts[8].equals(on);
				hintsOn = parts[9].equals(on);
				autoSave = parts[10].equals(on);
			}
		}
		catch (Exception e)
		{
			// an unreadable record keeps the defaults
		}
	}

	public SettingsForm4()
	{
		super(titleText);
		// options selection list
		append(optionsGroup = new ChoiceGroup(
			optionsLabel,
			Choice.MULTIPLE,
			new String[]
			{
			    optionLabel1,
			    optionLabel2,
			    optionLabel3,
			    optionLabel4,
			    optionLabel5
			},
			null
		));

		// numeric input fields initialized from static values
		append(rowCountField = new TextField(rowCountLabel, String.valueOf(rowCount), 9, TextField.NUMERIC));
		append(colCountField = new TextField(colCountLabel, String.valueOf(colCount), 9, TextField.NUMERIC));
		append(shotDelayField = new TextField(shotDelayLabel, String.valueOf(shotDelay), 9, TextField.NUMERIC));
		append(fireRateField = new TextField(fireRateLabel, String.valueOf(fireRate), 9, TextField.NUMERIC));
		append(scaleWidthField = new TextField(scaleWidthLabel, String.valueOf(scaleWidth), 9, TextField.NUMERIC));
		append(scaleHeightField = new TextField(scaleHeightLabel, String.valueOf(scaleHeight), 9, TextField.NUMERIC));

		// commands
		addCommand(saveCommand = new Command(saveCommandLabel, Command.OK, 0));
		addCommand(new Command(backCommandLabel, Command.EXIT, 0));
		setCommandListener(this);

		// selections from current static booleans
		// index 0 -> AutoBot.ejectOnPause
		optionsGroup.setSelectedIndex(0, AutoBot.ejectOnPause);
		// index 1 -> sound
		optionsGroup.setSelectedIndex(1, SettingsForm4.soundOn);
		// index 2 -> vibrate
		optionsGroup.setSelectedIndex(2, SettingsForm4.vibrateOn);
		// index 3 -> hints
		optionsGroup.setSelectedIndex(3, SettingsForm4.hintsOn);
		// index 4 -> autoSave
		optionsGroup.setSelectedIndex(4, SettingsForm4.autoSave);
	}
	
	// convert current state to a network summary string
	public static String toSummary()
	{
		return new StringBuilder(summaryPrefix)
			.append(rowCount).append(" ")
			.append(colCount).append(" ")
			.append(shotDelay).append(" ")
			.append(fireRate).append(" ")
			.append(scaleWidth).append(" ")
			.append(scaleHeight).append(" ")
			.append(soundOn).append(" ")
			.append(vibrateOn).append(" ")
			.append(AutoBot.ejectOnPause).append(" ")
			.append(hintsOn).append(" ")
			.append(autoSave)
			.toString();
	}

	// show this form on the display
	public void show()
	{
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
	}

	private static String decodeString(byte[] data)
	{
		if (data.length < 2) return "";
		final byte[] ENC_KEY =
		{
		};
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
		for (int j = 0; j < n; j++)
			sum = ((sum * 31) + (buf[j] & 0xFF)) & 0xFFFF;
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

	@Override
	public void commandAction(Command cmd, Displayable displayable)
	{
		if (cmd == saveCommand)
		{
			try
			{
				// parse numeric fields
				int rows = Integer.parseInt(rowCountField.getString());
				int cols = Integer.parseInt(colCountField.getString());
				int delay = Integer.parseInt(shotDelayField.getString());
				int rate = Integer.parseInt(fireRateField.getString());
				int width = Integer.parseInt(scaleWidthField.getString());
				int height = Integer.parseInt(scaleHeightField.getString());
				rowCount = rows;
				colCount = cols;
				shotDelay = delay;
				fireRate = rate;
				scaleWidth = width;
				scaleHeight = height;

				// boolean options -> static flags (persist)
				AutoBot.ejectOnPause = optionsGroup.isSelected(0); // index0 -> ejectOnPause
				soundOn = optionsGroup.isSelected(1);
				vibrateOn = optionsGroup.isSelected(2);
				hintsOn = optionsGroup.isSelected(3);
				autoSave = optionsGroup.isSelected(4);

				// save the main boolean flag explicitly
				RMS.writeInt(mainFlagKey, AutoBot.ejectOnPause ? 1 : -1);

				// persist group strings/indices
				saveSettings();

				// send the summary only while the leader is active
				if (AutoPlayer.isLeaderActive())
				{
					if (SettingsForm4.hintsOn || SettingsForm4.autoSave)
					{
						ServerPacketSender.getInstance().sendStringB(toSummary());
					}
				}

				// feedback
				AutoBot.log(savedMessage);
			}
			catch (NumberFormatException e)
			{
				// invalid numeric input: nothing changed, the form stays
				return;
			}
		}
		// return to game canvas
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
	}
    
	// apply numeric sanity and save current settings to RMS
	public static void saveSettings()
	{
		if (scaleWidth <= 0)
			scaleWidth = 72;
		if (scaleHeight <= 0)
			scaleHeight = 22;

		// save boolean flags individually
		// - AutoBot.ejectOnPause gets its own key
		// - sound/vibrate/hints/autoSave saved separately
		RMS.writeInt(mainFlagKey, AutoBot.ejectOnPause ? 1 : -1);
		RMS.writeInt(soundKey, soundOn ? 1 : -1);
		RMS.writeInt(vibrateKey, vibrateOn ? 1 : -1);
		RMS.writeInt(hintsKey, hintsOn ? 1 : -1);
		RMS.writeInt(autoSaveKey, autoSave ? 1 : -1);

		// store the selected numeric/string state under the primary key (string format)
		RMS.writeString(storeKey, toStoreString());

		// save the compact index string
		RMS.writeString(saveKey, toSaveString());
	}
	
	// serialize settings to a compact index-like string (used under save key)
	// format: rows;cols;shotDelay;fireRate;scaleW;scaleH;sound;vibrate;ejectOnPause;hints;autoSave
	public static String toSaveString()
	{
		return rowCount + ";"
			+ colCount + ";"
			+ shotDelay + ";"
			+ fireRate + ";"
			+ scaleWidth + ";"
			+ scaleHeight + ";"
			+ soundOn + ";"
			+ vibrateOn + ";"
			+ AutoBot.ejectOnPause + ";"
			+ hintsOn + ";"
			+ autoSave;
	}
	
	// apply the given settings and persist
	public static void applySettings(int rowsVal, int colsVal, int shotDelayVal, int fireRateVal, int scaleWVal, int scaleHVal, boolean soundV, boolean vibrateV, boolean mainFlagV, boolean hintsVal, boolean autoSaveV)
	{
		rowCount = rowsVal;
		colCount = colsVal;
		shotDelay = shotDelayVal;
		fireRate = fireRateVal;
		scaleWidth = (scaleWVal > 0) ? scaleWVal : 72;
		scaleHeight = (scaleHVal > 0) ? scaleHVal : 22;
		soundOn = soundV;
		vibrateOn = vibrateV;
		AutoBot.ejectOnPause = mainFlagV;

		hintsOn = hintsVal;
		autoSave = autoSaveV;

		// persist everything immediately
		saveSettings();
	}

	// store string format includes flags and numeric fields
	// format: storePrefix + rows;cols;shotDelay;fireRate;scaleW;scaleH;soundFlag;vibrateFlag;mainFlag;hintsFlag;autoSaveFlag
	public static String toStoreString()
	{
		return new StringBuilder(storePrefix)
			.append(rowCount).append(";")
			.append(colCount).append(";")
			.append(shotDelay).append(";")
			.append(fireRate).append(";")
			.append(scaleWidth).append(";")
			.append(scaleHeight).append(";")
			.append(soundOn).append(";")
			.append(vibrateOn).append(";")
			.append(AutoBot.ejectOnPause).append(";")
			.append(hintsOn).append(";")
			.append(autoSave)
			.toString();
	}

    private static void initStrings()
    {
		storePrefix = decodeString(new byte[]{});
		summaryPrefix = decodeString(new byte[]{});
		mainFlagKey = decodeString(new byte[]{});
		soundKey = decodeString(new byte[]{});
		vibrateKey = decodeString(new byte[]{});
		hintsKey = decodeString(new byte[]{});
		autoSaveKey = decodeString(new byte[]{});
		storeKey = decodeString(new byte[]{});
		saveKey = decodeString(new byte[]{});
		titleText = decodeString(new byte[]{});
		optionsLabel = decodeString(new byte[]{});

		optionLabel1 = decodeString(new byte[]{});
		optionLabel2 = decodeString(new byte[]{});
		optionLabel3 = decodeString(new byte[]{});
		optionLabel4 = decodeString(new byte[]{});
		optionLabel5 = decodeString(new byte[]{});

		rowCountLabel = decodeString(new byte[]{});
		colCountLabel = decodeString(new byte[]{});
		shotDelayLabel = decodeString(new byte[]{});
		fireRateLabel = decodeString(new byte[]{});
		scaleWidthLabel = decodeString(new byte[]{});
		scaleHeightLabel = decodeString(new byte[]{});

		saveCommandLabel = decodeString(new byte[]{});
		backCommandLabel = decodeString(new byte[]{});

		savedMessage = decodeString(new byte[]{});
	}
}
