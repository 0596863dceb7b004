/*
 * Backs the connection JTable with a Vector of PortInformation, one per row. Headers and the
 * status and action texts are translated through ResourceManager each time they are read. Row
 * changes made off the event thread are re-posted to it with invokeLater.
 */
package alvodor;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** Table model of the connection list: one PortInformation per row. */
public class ConnectionTableModel extends AbstractTableModel {
	private String[] columnNames = { "Station", "Port", "Status", "Action" };
	private Vector<PortInformation> rows = new Vector<PortInformation>();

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
		PortInformation info = rows.get(row);
		switch (column) {
		case 0:
			return info.stationName;
		case 1:
			// Station and port are stored from 0 and shown from 1: station 0, port 2, name "PC"
			// gives "01-03 PC"; a null name leaves only the numbers.
			return String.format("%02d-%02d %s", info.station + 1, info.port + 1,
					info.portName == null ? "" : info.portName);
		case 2:
			return ResourceManager.getInstance().getString(info.status);
		default:
			return ResourceManager.getInstance().getString(info.action);
		}
	}

	public PortInformation getRow(int row) {
		return rows.get(row);
	}

	/** The reader thread refills the list too, so changes are made on the event thread, in call order. */
	public void addRow(final PortInformation info) {
		// The same method runs again later on the event thread. Queued calls run in posting order,
		// so a deleteAll followed by addRow calls still leaves only the new rows.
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
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deleteAll();
				}
			});
			return;
		}
		rows.clear();
		// Every row is gone, so a whole-table change event is fired rather than a row range.
		fireTableDataChanged();
	}
}
