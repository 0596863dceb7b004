package alvodor;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/** Table model of the session list: one SessionInfor per row. */
public class SessionTableModel extends AbstractTableModel {
	// The device fills the 16-byte session id field with the session's user name.
	private String[] columnNames = { "Username", "IP Address" };
	private Vector rows = new Vector();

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
		SessionInfor session = (SessionInfor) rows.get(row);
		if (column == 0)
			return session.sessionId;
		return CTools.convert2String(session.address, 0, session.address.length);
	}

	/** Replaces the rows; the reader thread calls this, so the change is made on the event thread. */
	public void setData(final Vector sessions) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setData(sessions);
				}
			});
			return;
		}
		rows = sessions;
		fireTableDataChanged();
	}

	/** Client type of the session; bit 0x80 marks this client's own session. */
	public byte getClientTypeId(int row) {
		return ((SessionInfor) rows.get(row)).tcpStatus[0];
	}

	/** Id that the end-session request (message 0x72) names. */
	public int getSessionId(int row) {
		return ((SessionInfor) rows.get(row)).index;
	}
}
