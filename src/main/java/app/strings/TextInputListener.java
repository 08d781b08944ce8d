/*
 * Handles the commands of the text box opened for an InputField. A command labelled
 * EncodedStrings.okLabel copies the box's text into the field. Every command then returns the
 * display to InputField.screen in full-screen mode and re-enables the field.
 */
package app.strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Canvas;
import lib.Display;
import lib.TextBox;

final class TextInputListener implements CommandListener {

    private InputField owner;
    private final TextBox textBox;

    TextInputListener(InputField field, TextBox box) {
        this.owner = field;
        this.textBox = box;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(EncodedStrings.okLabel)) {
            owner.setText(textBox.getString());
        }
        Display.getDisplay(InputField.midlet).setCurrent(InputField.screen);
        ((Canvas) InputField.screen).setFullScreenMode(true);
        owner.enabled = true;
    }
}
