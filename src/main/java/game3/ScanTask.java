package game3;

public class ScanTask extends Screen {
    private static String label;
    private static long lastScanTime2 = 0L;

    static {
        initStrings();
    }

    @Override
    public String toString() {
        return label;
    }

    public void setHome() {
        resetState();

            preferredTarget = Config.homeFloor;
            currentTarget = Config.homeRoom;
            lastX = Config.homeTileX;
            lastY = Config.homeTileY;
    }

    @Override
    protected void runTick() {
        if (isDead(Player.getLocalPlayer())) {
            refreshTargets(true);
        } else if ((GameState4.currentFloor != preferredTarget)
                || (GameState4.currentRoom != currentTarget)) {
            handleCommand(preferredTarget, currentTarget, -1, -1);
        } else if ((Player.getLocalPlayer().tileX == Config.homeTileX)
                && (Player.getLocalPlayer().tileY == Config.homeTileY)) {
            attackNearbyPlayers();
            Logger2.refreshPeriodically();
        } else {
            if ((Config.homeTileX != -1) && (Config.homeTileY != -1)) {
                Player.walkTo(Config.homeTileX, Config.homeTileY);
            } else {
                Config.homeTileX = Player.getLocalPlayer().tileX;
                Config.homeTileY = Player.getLocalPlayer().tileY;
            }
            Delay.sleepMillis(500L);
        }
    }

    private static void initStrings() {
            label = decryptString(new byte[]{
            
            });
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decryptString(byte[] data) {
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[]{
                
        };

        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            b ^= ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0xF] & 0xFF);
            b -= (key[i & 0xF] & 0xFF);
            out[i] = (byte) (b & 0xFF);
        }

        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int check = ((data[length] & 0xFF) << 8)
                | (data[length + 1] & 0xFF);
        if (sum != check) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void attackNearbyPlayers() {
        if (System.currentTimeMillis() - lastScanTime2 < 300L) {
            return;
        }

        int range = 50;

        int limit1 = (limit != null) ? limit.limit : 1;

        ObjectList players = new ObjectList();
        Player me = Player.getLocalPlayer();

        for (int i = 0; (i < GameState2.players.size()) && (players.size() < limit1); i++) {
            Player p;
            if (((p = (Player) GameState2.players.elementAt(i)) != null)
                    && (p.playerId != me.playerId)
                    && (p.health > 0)
                    && (p.unitType != 14)
                    && (p.unitType != 5)
                    && (p.unitType != 15)
                    && (p.team == 3)
                    && (Math.abs(me.tileX - p.tileX) <= range)
                    && (Math.abs(me.tileY - p.tileY) <= range)
                    && (!Logger2.isFriend(p.name))
                    && (!AchievementManager.containsEntry(p.name))) {
                players.addElement(p);
            }
        }
        if (players.size() > 0) {
            Network.getInstance().sendItemSelection(new ObjectList(), players, 2);
            lastScanTime2 = System.currentTimeMillis();
        }
    }
}
