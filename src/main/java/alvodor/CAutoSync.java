package alvodor;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/** Progress window shown while the device adjusts the picture (Auto Sync). */
public class CAutoSync extends JDialog {

	public CAutoSync(Dialog owner) {
		// not modal: the reader thread disposes it when the device's reply arrives
		super(owner, ResourceManager.getInstance().getString("Auto Sync"), false);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		panel.add(new JLabel(ResourceManager.getInstance().getString(
				"Video auto-sync in progress, please wait..."), SwingConstants.CENTER),
				BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.SOUTH);
		getContentPane().add(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}
}
