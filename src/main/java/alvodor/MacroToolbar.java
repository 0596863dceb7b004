package alvodor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/** Small window shown while a macro is recorded with the macro dialog hidden. */
public class MacroToolbar extends JDialog {

	/** Record / Pause, command "RecordControl" */
	public JButton PauseBtn = new JButton();
	/** opens the recorded steps in the macro dialog, command "Show" */
	public JButton ShowBtn = new JButton();
	private JButton doneBtn = new JButton();
	private JButton cancelBtn = new JButton();

	public MacroToolbar(JFrame owner, final ActionListener listener) {
		super(owner, false);
		ResourceManager res = ResourceManager.getInstance();

		PauseBtn.setText(res.getString("Pause"));
		PauseBtn.setActionCommand("RecordControl");
		ShowBtn.setText(res.getString("Show"));
		ShowBtn.setActionCommand("Show");
		doneBtn.setText(res.getString("Done"));
		doneBtn.setActionCommand("Done");
		cancelBtn.setText(res.getString("Cancel"));
		cancelBtn.setActionCommand("Cancel");

		getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
		JButton[] buttons = { PauseBtn, ShowBtn, doneBtn, cancelBtn };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(listener);
			buttons[i].setFocusable(false);
			getContentPane().add(buttons[i]);
		}

		// keys typed in the video window are being recorded: clicking here must not take the focus
		setFocusableWindowState(false);
		setAlwaysOnTop(true);
		setResizable(false);

		// closing the window cancels the recording
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				listener.actionPerformed(new ActionEvent(cancelBtn, ActionEvent.ACTION_PERFORMED,
						"Cancel"));
			}
		});

		// MacroModFrame relabels PauseBtn and ShowBtn while the window is shown
		PropertyChangeListener relayout = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				pack();
			}
		};
		PauseBtn.addPropertyChangeListener("text", relayout);
		ShowBtn.addPropertyChangeListener("text", relayout);

		pack();
		if (owner != null) {
			setLocation(owner.getX() + owner.getWidth() - getWidth() - 20, owner.getY() + 40);
		}
	}
}
