package app.strings2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

/**
 * Entry point MIDlet. Shows the {@link Screens} view and wires up
 * {@link ConnectionManager} and {@link Actions}.
 */
public class GameMidlet extends MIDlet {

	public static GameMidlet instance;
    public static byte fileVersion = 1;

	// ── RMS friend storage ────────────────────────────────────────────────────
	public static String[] friendNames;
	public static String[] friendIds;
	public static short[]  friendLevels;
	public static byte[]   friendFlags;
	public static int[]    friendScores;
	public static byte[]   friendExtras;

	public static byte loadMode = 0;

	public static int serverPort = 14444;
	public static String pendingUrl = "";

	public GameMidlet() {
		GameController.silenceOutput();
		Screens.instance = new Screens();
		ConnectionManager.getInstance().setListener(Assets.getInstance());
		instance = this;
		new Actions().startThread();
		TickCounterTask.tickCount = 0;
		Actions.currentScreen = new MainMenu();
	}

	@Override
	protected void startApp() {
		Display.getDisplay(this).setCurrent(Screens.instance);
	}

	@Override
	protected void destroyApp(boolean unconditional) {}
	@Override
	protected void pauseApp() {}

	public final void exitGame() {
		Actions.running = false;
		System.gc();
		notifyDestroyed();
	}

	public static void openUrl(String url) {
		if (!url.equals("")) {
			try {
				instance.platformRequest(url);
				instance.notifyDestroyed();
			} catch (Exception e) {}
		}
	}

	public static String readResource(String path) {
		InputStream is = "".getClass().getResourceAsStream("/" + path);
		String result;
		try {
			byte[] data = new byte[is.available()];
			is.read(data);
			result = new String(data, "UTF-8");
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	public static void saveFriends() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(friendNames.length);
			for (int i = 0; i < friendNames.length; i++) {
				dos.writeUTF(friendNames[i]);
				dos.writeUTF(friendIds[i]);
				dos.writeShort(friendLevels[i]);
				dos.writeByte(friendFlags[i]);
				dos.writeInt(friendScores[i]);
			}
			RMS.saveBytes("NJlink", baos.toByteArray());
			dos.close();
			ProfileMenu.restoreLevel();
		} catch (Exception e) {}
	}
}
