package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Canvas;
import lib.Display;
import lib.TextBox;

/**
 * Handles the commands of a text box opened from Settings2. A command whose label equals
 * Strings.okLabel copies the typed text into the owner, and any other command drops it. Both paths
 * return to Settings2's screen manager in full-screen mode and re-enable the owner.
 */
final class TextInputListener implements CommandListener {
    private final TextBox inputBox;
    private Settings2 owner;

    TextInputListener(Settings2 owner, TextBox inputBox) {
        this.owner = owner;
        this.inputBox = inputBox;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(Strings.okLabel)) {
            owner.setText(inputBox.getString());
        }
        Display.getDisplay(Settings2.midlet).setCurrent(Settings2.screenManager);
        ((Canvas) Settings2.screenManager).setFullScreenMode(true);
        owner.enabled = true;
    }
}
