package game3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet
        extends MIDlet {
    public static GameMidlet instance = null;
    public static byte state = 0;

    public GameMidlet() {
        GameUtil.silenceOutput();
        GameCanvas.instance = new GameCanvas();
        Connection.getInstance().setListener(ImageDecoder.getInstance());
        instance = this;
        new MainCanvas().start2();
        FrameTicker.tickCount = 0;
        MainCanvas.currentScreen = new StartScreen();
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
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
            } catch (Exception exception) {
            }
        }
    }

    public static String readResource(String path) {
        InputStream inputStream = "".getClass().getResourceAsStream("/" + path);
        try {
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            return new String(data, "UTF-8");
        } catch (Exception exception) {
        }
        return "";
    }

    public static String[] names;
    public static String[] codes;
    public static short[] levels;
    public static byte[] kinds;
    public static int[] values;
    public static byte[] extra;
    public static String pendingUrl = "";
    public static byte saveVersion = 1;
    public static int magicNumber = 14444;

    public static void saveRecords() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(names.length);
            for (int i = 0; i < names.length; ) {
                dataOutputStream.writeUTF(names[i]);
                dataOutputStream.writeUTF(codes[i]);
                dataOutputStream.writeShort(levels[i]);
                dataOutputStream.writeByte(kinds[i]);
                dataOutputStream.writeInt(values[i]);
                i++;
            }
            RMS.saveBytes("NJlink", byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            AccountMenu.restoreSelectedMap();
        } catch (Exception exception) {
        }
    }
}
