package app.game;

/**
 * Bot step that moves between fixed spots while collecting item 347.
 */
public class RepeatRouteStep extends CombatBot {
    private int[] primaryX;
    private int[] primaryY;
    private int[] secondaryX;
    private int[] secondaryY;
    private static int bestScore;
    private static int routeIndex;
    private static String cleared;
    private static String label;

    public RepeatRouteStep() {
        this.primaryX = new int[]{535, 760};
        this.primaryY = new int[]{528, 504};
        this.secondaryX = new int[]{503, 745};
        this.secondaryY = new int[]{528, 480};
    }

    @Override
    protected void doAction() {
        if (CombatBot.isLocalPlayerBusy()) {
            resetCombat(true);
            return;
        }

        if(stance == GameState4.screenId) {
            if(Player.countItem(347) >= 99) {
                GameLoop.log(cleared);
                GameLoop.currentScreen = (null);
                return;
            }

            if(Player.getLocalPlayer().posX != this.primaryX[routeIndex] || Player.getLocalPlayer().posY != this.primaryY[routeIndex]) {
                Player.walkTo(this.primaryX[routeIndex], this.primaryY[routeIndex]);
                return;
            }

            claimMatchingItems();
            if(Player.countItem(347) > bestScore) {
                bestScore = Player.countItem(347);
                ++routeIndex;
                if(routeIndex >= this.primaryX.length) {
                    routeIndex = 0;
                    ++chosenSpell;
                    if(chosenSpell > 29) {
                        chosenSpell = 0;
                    }

                    selectSpellById(chosenSpell);
                    return;
                }
            }
        } else {
            onCommand(42, -1, -1, -1);
        }
    }

    @Override
    public String toString() {
        return label;
    }

    private static String decodeText11(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{};
        for(int i = 0; i < len; ++i) {
            int b = data[i] & 255;
            b ^= i * 13 & 255;
            b ^= key[i * 7 + 3 & 15] & 255;
            b -= key[i & 15] & 255;
            result[i] = (byte)b;
        }
        int checksum = 0;
        for(int i = 0; i < len; ++i) {
            checksum = checksum * 31 + (result[i] & 255) & '\uffff';
        }
        int expected = (data[len] & 255) << 8 | data[len + 1] & 255;
        if(checksum != expected) {
            return "";
        } else {
            try {
                return new String(result, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    private static void initStrings() {
        cleared = decodeText11(new byte[]{});
        label = decodeText11(new byte[]{});
    }

    static {
        initStrings();
        routeIndex = 0;
    }

    void claimMatchingItems() {
        for(int i = 0; i < Display2.slots.size(); ++i) {
            Transition transition;
            if((transition = (Transition)Display2.slots.elementAt(i)) != null && !transition.done && transition.unitType.typeId == 347 && transition.endX == this.secondaryX[routeIndex] && transition.endY == this.secondaryY[routeIndex]) {
                Player.getLocalPlayer().targetSlot = transition;
                Network.instance().sendShortD(transition.id);
            }
        }

    }

    public void run() {
        super.prepareSpells();
        stance = 42;
        chosenSpell = 0;
        bestScore = Player.countItem(347);
    }
}
