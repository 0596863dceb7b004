package alvodor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Draws the access tree: station rows by name, port rows as port name plus the node's access label. */
public class iCardPortTreeCellRender implements TreeCellRenderer {
	private DefaultTreeCellRenderer stationRenderer = new DefaultTreeCellRenderer();
	private JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private JLabel nameLabel = new JLabel();
	private JLabel accessLabel = new JLabel();

	public iCardPortTreeCellRender() {
		// The name column has a fixed width, so the access labels start together under the page's
		// "Access Right" heading (390 pixels into the tree, less the leaf indent).
		nameLabel.setPreferredSize(new Dimension(350, 18));
		portPanel.add(nameLabel);
		portPanel.add(accessLabel);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		iCardTreeNode node = (iCardTreeNode) ((DefaultMutableTreeNode) value).getUserObject();
		if (node.isStation || node.port == 0xff) {
			String text = node.label;
			if (node.isStation)
				text = portTreePanel.getStationLabel(node.station);
			return stationRenderer.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row,
					hasFocus);
		}
		nameLabel.setText(portTreePanel.getPortLabel(node.station, node.port));
		// The label comes padded to 110 characters; the fixed name column does the aligning here.
		accessLabel.setText(node.label.trim());
		portPanel.setOpaque(selected);
		if (selected) {
			portPanel.setBackground(UIManager.getColor("Tree.selectionBackground"));
			nameLabel.setForeground(UIManager.getColor("Tree.selectionForeground"));
			accessLabel.setForeground(UIManager.getColor("Tree.selectionForeground"));
		} else {
			nameLabel.setForeground(UIManager.getColor("Tree.textForeground"));
			accessLabel.setForeground(UIManager.getColor("Tree.textForeground"));
		}
		nameLabel.setFont(tree.getFont());
		accessLabel.setFont(tree.getFont());
		return portPanel;
	}
}
