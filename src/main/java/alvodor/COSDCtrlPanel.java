package alvodor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/** Status text over the video (port label, "OSD occupied by other user", upgrade notice). */
@SuppressWarnings("serial")
public class COSDCtrlPanel extends JPanel {

	private JLabel textLabel;
	private CRfbClient rfb;
	/** Hides the port label once the user's ID Duration (seconds) has passed. */
	private Timer hideTimer = new Timer(0, e -> setVisible(false));

	public COSDCtrlPanel(CRfbClient rfb) {
		super(new BorderLayout());
		this.rfb = rfb;
		hideTimer.setRepeats(false);
		setBackground(Color.DARK_GRAY);
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		textLabel = new JLabel("", JLabel.CENTER);
		textLabel.setForeground(Color.YELLOW);
		textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD, 16f));
		textLabel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		add(textLabel, BorderLayout.CENTER);
	}

	/** Shows the text in the current language (texts without a translation, e.g. port labels, as they are). */
	public void showText(String text) {
		textLabel.setText(ResourceManager.getInstance().getString(text));
	}

	/**
	 * True when the panel should now be shown (b and a text to show); it is then sized to the
	 * text and centred on its parent. A port label is shown for the user's ID Duration (seconds;
	 * 0 = not at all) and then hidden again, except while the OSD hot key holds the device's OSD.
	 */
	public boolean showPanel(boolean b) {
		String text = textLabel.getText();
		boolean portLabel = rfb.m_iCard.ISSkipMode != 1 && rfb.getOSDPortLabel().equals(text);
		int duration = rfb.m_iCard.OSDProfCfg.PtIDispDuration & 0xff;
		hideTimer.stop();
		if (!b || text == null || text.length() == 0 || (portLabel && duration == 0))
			return false;
		Dimension size = getPreferredSize();
		Container parent = getParent();
		int x = 0, y = 0;
		if (parent != null) {
			x = Math.max(0, (parent.getWidth() - size.width) / 2);
			y = Math.max(0, (parent.getHeight() - size.height) / 2);
		}
		setBounds(x, y, size.width, size.height);
		validate();
		if (portLabel) {
			hideTimer.setInitialDelay(duration * 1000);
			hideTimer.start();
		}
		return true;
	}
}
