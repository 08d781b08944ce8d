/*
 * Runnable that holds three strings and two buttons. When it runs, it fires only buttonB.
 */
package game3;

/**
 * Fires a button's action when run.
 */
final class DeferredCall implements Runnable {
    private final String textC;
    private final MenuButton buttonA;
    private final String textA;
    private final String textB;
    private final MenuButton buttonB;

    DeferredCall(String textA, String textB, String textC, MenuButton buttonA, MenuButton buttonB) {
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
    }

    @Override
    public final void run() {
        buttonB.fire();
    }
}
