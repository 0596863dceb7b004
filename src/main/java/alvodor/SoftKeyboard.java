package alvodor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** On-screen keyboard window: sends the clicked keys through KeyProcessor. */
public class SoftKeyboard extends JDialog {

	/** COption.getKBDx/getKBDy values meaning "no position saved" */
	private static final int UNSET_X = -12345;
	private static final int UNSET_Y = -12347;

	public ImgKeyboard imgkeyboard = null;
	private KeyProcessor keyboard;
	private boolean inited = false;
	private boolean numLock = false;
	private boolean capsLock = false;
	private boolean scrollLock = false;

	public SoftKeyboard(KeyProcessor keyboard) {
		super(ClientFrame.getInstance(), false);
		this.keyboard = keyboard;
		// clicking a key must leave the keyboard focus in the video window
		setFocusableWindowState(false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
	}

	public boolean hasInited() {
		return inited;
	}

	/**
	 * Builds the keyboard with the saved layout and position; shows it if it was shown when the
	 * client last closed (once the main window is shown).
	 */
	public void init() {
		final COption opt = ClientFrame.m_opt;
		setTitle(ResourceManager.getInstance().getString("On-screen Keyboard"));
		imgkeyboard = new ImgKeyboard(keyboard, opt.getSoftkeyIndex());
		imgkeyboard.setLedStatus(numLock, capsLock, scrollLock);

		final JComboBox layoutCombo = new JComboBox();
		for (int i = 0; i < ImgKeyboard.LAYOUT_NAMES.length; i++) {
			layoutCombo.addItem(ResourceManager.getInstance().getString(ImgKeyboard.LAYOUT_NAMES[i]));
		}
		layoutCombo.setSelectedIndex(imgkeyboard.getCurrentKeyboardIndex());
		layoutCombo.setFocusable(false);
		layoutCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				imgkeyboard.setKeyboardIndex(layoutCombo.getSelectedIndex());
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		top.add(layoutCombo);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(imgkeyboard, BorderLayout.CENTER);
		pack();

		final Frame owner = (Frame) getOwner();
		if (opt.getKBDx() == UNSET_X || opt.getKBDy() == UNSET_Y) {
			setLocationRelativeTo(owner);
		} else {
			setLocation(opt.getKBDx(), opt.getKBDy());
		}
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				opt.setKBDx(getX());
				opt.setKBDy(getY());
			}

			public void componentHidden(ComponentEvent e) {
				imgkeyboard.releaseAll();
			}
		});
		inited = true;

		if (opt.isShowKBD()) {
			if (owner.isShowing()) {
				setVisible(true);
			} else {
				owner.addComponentListener(new ComponentAdapter() {
					public void componentShown(ComponentEvent e) {
						owner.removeComponentListener(this);
						setVisible(true);
					}
				});
			}
		}
	}

	/**
	 * Shown and hidden by the user; the state is kept for the next start. (dispose at the end of
	 * a session does not come here, so it keeps the state.)
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (inited) {
			ClientFrame.m_opt.setShowKBD(visible);
		}
	}

	public void setLedStatus(boolean num, boolean caps, boolean scroll) {
		numLock = num;
		capsLock = caps;
		scrollLock = scroll;
		if (imgkeyboard != null) {
			imgkeyboard.setLedStatus(num, caps, scroll);
		}
	}
}
