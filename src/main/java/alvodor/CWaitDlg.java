package alvodor;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * "Please wait" box shown while the device works; closed by dispose() from the result handler.
 */
public class CWaitDlg extends JDialog {

	public CWaitDlg(Frame owner, String msg, boolean modal) {
		super(owner, modal);

		// Only the result handler may close it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle(ResourceManager.getInstance().getString("Please wait"));

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));

		JLabel msgLabel = new JLabel(msg);
		panel.add(msgLabel, BorderLayout.CENTER);

		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.SOUTH);

		getContentPane().add(panel);
		setResizable(false);
		pack();
	}
}
