package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/** Table model over the user list: config and view-log rights, or (setColumnData) access to the selected port. */
public class AccessTableModel extends AbstractTableModel {
	private Vector users;
	private String[] columnNames;

	public AccessTableModel(Vector users) {
		this.users = users;
		ResourceManager res = ResourceManager.getInstance();
		columnNames = new String[] { res.getString("Name"), res.getString("Configuration"), res.getString("View Log") };
	}

	/** Switches to the two-column port-access layout with these (translated) column names. */
	public void setColumnData(String[] names) {
		columnNames = names;
		fireTableStructureChanged();
	}

	public int getRowCount() {
		return users.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The config and view-log columns show check boxes; clicks are handled by PortAccessDlg.
		if (columnNames.length != 2 && column > 0)
			return Boolean.class;
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		if (row >= users.size())
			return null;
		if (column == 0)
			return ((UserInfo) users.elementAt(row)).getUserName();
		CRfbClient rfb = ClientFrame.m_rfb;
		if (columnNames.length == 2)
			return ResourceManager.getInstance()
					.getString(rfb.getAccessString(IcardDialog.m_currentStation, IcardDialog.m_currentPort, row));
		if (column == 1)
			return Boolean.valueOf(rfb.m_iCard.userConfig.get(row));
		return Boolean.valueOf(rfb.m_iCard.userViewlog.get(row));
	}
}
