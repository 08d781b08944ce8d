package app.game;

/**
 * Holds a dialog's title, text, extra text and two buttons as a Runnable. Running it fires only
 * the main action button; the other fields are stored but not read here.
 */
final class ActionTask implements Runnable {
    private final String extra;
    private final Button cancelAction;
    private final String title;
    private final String text;
    private final Button action;

    ActionTask(String title, String text, String extra, Button cancelAction, Button action) {
        this.title = title;
        this.text = text;
        this.extra = extra;
        this.cancelAction = cancelAction;
        this.action = action;
    }

    @Override
    public final void run() {
        action.fire();
    }
}
