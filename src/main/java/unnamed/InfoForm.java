package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Text form for displaying read only information.
 */
public final class InfoForm extends Form {

	/**
	 * Create this form.
	 * 
	 * @param entries - form title followed by pairs of label and value  
	 */
	public InfoForm(String entries[]) {
		super (entries [0]);
		addCommand(new MenuCommand((short) 1, (short) 277, Command.BACK, 1));
		
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
		for (int i = 1; i < entries.length; i += 2) {
			String title = entries [i];
			String content = entries [i + 1];
			
			if (content == null)
				continue;
			StringItem value = new StringItem(
				title, content, Item.PLAIN);
			int newLayout = value.getLayout();
			newLayout |= Item.LAYOUT_EXPAND;
			value.setLayout(newLayout);
			value.setFont(fnt);
			
			append(value);
		}
	}
}
