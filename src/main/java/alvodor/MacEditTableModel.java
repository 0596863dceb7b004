/*
 * Shows one macro's steps, a Vector of KbMsData set by setDataSource, as rows of key name,
 * translated Press or Release, and delay in milliseconds; the cells stay read-only.
 */
package alvodor;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/** Table model of the steps of one macro. */
public class MacEditTableModel extends AbstractTableModel {

	/** columns: 0 key, 1 action, 2 delay */
	public static ColumnInfo[] m_columns = {
		new ColumnInfo("Key", 170, SwingConstants.LEFT),
		new ColumnInfo("Action", 130, SwingConstants.LEFT),
		new ColumnInfo("Delay (ms)", 130, SwingConstants.RIGHT),
	};

	private Vector data = new Vector();

	public MacEditTableModel() {
	}

	/**
	 * Keeps the caller's Vector itself, not a copy, and tells listeners that every row changed.
	 */
	public void setDataSource(Vector data) {
		this.data = data;
		fireTableDataChanged();
	}

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return m_columns.length;
	}

	public String getColumnName(int column) {
		return m_columns[column].name;
	}

	public Object getValueAt(int row, int column) {
		// A row outside the Vector gives null instead of an ArrayIndexOutOfBoundsException from
		// get.
		if (row < 0 || row >= data.size()) {
			return null;
		}
		KbMsData kd = (KbMsData) data.get(row);
		switch (column) {
		case 0:
			return HotkeyManager.getKeyName(kd);
		case 1:
			// Any step type other than KEY_PRESS shows as Release.
			if (kd.type == KbMsData.KEY_PRESS) {
				return ResourceManager.getInstance().getString("Press");
			}
			return ResourceManager.getInstance().getString("Release");
		case 2:
			return String.valueOf(kd.delay);
		}
		return null;
	}
}
