package alvodor;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** Table model of the device log: one LogInfo per row. */
public class LogTableModel extends AbstractTableModel {
	private String[] columnNames = { "Time", "User", "Host", "Category", "Information" };
	private Vector<LogInfo> rows = new Vector<LogInfo>();

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return ResourceManager.getInstance().getString(columnNames[column]);
	}

	public Object getValueAt(int row, int column) {
		LogInfo info = rows.get(row);
		switch (column) {
		case 0:
			return info.time;
		case 1:
			return info.user;
		case 2:
			return info.host;
		case 3:
			return info.category;
		default:
			return info.information;
		}
	}

	/** Appends a row; the reader thread calls this, so the change is made on the event thread. */
	public void addRow(final LogInfo info) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addRow(info);
				}
			});
			return;
		}
		rows.add(info);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void deleteAll() {
		rows.clear();
		fireTableDataChanged();
	}
}
