/*
 * Lists the user accounts in a single-selection table. Its model reads
 * ClientFrame.m_rfb.config.users on every call and keeps no copy. The table redraws only when
 * change events are fired on the public model, so whoever changes the list must fire them.
 */
package alvodor;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/** User-table page: the configured user accounts as a list (name, role, description). */
public class UserTablePanel extends JPanel {
	public AbstractTableModel m_userListTableModel;
	JTable userTable;

	public UserTablePanel() {
		m_userListTableModel = new AbstractTableModel() {
			private String[] columnNames = { "Username", "Role", "Description" };

			public int getRowCount() {
				// The row count is the current size of the shared list, read anew each time the
				// table asks.
				return ClientFrame.m_rfb.config.users.size();
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			@Override
			public String getColumnName(int column) {
				return ResourceManager.getInstance().getString(columnNames[column]);
			}

			public Object getValueAt(int row, int column) {
				Vector users = ClientFrame.m_rfb.config.users;
				// Guards against the list shrinking between the table's row count and this read; a
				// row that is gone shows an empty string.
				if (row >= users.size())
					return "";
				UserInfo user = (UserInfo) users.elementAt(row);
				switch (column) {
				case 0:
					return user.getUserName();
				case 1:
					// A flag with the admin bit set shows "Administrator", and any other flag
					// shows "User"; both words pass through translation.
					return ResourceManager.getInstance()
							.getString(UserInfo.getUserType(user.getFlag()) == 0 ? "Administrator" : "User");
				default:
					return user.getDesc();
				}
			}
		};

		setLayout(new BorderLayout());
		userTable = new JTable(m_userListTableModel);
		userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		userTable.setRowHeight(20);
		userTable.setShowGrid(false);
		add(new JScrollPane(userTable), BorderLayout.CENTER);
	}
}
