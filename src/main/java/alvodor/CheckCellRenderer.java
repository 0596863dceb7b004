/*
 * Renders Boolean table cells with one centered JCheckBox, reused and returned for every cell.
 * Each call restyles it for that cell's selection and focus state.
 */
package alvodor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/** Draws a Boolean table cell as a check box. */
public class CheckCellRenderer extends JCheckBox implements TableCellRenderer {

	public CheckCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		// Only Boolean.TRUE is checked; null or any other value shows an empty box.
		setSelected(Boolean.TRUE.equals(value));
		// The 1-pixel empty border keeps unfocused cells the same size as the focused cell with
		// its highlight border.
		setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder")
				: BorderFactory.createEmptyBorder(1, 1, 1, 1));
		return this;
	}
}
