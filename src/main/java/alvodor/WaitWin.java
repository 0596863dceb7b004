package alvodor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

/**
 * Small notice window shown while a slow step runs on the caller's thread ("Unmounting...").
 */
public class WaitWin extends Dialog {
	private Label waitLabel = new Label("", Label.CENTER);

	// must not be modal: the caller shows it, does the work, then disposes it
	public WaitWin(Frame owner, boolean modal, boolean resizable) {
		super(owner, ResourceManager.getInstance().getString("Virtual Media"), modal);
		setResizable(resizable);
		add(waitLabel);
		setSize(260, 90);
		setLocationRelativeTo(owner);
	}

	public void setWaitText(String text) {
		waitLabel.setText(ResourceManager.getInstance().getString(text));
	}
}
