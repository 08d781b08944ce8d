/*
 * Runs a bot behaviour that, on each tick, runs the combat loop with no fixed template and then
 * attacks nearby creatures. It skips this when the player is down, and instead moves back when a
 * pending respawn coincides with a changed stance or spell. resetToStart records the current board
 * state and the player's cell as the home position passed to onCommand. findBestTarget always
 * returns the object nearest the player, first walking to the spell slot when the HUD flag is set
 * and the group list for Board.stateX is non-empty.
 */
package app.game;

public class MenuScreen extends CombatBot
{
    private static String title;
    
    static {
        initStrings();
    }
    
    // Decodes an obfuscated string and verifies its 16-bit checksum.
    private static String decode(final byte[] encoded) {
        final int n = encoded.length - 2;
        final byte[] array = new byte[n];
        // The key is 16 bytes long, matching the & 0xF index masks in the loop below.
        final byte[] key = new byte[16];
        final byte[] array2 = key;
        int i = 0;
        int length = 0;
        while (i < n) {
            array[i] = (byte)(((encoded[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (array2[(i * 7 + 3 & 0xF)] & 0xFF)) - (array2[(i & 0xF)] & 0xFF) & 0xFF);
            ++i;
        }
        for (int j = 0; j < n; ++j) {
            length = length * 31 + (array[j] & 0xFF) & 0xFFFF;
        }
        if (length != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array, 0, n, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    @Override
    public final String toString() {
        return MenuScreen.title;
    }
    
    public final void resetToStart() {
        super.prepareSpells();
        stance = Board.stateX;
        chosenSpell = Board.stateY;
        // The player's current cell becomes the position that onCommand moves back to.
        lastPosX = Player.current().curX;
        lastPosY = Player.current().curY;
    }
    
    @Override
    public final void doAction() {
        if (isPlayerDown(Player.current())) {
            if (Player.pendingRespawn) {
                resetCombat_(true);
            }
            return;
        }
        // The move back happens only while a respawn is pending. Otherwise a changed stance is
        // ignored and combat runs.
        if (Player.pendingRespawn && (stance != Board.stateX || chosenSpell != Board.stateY)) {
            this.onCommand(stance, chosenSpell, lastPosX, lastPosY);
            return;
        }
        // The template argument -1 leaves the combat loop without a fixed target template.
        runCombatLoop(-1, isPositionBlocked(Player.posX, Player.posY, Player.posZ));
        this.attackNearbyCreatures(-1);
    }
    
    private static void initStrings() {
        MenuScreen.title = decode(new byte[]{});
    }
    
    @Override
    protected final ActiveEffect findBestTarget(final Player player, final int n, final int effectIndex, final Player player2, final boolean b) {
        // The HUD branch only adds the walkToSpellSlot side effect, because both paths return the
        // same nearest object.
        if (GameLoop.hudEnabled && GameLoop.groupIds[Board.stateX].size() > 0) {
            walkToSpellSlot(effectIndex, b);
            return CombatBot.findNearestObject(player.curX, player.curY);
        }
        return CombatBot.findNearestObject(player.curX, player.curY);
    }
}
