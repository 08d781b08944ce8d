/*
 * Repeats, up to iterations times, a round that applies effect 30, resets EffectTypes.frameHint,
 * sends a fame packet and sleeps GameLoop.batchTime. An interrupt only cuts that sleep short.
 */
package app.strings2;

public class SleepLoop
implements Runnable {
    private int iterations;

    public SleepLoop(int n) {
        this.iterations = n;
    }

    @Override
    public void run() {
        int i = 0;
        while (i < this.iterations) {
            EffectTypes.applyEffect(30, 0, 0);
            EffectTypes.frameHint = 0;
            PacketSender.getInstance().sendByteFame();
            try {
                Thread.sleep(GameLoop.batchTime);
            }
            catch (InterruptedException e) {
                // empty catch block
            }
            // The check follows the round, so with stopIndex 2 the rounds for i = 0 to 3 run
            // before returning.
            if (i > GameLoop.stopIndex) {
                return;
            }
            ++i;
        }
    }
}
