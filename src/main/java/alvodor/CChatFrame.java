/*
 * Shows a chat window built on the list model and text Document passed in, so messages added to
 * that Document elsewhere appear here without any call. Pressing Enter or clicking Send runs
 * sendText. It addresses the selected CUserInfo's id, or 255 for all users, sends through
 * rfb.sendMessage and appends the line locally under the local user's name. updateUserList
 * rebuilds the model from rfb.userList and keeps the selection by id. setButtonStyle follows
 * rfb.isChatEnable, and updateUI reapplies the title and the texts.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/** Message board: session messages, user list and a line to send a message. */
public class CChatFrame extends JFrame {

	/**
	 * This is the destination byte for everyone. It is also the remembered id when nothing, or a
	 * non-CUserInfo entry, is selected.
	 */
	private static final int ALL_USERS = 255;

	private DefaultListModel users;
	private Document messages;
	private CRfbClient rfb;

	private JTextArea messageArea;
	private JList userList;
	private JTextField inputField = new JTextField();
	private JButton sendButton = new JButton("Send");

	public CChatFrame(DefaultListModel users, Document messages, CRfbClient rfb) {
		this.users = users;
		this.messages = messages;
		this.rfb = rfb;

		// The area is created on the shared Document, so inserts made by this frame or by others
		// show up in it.
		messageArea = new JTextArea(messages);
		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		userList = new JList(users);
		userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (users.size() > 0) {
			userList.setSelectedIndex(0);
		}

		JScrollPane userScroll = new JScrollPane(userList);
		userScroll.setMinimumSize(new Dimension(100, 50));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(messageArea),
				userScroll);
		// A resize weight of 1.0 gives all extra width to the messages, while the user list keeps
		// its width and never goes below 100 pixels.
		split.setResizeWeight(1.0);
		split.setDividerLocation(330);

		JPanel inputPanel = new JPanel(new BorderLayout(5, 0));
		inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		inputPanel.add(inputField, BorderLayout.CENTER);
		inputPanel.add(sendButton, BorderLayout.EAST);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(split, BorderLayout.CENTER);
		panel.add(inputPanel, BorderLayout.SOUTH);
		getContentPane().add(panel);

		ActionListener send = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendText();
			}
		};
		sendButton.addActionListener(send);
		// Enter in the field fires the same listener as the button.
		inputField.addActionListener(send);

		setSize(480, 360);
		setLocationRelativeTo(null);
		ClientFrame.translater.addContainer(getContentPane());
		updateUI();
	}

	/**
	 * Sends the typed line to the selected user (all users when none is selected) and adds it to
	 * the messages.
	 */
	private void sendText() {
		String text = inputField.getText();
		// An empty line, or chat being disabled, sends nothing and leaves the typed text in place.
		if (text.length() == 0 || !rfb.isChatEnable()) {
			return;
		}
		int dest = ALL_USERS;
		Object sel = userList.getSelectedValue();
		if (sel instanceof CUserInfo) {
			dest = ((CUserInfo) sel).id;
		}
		// The CRLF is appended before both the send and the local echo. For example, typing "hi"
		// sends "hi\r\n" and appends the sender's name, then ":\r\n", then "hi\r\n".
		text += "\r\n";
		rfb.sendMessage(0, new byte[] { (byte) dest }, 1, text);
		try {
			messages.insertString(messages.getLength(), rfb.getUsername(rfb.localUserId) + ":\r\n"
					+ text, null);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
		inputField.setText("");
		scrollToEnd();
	}

	/**
	 * Copies the session's user list into the list model; the selected user stays selected.
	 */
	public void updateUserList() {
		// The selection is remembered by id, not by index, because clear() drops it. If that id is
		// no longer in the list, index 0 is selected instead.
		Object sel = userList.getSelectedValue();
		int selId = (sel instanceof CUserInfo) ? ((CUserInfo) sel).id : ALL_USERS;
		List list = rfb.userList;
		users.clear();
		int selIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			CUserInfo ui = (CUserInfo) list.get(i);
			users.addElement(ui);
			if (ui.id == selId) {
				selIndex = i;
			}
		}
		// An empty list leaves nothing selected, so the next message goes to all users.
		if (users.size() > 0) {
			userList.setSelectedIndex(selIndex);
		}
	}

	/**
	 * Sending is possible only while chat is enabled for this user.
	 */
	public void setButtonStyle() {
		boolean enable = rfb.isChatEnable();
		inputField.setEnabled(enable);
		sendButton.setEnabled(enable);
	}

	public void scrollToEnd() {
		// This is queued on the event thread, so the caret moves only after the insertion has
		// reached the text area's view.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messageArea.setCaretPosition(messages.getLength());
			}
		});
	}

	/**
	 * Translates the window into the current language.
	 */
	public void updateUI() {
		setTitle(ResourceManager.getInstance().getString("Message Board"));
		ClientFrame.translater.translateContainer(getContentPane());
	}
}
