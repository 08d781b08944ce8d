/*
 * Handles the commands of a text box that edits an input field. OK copies the typed text into the
 * field; every command then restores the full-screen main screen and marks the field dirty.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

final class TextInputListener implements CommandListener {
   private final TextBox textBox;
   private InputField owner;

	TextInputListener(InputField owner, TextBox textBox) {
      this.owner = owner;
      this.textBox = textBox;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Matches by label text, not by command identity, so any command with the OK label counts.
      if(command.getLabel().equals(StringTable.okLabel)) {
         this.owner.setText(this.textBox.getString());
      }

      Display.getDisplay(InputField.midlet).setCurrent(InputField.mainScreen);
      ((Canvas)InputField.mainScreen).setFullScreenMode(true);
      this.owner.dirty = true;
   }
}
