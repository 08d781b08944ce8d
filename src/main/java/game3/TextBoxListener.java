/*
 * Handles commands from the system text box that TextEntry opens. Only a command labeled
 * StringTable.okLabel copies the typed text back to the screen. Every command returns the display
 * to the full-screen engine canvas and re-enables the screen.
 */
package game3;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Canvas;
import lib.Display;
import lib.TextBox;

final class TextBoxListener implements CommandListener {
    private final TextBox textBox;
    private TextEntry screen;

    TextBoxListener(TextEntry screen, TextBox textBox) {
        this.screen = screen;
        this.textBox = textBox;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Compares labels, not Command objects, so any command whose label equals okLabel counts
        // as confirmation.
        if (command.getLabel().equals(StringTable.okLabel)) {
            screen.setText(this.textBox.getString());
        }
        Display.getDisplay(TextEntry.midlet).setCurrent(TextEntry.engine);
        ((Canvas) TextEntry.engine).setFullScreenMode(true);
        this.screen.enabled = true;
    }
}
