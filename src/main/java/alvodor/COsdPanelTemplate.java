package alvodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** OSD tool bar base: user count, tool buttons, video mode and host, at the top centre of the video. */
@SuppressWarnings("serial")
public abstract class COsdPanelTemplate extends JPanel {

	/** Shows the number of other users; added through addButton like the tool buttons. */
	protected JButton userCountButton;

	private JPanel barPane;
	private JPanel buttonPane;
	private JLabel modePane;
	private JLabel ipPane;
	private JLabel iconHandle;
	private boolean iconMode = false;
	private Set<JButton> rightClickButtons = new HashSet<JButton>();
	private MouseAdapter barMouseListener;

	/** Builds nothing: the subclass's fields must be set before initWnd() runs. */
	public COsdPanelTemplate() {
		super();
	}

	public void initWnd() {
		barMouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dealPopupTrigger(e);
			}

			public void mouseReleased(MouseEvent e) {
				dealPopupTrigger(e);
			}

			public void mouseEntered(MouseEvent e) {
				if (iconMode)
					showCollapsed(false);
			}

			public void mouseExited(MouseEvent e) {
				// leaving a button into the bar is no exit from the bar
				if (iconMode && getMousePosition(true) == null)
					showCollapsed(true);
			}
		};

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		iconHandle = new JLabel("\u25BC");
		iconHandle.setBorder(BorderFactory.createEmptyBorder(0, 8, 2, 8));
		iconHandle.setVisible(false);
		iconHandle.addMouseListener(barMouseListener);
		add(iconHandle);

		barPane = new JPanel();
		barPane.setLayout(new BoxLayout(barPane, BoxLayout.X_AXIS));
		barPane.addMouseListener(barMouseListener);
		add(barPane);

		buttonPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonPane.addMouseListener(barMouseListener);
		barPane.add(buttonPane);

		modePane = new JLabel();
		modePane.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		modePane.addMouseListener(barMouseListener);
		barPane.add(modePane);

		ipPane = new JLabel();
		ipPane.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		ipPane.addMouseListener(barMouseListener);
		barPane.add(ipPane);

		addMouseListener(barMouseListener);

		userCountButton = new JButton();
		userCountButton.setFocusable(false);
		userCountButton.setMargin(new Insets(0, 4, 0, 4));
		userCountButton.addMouseListener(barMouseListener);
	}

	public void addButton(JButton button) {
		buttonPane.add(button);
	}

	public void clearButtons() {
		buttonPane.removeAll();
	}

	/** Looks through a menu tree for the item with that action command; null if none. */
	public JMenuItem getMenuItemByCommand(JComponent menu, String command) {
		Component[] items = (menu instanceof JMenu) ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
		for (Component c : items) {
			if (!(c instanceof JMenuItem))
				continue;
			JMenuItem item = (JMenuItem) c;
			// a JMenu without an action command answers its text
			if (command.equals(item.getActionCommand()))
				return item;
			if (item instanceof JMenu) {
				JMenuItem found = getMenuItemByCommand(item, command);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Sizes the bar to its content and puts it at the top centre of its parent. */
	public void rePositionOSD() {
		Dimension size = getPreferredSize();
		setSize(size);
		Container parent = getParent();
		if (parent != null)
			setLocation(Math.max(0, (parent.getWidth() - size.width) / 2), 0);
		validate();
		repaint();
	}

	/** Icon from the classpath, tool tip and action command; the listener is the subclass's. */
	public void setButtonAttributes(CPanelButtonInfo info) {
		JButton button = info.button;
		button.setIcon(new ImageIcon(getClass().getResource(info.iconPath)));
		button.setToolTipText(info.text);
		button.setActionCommand(info.command);
		button.setFocusable(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		if (info.hasRightClickAction)
			rightClickButtons.add(button);
		button.addMouseListener(barMouseListener);
	}

	/** Icon mode: the bar shrinks to a small handle until the mouse comes over it. */
	public void setIconMode(boolean b) {
		iconMode = b;
		showCollapsed(b);
	}

	public void setUserCountVisible(boolean b) {
		userCountButton.setVisible(b);
	}

	// The session thread calls these while it holds the session's lock, which painting the video
	// also takes: laying out the bar there would wait for the AWT tree lock, so the EDT does it.
	public void showTextOnIPPane(String text) {
		SwingUtilities.invokeLater(() -> {
			ipPane.setText(text);
			rePositionOSD();
		});
	}

	public void showTextOnModePane(String text) {
		SwingUtilities.invokeLater(() -> {
			modePane.setText(text);
			rePositionOSD();
		});
	}

	public void showUserCountOnModePane(String count) {
		SwingUtilities.invokeLater(() -> {
			userCountButton.setText(count);
			rePositionOSD();
		});
	}

	/** Context menu of the bar, on a popup trigger over it; the subclass builds it. */
	abstract void showContextMenu(MouseEvent e);

	/** A right click on a button that has its own right-click action. */
	public abstract void dealRightClickButton(JButton button);

	private void dealPopupTrigger(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		if (rightClickButtons.contains(e.getSource()))
			dealRightClickButton((JButton) e.getSource());
		else
			showContextMenu(e);
	}

	private void showCollapsed(boolean collapsed) {
		iconHandle.setVisible(collapsed);
		barPane.setVisible(!collapsed);
		rePositionOSD();
	}
}
