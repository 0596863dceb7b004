/*
 * Holds the settings of one tool bar slot. The full constructor fills what
 * COsdPanelTemplate.setButtonAttributes reads. The short one leaves button, icon path, text and
 * command null and hasRightClickAction false.
 */
package alvodor;

import javax.swing.JButton;

/** One slot of the OSD tool bar. */
public class CPanelButtonInfo {
	public int index;
	public boolean configurable;
	public boolean hasRightClickAction;
	public JButton button;
	public String iconPath;
	public String text;
	public String command;

	public CPanelButtonInfo(int index, boolean configurable) {
		this.index = index;
		this.configurable = configurable;
	}

	public CPanelButtonInfo(int index, boolean configurable, boolean hasRightClickAction, JButton button,
			String iconPath, String text, String command) {
		this.index = index;
		this.configurable = configurable;
		this.hasRightClickAction = hasRightClickAction;
		this.button = button;
		this.iconPath = iconPath;
		this.text = text;
		this.command = command;
	}
}
