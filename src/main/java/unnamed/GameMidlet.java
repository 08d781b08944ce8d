package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameMidlet instance;

	public GameMidlet() {
		BotController.silenceOutput();
		GameCanvas.instance = new GameCanvas();
		ServerConnection.getInstance().setListener(ConnectionHandler.getInstance());
		instance = this;
		new MainCanvas().startThread();
		FrameTicker.tickCount = 0;
		MainCanvas.currentScreen = new ScreenSwitcher();
	}

	@Override
	protected void startApp() {
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void destroyApp(boolean unconditional) {
	}

	public final void exitGame() {
		MainCanvas.running = false;
		System.gc();
		notifyDestroyed();
	}

	public static void openUrl(String url) {
		if (!url.equals("")) {
			try {
				instance.platformRequest(url);
				instance.notifyDestroyed();
			} catch (Exception e) {
			}
		}
	}

	public static String readResource(String path) {
		InputStream available = "".getClass().getResourceAsStream("/" + path);
		String text;
		try {
			byte[] bytes = new byte[available.available()];
			available.read(bytes);
			text = new String(bytes, "UTF-8");
		} catch (Exception ignored) {
			text = "";
		}
		return text;
	}
	
	public static byte flag = (byte) 0;
	public static String[] names;
	public static String[] urls;
	public static short[] shortValues;
	public static byte[] byteValues;
	public static int[] intValues;
	public static int recordId = 14444;
	public static String statusText = "";
	public static byte version = 1;
	public static byte[] rawBytes;

	public static void saveRecords() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(names.length);
			for (int i = 0; i < names.length; i++) {
				dos.writeUTF(names[i]);
				dos.writeUTF(urls[i]);
				dos.writeShort(shortValues[i]);
				dos.writeByte(byteValues[i]);
				dos.writeInt(intValues[i]);
			}
			RMS.saveBytes("NJlink", baos.toByteArray());
			dos.close();
			ProfileMenu.restoreLevelSelection();
		} catch (Exception ignored) {
		}
	}
	
	
}
