/*
 * Runnable that repeatedly drops the connection, logs back in with the stored player name and key,
 * and rejoins the server named by GameController. Each pass waits 5 s after disconnecting, 10 s
 * after logging in and 5 s after sending the server name, so a pass with a server name takes about
 * 20 s. The loop ends once botRunning is cleared or Actions.currentScreen equals
 * EffectTypes.targetScreen, and botRunning is false when run returns.
 */
package app.strings2;

public class KeepAliveTask implements Runnable
{
    public KeepAliveTask()
    {
    }

    @Override
    public void run()
    {
        // A do-while runs one pass even if botRunning is already false when the thread starts.
        do
        {
            try
            {
                ConnectionManager.getInstance().disconnect();
                Thread.sleep(5000L);
                Actions.reportStatus(5);
                PacketSender.getInstance().sendLoginCredentials(ProfileMenu.playerName, ProfileMenu.playerKey, sendTag);
                GameController.waitQuietly(10000L);
                String target = GameController.getServerName();
                if(target != null && target.length() > 0)
                {
                    PacketSender.getInstance().sendStringF(target);
                    GameController.waitQuietly(5000L);
                } else
                {
                    GameLoop.log(failMessage);
                    GameController.botRunning = false;
                }
            }
            catch(InterruptedException e) { }
            catch(Exception e) { }
        } while(GameController.botRunning && Actions.currentScreen != EffectTypes.targetScreen);
        GameController.botRunning = false;
    }

    private static void initStrings()
    {
        sendTag = decodeString(new byte[] {

        });
        failMessage = decodeString(new byte[] {

        });
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields ""
    private static String decodeString(byte encoded[])
    {
        final byte KEY[] = { };
        int len = encoded.length - 2;
        byte data[] = new byte[len];
        for(int i = 0; i < len; i++)
        {
            data[i] = (byte)((((encoded[i] & 255) ^ ((i * 13) & 255) ^ (KEY[(i * 7 + 3) & 0xF] & 255)) - (KEY[i & 0xF] & 255)) & 255);
        }

        int checksum = 0;
        for(int i = 0; i < len; i++)
            checksum = checksum * 31 + (data[i] & 255) & 65535;

        int stored = ((encoded[len] & 255) << 8) | (encoded[len + 1] & 255);
        if(checksum != stored)
            return "";
        try
        {
            return new String(data, 0, len, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    private static String sendTag;
    private static String failMessage;

    static
    {
        initStrings();
    }
}
