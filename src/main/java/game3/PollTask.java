/*
 * A loop that repeats a login cycle. Each pass shuts the socket link down, sleeps five seconds and
 * reports status 5. It then sends a login request with AccountMenu's player name and key, and
 * calls GameUtil.waitLock with 10000. If GameUtil then holds a server name, that name is sent as a
 * special string, followed by waitLock(5000). If not, an error message is shown and the loop ends.
 * The loop also ends when gameRunning is false or the current screen is the start screen. Every
 * exit clears gameRunning.
 */
package game3;

public class PollTask implements Runnable {

    private static String loginExtra;
    private static String pollErrorText;

    static {
        initPollStrings();
    }

    /**
     * Same checksum-guarded decoder as in LoginStore and MainMenu.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF)) & 0xFF);
        }
        int chk = 0;
        for (int i = 0; i < len; i++) {
            chk = (chk * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void run() {
        // Exceptions within a pass, including an interrupted sleep, are swallowed and the exit
        // checks below still run, so an interrupt alone does not end the thread.
        while (true) {
            try {
                SocketLink.getInstance().shutdown();

                // 대기 시간은 다음 메시지 요청까지의 시간
                Thread.sleep(5000);

                MainCanvas.reportStatus(5);
                PacketSender.getInstance().sendLoginRequest(AccountMenu.playerName, AccountMenu.playerKey, loginExtra);
                GameUtil.waitLock(10000);

                // 전달된 텍스트 데이터 확인하기
                String clientUrl;
                // A null name and an empty name both count as no response.
                if ((clientUrl = GameUtil.getServerName()) == null || clientUrl.length() <= 0) {
                    // 응답이 없으면 오류를 표기하고 반복을 끝냄
                    AutoBot.showMessage(pollErrorText);
                    break;
                }

                PacketSender.getInstance().sendSpecialString(clientUrl);
                GameUtil.waitLock(5000);
            } catch (InterruptedException ex) {
            } catch (Exception ep) {
            }

            // 종료 조건 확인
            if (!GameUtil.gameRunning || MainCanvas.currentScreen == GameState.startScreen) {
                break;
            }
        }

        // Both breaks lead here, so gameRunning is false after every exit.
        GameUtil.gameRunning = false;
    }

    private static void initPollStrings() {
        loginExtra = decodeString(new byte[]{});
        pollErrorText = decodeString(new byte[]{});
    }
}
