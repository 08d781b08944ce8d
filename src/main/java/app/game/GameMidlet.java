/*
 * Boots the application and holds its global connection settings. The constructor silences output,
 * creates the second canvas, attaches MessageHandler as the ServerConnection listener, stores the
 * singleton, starts the canvas thread and sets UpdateScene as the first screen, and startApp then
 * shows that second canvas. The static link arrays describe a list of saved server entries, which
 * saveEntries writes to record storage. exitApp and openUrl both end in notifyDestroyed, and
 * readResourceText returns a bundled file as UTF-8 text.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet
{
    public static byte serverType = 1;
    public static int port = 14444;
    public static String host = "";
    public static GameMidlet instance;
    public static byte serverIndex = 0;
    /**
     * The link arrays are parallel: index i in each one describes the same entry, and saveEntries
     * takes linkNames.length as the count, so the other saved arrays must be at least that long.
     * linkFlags is not written by saveEntries.
     */
    public static String[] linkNames;
    public static String[] linkHosts;
    public static short[] linkPorts;
    public static byte[] linkTypes;
    public static int[] linkIds;
    public static byte[] linkFlags;
    
    public GameMidlet() {
        GameHelper.silenceOutput();
        GameCanvas2.instance = new GameCanvas2();
        ServerConnection.getInstance().setListener(MessageHandler.getInstance());
        // openUrl reaches the platform through this static reference, so it must be set before
        // anything calls openUrl.
        GameMidlet.instance = this;
        new GameCanvas().startThread();
        // The tick counter is reset before the first screen is installed.
        GameTickTask.tickCount = 0;
        GameCanvas.currentScreen = new UpdateScene();
    }
    
    @Override
    protected void destroyApp(final boolean b) {
    }
    
    @Override
    protected void pauseApp() {
    }
    
    @Override
    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas2.instance);
    }
    
    public final void exitApp() {
        // The running flag is cleared before notifyDestroyed, so code that polls
        // GameCanvas.running can see the stop.
        GameCanvas.running = false;
        System.gc();
        this.notifyDestroyed();
    }
    
    public static void openUrl(final String s) {
        // An empty URL does nothing. If platformRequest throws, the exception is swallowed and the
        // app keeps running.
        if (!s.equals("")) {
            try {
                GameMidlet.instance.platformRequest(s);
                GameMidlet.instance.notifyDestroyed();
            }
            catch (Exception ex) {}
        }
    }
    
    public static String readResourceText(final String s) {
        String s2;
        try {
            final InputStream resourceAsStream;
            // The leading "/" makes the name resolve from the root of the class path. The buffer
            // is sized from available() and filled by one read call. A missing resource or a
            // failed read returns "".
            final byte[] array = new byte[(resourceAsStream = "".getClass().getResourceAsStream("/".concat(String.valueOf(s)))).available()];
            resourceAsStream.read(array);
            s2 = new String(array, "UTF-8");
        }
        catch (Exception ex) {
            s2 = "";
        }
        return s2;
    }
    
    public static void saveEntries() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The count is written with writeByte, so only its low 8 bits are kept, and 256
            // entries would be recorded as 0. Each entry follows as name and host (writeUTF), port
            // (short), type (byte) and id (int).
            dataOutputStream.writeByte(GameMidlet.linkNames.length);
            for (int i = 0; i < GameMidlet.linkNames.length; ++i) {
                dataOutputStream.writeUTF(GameMidlet.linkNames[i]);
                dataOutputStream.writeUTF(GameMidlet.linkHosts[i]);
                dataOutputStream.writeShort(GameMidlet.linkPorts[i]);
                dataOutputStream.writeByte(GameMidlet.linkTypes[i]);
                dataOutputStream.writeInt(GameMidlet.linkIds[i]);
            }
            // Any exception, including a null array, is swallowed, and loadSelectedLevel is then
            // skipped.
            RMS.saveBytes("NJlink", byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            MenuScreen3.loadSelectedLevel();
        }
        catch (Exception ex) {}
    }
}
