package alvodor;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** User-management page of the OSD window: the user tree beside the user list or the user editor. */
public class UserMgtPanel extends JPanel {
	IcardDialog m_icardOSD;
	public UserTablePanel m_userTableDlg;
	AddUserPanel m_addUserPanel;
	private CardLayout cards = new CardLayout();
	private JPanel cardPanel = new JPanel(cards);

	public UserMgtPanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		m_userTableDlg = new UserTablePanel();
		m_addUserPanel = new AddUserPanel(icardOSD);

		setLayout(new BorderLayout());
		cardPanel.add(m_userTableDlg, "list");
		cardPanel.add(m_addUserPanel, "user");
		add(icardOSD.m_userTreeDlg, BorderLayout.WEST);
		add(cardPanel, BorderLayout.CENTER);

		icardOSD.m_userTreeDlg.userTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Cleared selections (a rebuild) show the list and are not passed on: AddUserPanel
				// reads e.getPath(), which would be the removed row.
				TreePath path = e.getNewLeadSelectionPath();
				if (path == null) {
					cards.show(cardPanel, "list");
					return;
				}
				// AddUserPanel sets the operation (0 add, 1 edit) and, for a leaf, m_userIndex.
				m_addUserPanel.valueChanged(e);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				if (!node.isLeaf()) {
					// A new user takes the next index; Access has room for 64 users.
					int index = ClientFrame.m_rfb.config.users.size();
					if (index >= ClientFrame.m_rfb.m_iCard.Access.length) {
						cards.show(cardPanel, "list");
						return;
					}
					m_icardOSD.m_userIndex = index;
				}
				m_addUserPanel.ShowUserInfo(m_icardOSD.m_userIndex);
				cards.show(cardPanel, "user");
			}
		});
	}
}
