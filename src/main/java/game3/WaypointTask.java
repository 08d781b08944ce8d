package game3;

public class WaypointTask extends Screen {
    private static int waypointIndex;
    private static int bestProgress;
    private static String failText;
    private static String labelText;
    private int[] primaryX = new int[]{535, 760};
    private int[] primaryY = new int[]{528, 504};
    private int[] altX = new int[]{503, 745};
    private int[] altY = new int[]{528, 480};

    static {
        initStrings();
        waypointIndex = 0;
    }

    @Override
    protected void runTick() {
        if (Screen.isLocalDead()) {
            this.refreshTargets(true);
            return;
        }
        if (preferredTarget != GameConstants.currentScreenId) {
            this.handleCommand(42, -1, -1, -1);
            return;
        }
        if (Player.getItemCount(347) >= 99) {
            AutoBot.showMessage(failText);
            AutoBot.currentScreen = null;
            return;
        }
        if (Player.getLocalPlayer().posX != this.primaryX[waypointIndex]
                || Player.getLocalPlayer().posY != this.primaryY[waypointIndex]) {
            Player.moveTo(this.primaryX[waypointIndex], this.primaryY[waypointIndex]);
            return;
        }
        targetNearbyItem();
        if (Player.getItemCount(347) > bestProgress) {
            bestProgress = Player.getItemCount(347);
            waypointIndex++;
            if (waypointIndex >= this.primaryX.length) {
                // all waypoints done: advance to the next target
                waypointIndex = 0;
                currentTarget++;
                if (currentTarget > 29) {
                    currentTarget = 0;
                }
                selectTarget(currentTarget);
            }
        }
    }

    @Override
    public String toString() {
        return labelText;
    }

    private static String decodeString(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = new byte[]{};
        int k = 0;
        while (k < n) {
            out[k] = (byte) (((data[k] & 0xFF)
                    ^ ((k * 13) & 0xFF)
                    ^ (key[(k * 7 + 3) & 0x0F] & 0xFF))
                    - (key[k & 0x0F] & 0xFF) & 0xFF);
            k++;
        }
        int checksum = 0;
        for (int m = 0; m < n; m++) {
            checksum = checksum * 31 + (out[m] & 0xFF) & 0xFFFF;
        }
        if (checksum != (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        failText = decodeString(new byte[]{});
        labelText = decodeString(new byte[]{});
    }

    void targetNearbyItem() {
        int i = 0;
        while (i < GameState.tweens.size()) {
            Tween tween = (Tween) GameState.tweens.elementAt(i);
            if (tween != null && !tween.done
                    && tween.def.typeId == 347
                    && tween.endX == this.altX[waypointIndex]
                    && tween.endY == this.altY[waypointIndex]) {
                Player.getLocalPlayer().activeTween = tween;
                PacketSender.getInstance().sendShortValueD(tween.id);
            }
            i++;
        }
    }

    public void run() {
        super.resetState();
        preferredTarget = 42;
        currentTarget = 0;
        bestProgress = Player.getItemCount(347);
    }
}
