/*
 * Keeps the character parked for chat. activate starts a round and records the local player's
 * position. Each update then resets on death, walks back to that spot, or, only when standing
 * exactly on it, sends the periodic update. The spot stays fixed until activate runs again.
 */
package game.core;

/**
 * The chat mode of the chat console: the character stops hunting and stays on the spot where
 * activate() found it, kept online by the periodic update, until the mode is switched off.
 */
public class ChatManager extends AutoPlayer {
    private int spotX;
    private int spotY;

    public void activate() {
        super.beginRound();
        Player self = Player.getLocal();
        this.spotX = self.posX;
        this.spotY = self.posY;
    }

    @Override
    protected void update() {
        Player self = Player.getLocal();
        if (isDead(self)) {
            resetState(true);
            return;
        }
        // A difference of even one pixel triggers a move, and that update sends nothing else.
        if (self.posX != this.spotX || self.posY != this.spotY) {
            Player.moveTo(this.spotX, this.spotY);
            return;
        }
        AutoBot.sendPeriodicUpdate();
    }

    @Override
    public String toString() {
        return AutoBot.labelChat;
    }
}
