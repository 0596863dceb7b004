/*
 * Modal dialog that asks for the device login, prefilled from the options in ClientFrame.m_opt.
 * The constructor lays out the controls, loads the saved user name, and loads the saved password
 * only when save-password was set. OK copies the entries into m_sUser and m_sPass, writes them
 * back to the options and clears m_bCancel. Cancel, Escape and closing the window leave m_bCancel
 * true. Either way the dialog is disposed.
 */
package alvodor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Asks for the user name and password of the device login.
 */
public class CLoginDlg extends JDialog {

	/**
	 * Both stay empty unless OK is pressed, so a cancelled dialog yields two empty strings.
	 */
	String m_sUser = "";
	String m_sPass = "";
	/** Stays true unless OK closes the dialog, so closing the window counts as cancel. */
	boolean m_bCancel = true;

	private JTextField userField = new JTextField();
	private JPasswordField passField = new JPasswordField();
	private JCheckBox savePassBox = new JCheckBox("Save password");

	public CLoginDlg(JFrame owner) {
		super(owner, "Login", true);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// With no layout manager every control needs explicit bounds, which fit the fixed 310x185
		// size set below.
		getContentPane().setLayout(null);

		JLabel userLabel = new JLabel("Username:");
		getContentPane().add(userLabel);
		userLabel.setBounds(15, 20, 90, 20);
		getContentPane().add(userField);
		userField.setBounds(110, 20, 170, 22);

		JLabel passLabel = new JLabel("Password:");
		getContentPane().add(passLabel);
		passLabel.setBounds(15, 52, 90, 20);
		getContentPane().add(passField);
		passField.setBounds(110, 52, 170, 22);

		getContentPane().add(savePassBox);
		savePassBox.setBounds(106, 80, 180, 22);

		JButton okButton = new JButton("OK");
		okButton.setMargin(new Insets(2, 4, 2, 4));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		getContentPane().add(okButton);
		okButton.setBounds(70, 115, 80, 23);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMargin(new Insets(2, 4, 2, 4));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_bCancel = true;
				dispose();
			}
		});
		getContentPane().add(cancelButton);
		cancelButton.setBounds(160, 115, 80, 23);

		COption opt = ClientFrame.m_opt;
		userField.setText(opt.getUsername());
		boolean savePass = opt.getSavePassword();
		savePassBox.setSelected(savePass);
		// The password field is filled only when the save flag is on; otherwise it starts empty.
		if (savePass)
			passField.setText(opt.getPassword());

		// Runs after every control is added, so all label, check box and button texts are
		// translated.
		ClientFrame.translater.translateContainer(this);
		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
		setResizable(false);
		setSize(310, 185);
		setLocationRelativeTo(owner);
	}

	/** Keeps the entries, saves the user name and, if asked to, the password. */
	private void onOK() {
		m_sUser = userField.getText();
		// JPasswordField hands back a char array, which is turned into the String kept here.
		m_sPass = new String(passField.getPassword());

		COption opt = ClientFrame.m_opt;
		boolean savePass = savePassBox.isSelected();
		opt.putUsername(m_sUser);
		opt.putSavePassword(savePass);
		// An unchecked box stores an empty password, which overwrites any password saved before.
		opt.putPassword(savePass ? m_sPass : "");

		// This is the only place the flag becomes false.
		m_bCancel = false;
		dispose();
	}
}
