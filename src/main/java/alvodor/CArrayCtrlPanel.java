/*
 * Draws a dark strip with a status label on top and one row of nine small buttons. All the buttons
 * share a single listener, which maps the clicked button to one CRfbClient call: first, previous,
 * next or last port; previous or next station; pause, scan or broadcast. showText sets the label.
 * setUI reads rfb.m_iCard.ISAutoScan again to flip the pause button. setToolTips reapplies every
 * tip through ResourceManager and then calls setUI, so it can be called again after the language
 * changes.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Strip of the multi-port array view: current port text and the port/scan controls. */
@SuppressWarnings("serial")
public class CArrayCtrlPanel extends JPanel {

	private CRfbClient rfb;
	private JLabel textLabel;
	private JButton firstButton, prevButton, nextButton, lastButton;
	private JButton prevStationButton, nextStationButton;
	private JButton pauseButton, scanButton, broadcastButton;

	/**
	 * Sources are compared by identity with the button fields, so only buttons stored in those
	 * fields do anything; any other source is ignored. The fields are still null when this
	 * initializer runs, but they are set before any click can arrive.
	 */
	private ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == firstButton)
				rfb.switchToFirstValidPort();
			else if (src == prevButton)
				rfb.switchToPrevValidPort();
			else if (src == nextButton)
				rfb.switchToNextValidPort();
			else if (src == lastButton)
				rfb.switchToLastValidPort();
			else if (src == prevStationButton)
				rfb.switchToPrevValidStation();
			else if (src == nextStationButton)
				rfb.switchToNextValidStation();
			else if (src == pauseButton)
				rfb.setArrayPauseStart();
			else if (src == scanButton)
				rfb.setAutoscan();
			else if (src == broadcastButton)
				rfb.toggleBroadcast();
		}
	};

	/**
	 * setUI, called at the end of the constructor, reads rfb.m_iCard, so the client and its card
	 * state must exist before this panel is built.
	 */
	public CArrayCtrlPanel(CRfbClient rfb) {
		super(new BorderLayout());
		this.rfb = rfb;
		setBackground(Color.DARK_GRAY);
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// A single space gives the label a text line's height before the first showText.
		textLabel = new JLabel(" ", JLabel.CENTER);
		textLabel.setForeground(Color.WHITE);
		add(textLabel, BorderLayout.NORTH);

		JPanel buttons = new JPanel(new GridLayout(1, 9));
		// The buttons row is transparent so the strip's dark gray background shows through.
		buttons.setOpaque(false);
		firstButton = addButton(buttons, "|<");
		prevButton = addButton(buttons, "<");
		nextButton = addButton(buttons, ">");
		lastButton = addButton(buttons, ">|");
		prevStationButton = addButton(buttons, "<<");
		nextStationButton = addButton(buttons, ">>");
		pauseButton = addButton(buttons, "||");
		scanButton = addButton(buttons, "Scan");
		broadcastButton = addButton(buttons, "BC");
		add(buttons, BorderLayout.CENTER);

		setUI();
		setToolTips();
	}

	private JButton addButton(JPanel buttons, String label) {
		JButton button = new JButton(label);
		// A zero margin and a 10-point font keep labels such as "Scan" inside the narrow grid
		// cells.
		button.setFont(button.getFont().deriveFont(Font.PLAIN, 10f));
		button.setMargin(new Insets(0, 0, 0, 0));
		// the video keeps the keyboard focus
		button.setFocusable(false);
		button.addActionListener(buttonListener);
		buttons.add(button);
		return button;
	}

	/** Current port, video mode and access (getArrayPortMsg()). */
	public void showText(String text) {
		// The text is also set as the tool tip, so a label cut short by the strip's width can
		// still be read in full.
		textLabel.setText(text);
		textLabel.setToolTipText(text);
	}

	/** Follows the scan state: array mode 6 is paused, so the button then starts it again. */
	public void setUI() {
		// Only the value 6 shows "|>" with the tip "Start"; any other value, such as 0, shows "||"
		// with "Pause".
		pauseButton.setText(rfb.m_iCard.ISAutoScan == 6 ? "|>" : "||");
		pauseButton.setToolTipText(translate(rfb.m_iCard.ISAutoScan == 6 ? "Start" : "Pause"));
	}

	/** Tool tips in the current language. */
	public void setToolTips() {
		// The pause button's tip is left out here because the setUI call at the end sets it.
		firstButton.setToolTipText(translate("First Port"));
		prevButton.setToolTipText(translate("Previous Port"));
		nextButton.setToolTipText(translate("Next Port"));
		lastButton.setToolTipText(translate("Last Port"));
		prevStationButton.setToolTipText(translate("Previous Station"));
		nextStationButton.setToolTipText(translate("Next Station"));
		scanButton.setToolTipText(translate("Auto Scan"));
		broadcastButton.setToolTipText(translate("Broadcast"));
		setUI();
	}

	private static String translate(String text) {
		return ResourceManager.getInstance().getString(text);
	}
}
