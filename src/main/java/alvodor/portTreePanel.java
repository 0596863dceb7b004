package alvodor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.function.BiFunction;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** Port-tree page of the OSD window: the stations and the ports this user may reach. */
public class portTreePanel extends JPanel {
	IcardDialog m_icardOSD;
	JTree portTree;

	public portTreePanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(220, 580));

		portTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(new iCardTreeNode("", 0xff, 0xff))));
		portTree.setRootVisible(false);
		portTree.setShowsRootHandles(true);
		portTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		portTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// A rebuild clears the selection first; showTree selects the port again.
				TreePath path = e.getNewLeadSelectionPath();
				if (path == null)
					return;
				iCardTreeNode node = (iCardTreeNode) ((DefaultMutableTreeNode) path.getLastPathComponent())
						.getUserObject();
				if (node.port != 0xff) {
					IcardDialog.m_currentStation = node.station;
					IcardDialog.m_currentPort = node.port;
					m_icardOSD.m_portAccessDlg.showPortInformationPanel(true);
				} else {
					IcardDialog.m_currentStation = -1;
					IcardDialog.m_currentPort = -1;
					m_icardOSD.m_portAccessDlg.showPortInformationPanel(false);
				}
			}
		});
		portTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A double click on a port switches to it and leaves the OSD, as in the connection list.
				if (evt.getButton() != MouseEvent.BUTTON1 || evt.getClickCount() != 2)
					return;
				TreePath path = portTree.getPathForLocation(evt.getX(), evt.getY());
				if (path == null)
					return;
				iCardTreeNode node = (iCardTreeNode) ((DefaultMutableTreeNode) path.getLastPathComponent())
						.getUserObject();
				if (node.port == 0xff)
					return;
				m_icardOSD.switchPort(node.station, node.port);
				ClientFrame.m_rfb.closeOSD();
				ClientFrame.getInstance().showOSDDialog(false);
			}
		});
		add(new JScrollPane(portTree), BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the tree from the station port counts, skipping ports without access, and selects
	 * the current port again. Runs on the event thread.
	 */
	public void showTree() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showTree();
				}
			});
			return;
		}
		showPorts(portTree, (i, j) -> ClientFrame.m_rfb.hasPortAccess(i, j) ? getPortLabel(i, j) : null);
		selectCurrentPort(portTree);
	}

	/**
	 * Shows the stations and their ports in tree, expanded. Same scan as the connection list: it
	 * stops at the first station without ports. label names each port; null leaves the port out.
	 */
	static void showPorts(JTree tree, BiFunction<Integer, Integer, String> label) {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new iCardTreeNode("", 0xff, 0xff), true);
		for (int i = 0; i < 16 && card.portNo[i] != 0; i++) {
			if (card.portNo[i] < 0 || card.portNo[i] > 16)
				continue;
			DefaultMutableTreeNode station = new DefaultMutableTreeNode(
					new iCardTreeNode(getStationLabel(i), i, 0xff, true), true);
			for (int j = 0; j < card.portNo[i]; j++) {
				String text = label.apply(i, j);
				if (text != null)
					station.add(new DefaultMutableTreeNode(new iCardTreeNode(text, i, j), false));
			}
			root.add(station);
		}
		tree.setModel(new DefaultTreeModel(root));
		expandTree(tree);
	}

	/** Selects the OSD's current port (IcardDialog.m_currentStation/m_currentPort) if the tree shows it. */
	static void selectCurrentPort(JTree tree) {
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			iCardTreeNode item = (iCardTreeNode) node.getUserObject();
			if (item.port != 0xff && item.station == IcardDialog.m_currentStation && item.port == IcardDialog.m_currentPort)
				tree.setSelectionPath(new TreePath(node.getPath()));
		}
	}

	/** Expands every row of the tree. */
	public static void expandTree(JTree tree) {
		// getRowCount grows as rows open, so the loop reaches the rows of nested nodes too.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	/** "01 name": station 0 is named by the configured host name, the others by their model. */
	static String getStationLabel(int station) {
		String name;
		if (station == 0)
			name = CTools.getStringName(ClientFrame.m_rfb.config.hostName);
		else
			name = ClientFrame.m_rfb.getDeviceMsg(station);
		return String.format("%02d %s", station + 1, name);
	}

	/** "01-02 name" for station 1, port 2. */
	static String getPortLabel(int station, int port) {
		String name = ClientFrame.m_rfb.m_iCard.PortName[station][port];
		if (name == null)
			name = "";
		return String.format("%02d-%02d %s", station + 1, port + 1, name);
	}
}
