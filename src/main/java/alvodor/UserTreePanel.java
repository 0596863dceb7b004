package alvodor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** User-tree page of the OSD window: one root with a leaf per configured user (user object UserInfo). */
public class UserTreePanel extends JPanel {
	IcardDialog m_icardOSD;
	JTree userTree;

	public UserTreePanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(200, 580));

		userTree = new JTree(new DefaultMutableTreeNode("")) {
			@Override
			public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				Object user = ((DefaultMutableTreeNode) value).getUserObject();
				if (user instanceof UserInfo)
					return ((UserInfo) user).getUserName();
				return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
			}
		};
		userTree.setShowsRootHandles(true);
		userTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		add(new JScrollPane(userTree), BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the tree from config.users. With selectCurrent the user at m_userIndex is selected
	 * again (after a save), otherwise nothing is selected. Runs on the event thread.
	 */
	public void ShowTree(final boolean selectCurrent) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ShowTree(selectCurrent);
				}
			});
			return;
		}
		Vector users = ClientFrame.m_rfb.config.users;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(ResourceManager.getInstance().getString("Users"), true);
		for (int i = 0; i < users.size(); i++)
			root.add(new DefaultMutableTreeNode(users.elementAt(i), false));
		userTree.setModel(new DefaultTreeModel(root));
		portTreePanel.expandTree(userTree);

		int index = m_icardOSD.m_userIndex;
		if (selectCurrent && index >= 0 && index < root.getChildCount())
			userTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(index)).getPath()));
	}
}
