package alvodor;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Asks for the serial number and keeps it once it passes CheckSN.
 */
public class CSNDlg extends JDialog {

	/** Characters of a serial number (no 0, 1, I, O); the index of a character is its value. */
	private static final String SN_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int SN_GROUPS = 4;
	private static final int SN_GROUP_LEN = 5;

	/** Stays true unless an accepted number closes the dialog, so closing the window counts as cancel. */
	boolean m_bCancel = true;

	private JTextField snField = new JTextField();

	public CSNDlg(Frame owner) {
		super(owner, "Serial Number", true);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(null);

		JLabel snLabel = new JLabel("Please enter the serial number:");
		getContentPane().add(snLabel);
		snLabel.setBounds(15, 15, 280, 20);
		getContentPane().add(snField);
		snField.setBounds(15, 40, 270, 22);

		JButton okButton = new JButton("OK");
		okButton.setMargin(new Insets(2, 4, 2, 4));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		getContentPane().add(okButton);
		okButton.setBounds(60, 80, 80, 23);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMargin(new Insets(2, 4, 2, 4));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_bCancel = true;
				dispose();
			}
		});
		getContentPane().add(cancelButton);
		cancelButton.setBounds(150, 80, 80, 23);

		ClientFrame.translater.translateContainer(this);
		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
		setResizable(false);
		setSize(310, 150);
		setLocationRelativeTo(owner);
	}

	private void onOK() {
		String sn = snField.getText().trim().toUpperCase();
		if (!CheckSN(sn)) {
			CTools.showMessageDialog(this, "Invalid serial number. Please try again.", "Message",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		ClientFrame.m_opt.putSN(sn);
		m_bCancel = false;
		dispose();
	}

	/**
	 * A serial number is 4 groups of 5 characters of SN_CHARS joined by '-'. Its last character is
	 * the check character of the 19 before it (Luhn mod 32).
	 */
	static boolean CheckSN(String sn) {
		int len = SN_GROUPS * SN_GROUP_LEN + SN_GROUPS - 1;
		if (sn == null || sn.length() != len)
			return false;

		int[] values = new int[SN_GROUPS * SN_GROUP_LEN];
		int n = 0;
		for (int i = 0; i < len; i++) {
			char c = sn.charAt(i);
			if ((i + 1) % (SN_GROUP_LEN + 1) == 0) {
				if (c != '-')
					return false;
				continue;
			}
			int v = SN_CHARS.indexOf(c);
			if (v < 0)
				return false;
			values[n++] = v;
		}

		// Luhn mod N: from the right of the payload, every other value is doubled and its
		// base-N digits are summed.
		int base = SN_CHARS.length();
		int sum = 0;
		int factor = 2;
		for (int i = values.length - 2; i >= 0; i--) {
			int addend = factor * values[i];
			sum += addend / base + addend % base;
			factor = (factor == 2) ? 1 : 2;
		}
		int check = (base - sum % base) % base;
		return values[values.length - 1] == check;
	}
}
