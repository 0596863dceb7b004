/*
 * Builds a fixed about box: a bold product-name label over a one-line description, with a centred
 * OK button below it that disposes the dialog.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * About box: product name and what the program is.
 */
public class CAboutDialog extends JDialog {

	public CAboutDialog(Frame owner, boolean modal) {
		super(owner, modal);

		// Closing from the title bar disposes the dialog, which is the same result as pressing OK.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("About");

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		textPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));

		JLabel nameLabel = new JLabel(SystemConfig.ProductName);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		textPanel.add(nameLabel);
		textPanel.add(Box.createVerticalStrut(8));
		textPanel.add(new JLabel("Remote console client"));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton);

		getContentPane().add(textPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// This runs before pack(), so the packed size fits whatever text the labels hold after
		// this call.
		ClientFrame.translater.translateContainer(this);
		// OK is passed for both buttons here, where CGraphicOption passes its OK and Cancel
		// buttons.
		CTools.setDefaultButtons(getRootPane(), okButton, okButton);
		setResizable(false);
		pack();
		// With a null owner the dialog is centred on the screen.
		setLocationRelativeTo(owner);
	}
}
