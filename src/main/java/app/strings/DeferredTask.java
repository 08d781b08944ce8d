/*
 * Runnable that carries three strings and two buttons and fires callbackB when run, so a button
 * action can be run later by whichever thread executes this task.
 */
package app.strings;

final class DeferredTask implements Runnable {

    private final String first;
    private final String second;
    private final String third;
    private final Button callbackA;
    private final Button callbackB;

    DeferredTask(String first, String second, String third,
        Button callbackA, Button callbackB) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.callbackA = callbackA;
        this.callbackB = callbackB;
    }

    @Override
    public final void run() {
        callbackB.fire();
    }
}
