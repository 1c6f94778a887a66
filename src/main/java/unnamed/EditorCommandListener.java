/*
 * Handles the commands of a TextBox that edits a TextFieldItem: the OK command copies the box's
 * string into the item, and any command then returns to the item's host.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class EditorCommandListener implements CommandListener {
	
	private final TextFieldItem editor;
	private final TextBox textBox;
	
	EditorCommandListener(TextFieldItem editor, TextBox textBox) {
		this.editor = editor;
		this.textBox = textBox;
	}
	
	public final void commandAction(Command command, Displayable d) {
		/* Write back data if the OK command was invoked. */
		if(command == TextFieldItem.getOkCommand(this.editor)) {
			this.editor.setText(this.textBox.getString());
		}
		// This runs for every command, not only OK, so a cancel also detaches this listener before
		// the host is shown again.
		this.textBox.setCommandListener(null);
		this.editor.getHost().show();
	}
	
}
