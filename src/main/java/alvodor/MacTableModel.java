package alvodor;

import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/** Table model of a macro list (user macros, hot keys or system macros). */
public class MacTableModel extends AbstractTableModel {

	/**
	 * Model columns: 0 number (never shown), 1 enable, 2 name, 3 hot key, 4 macro content, 5 mode.
	 * The names are shared by every instance, so a renamed header stays until it is set back.
	 */
	public static ColumnInfo[] columnInfo = {
		new ColumnInfo("No.", 30, SwingConstants.CENTER),
		new ColumnInfo("Enable", 50, SwingConstants.CENTER),
		new ColumnInfo("Name", 110, SwingConstants.LEFT),
		new ColumnInfo("Hotkey", 100, SwingConstants.LEFT),
		new ColumnInfo("Macro", 130, SwingConstants.LEFT),
		new ColumnInfo("Mode", 100, SwingConstants.LEFT),
	};

	/** play modes, indexed by the MacroData.FLAG_TIME_CONTROL bit; translation keys */
	public static String[] macroModes = { "Play Without Wait", "Play With Time Control" };

	private MacroModFrame frame;
	private Vector data = new Vector();
	/** entries hidden by the last search */
	private IdentityHashMap hidden = new IdentityHashMap();
	private boolean nameEditable = false;
	private boolean changed = false;

	public MacTableModel(MacroModFrame frame) {
		this.frame = frame;
	}

	public void setDataSource(Vector data) {
		this.data = data;
		hidden.clear();
		fireTableDataChanged();
	}

	public void setNameColumnEditable(boolean editable) {
		nameEditable = editable;
	}

	public void setColumnName(int column, String name) {
		columnInfo[column].name = name;
	}

	public boolean isChanged() {
		return changed;
	}

	public void resetChanged() {
		changed = false;
	}

	/**
	 * Hides the entries whose name (by 0) or hot key (by 1) does not contain text, ignoring case.
	 * An empty text shows every entry again; entries added later are shown.
	 */
	public void search(int by, String text) {
		hidden.clear();
		String t = text.trim().toLowerCase();
		if (t.length() > 0) {
			for (int i = 0; i < data.size(); i++) {
				MacroData md = (MacroData) data.get(i);
				String s = (by == 0) ? md.getName() : md.getHotkeyString();
				if (s.toLowerCase().indexOf(t) < 0) {
					hidden.put(md, md);
				}
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Index in the source list of the shown row, or -1.
	 */
	public int getDataIndex(int row) {
		if (row < 0) {
			return -1;
		}
		for (int i = 0; i < data.size(); i++) {
			if (hidden.containsKey(data.get(i))) {
				continue;
			}
			if (row-- == 0) {
				return i;
			}
		}
		return -1;
	}

	public int getRowCount() {
		int n = 0;
		for (int i = 0; i < data.size(); i++) {
			if (!hidden.containsKey(data.get(i))) {
				n++;
			}
		}
		return n;
	}

	public int getColumnCount() {
		return columnInfo.length;
	}

	public String getColumnName(int column) {
		return columnInfo[column].name;
	}

	public Class getColumnClass(int column) {
		if (column == 1) {
			return Boolean.class;
		}
		if (column == 0) {
			return Integer.class;
		}
		return String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return column == 1 || column == 5 || (column == 2 && nameEditable);
	}

	public Object getValueAt(int row, int column) {
		int i = getDataIndex(row);
		if (i < 0) {
			return null;
		}
		MacroData md = (MacroData) data.get(i);
		switch (column) {
		case 0:
			return Integer.valueOf(row + 1);
		case 1:
			return Boolean.valueOf(md.isEnabled());
		case 2:
			return md.getName();
		case 3:
			return md.getHotkeyString();
		case 4:
			return HotkeyManager.getKeysString(md.getMacrokey(), " ");
		case 5:
			return ResourceManager.getInstance().getString(
					macroModes[(md.flags & MacroData.FLAG_TIME_CONTROL) != 0 ? 1 : 0]);
		}
		return null;
	}

	public void setValueAt(Object value, int row, int column) {
		int i = getDataIndex(row);
		if (i < 0 || value == null) {
			return;
		}
		MacroData md = (MacroData) data.get(i);
		int oldFlags = md.flags;
		if (column == 1) {
			if (((Boolean) value).booleanValue()) {
				md.flags |= MacroData.FLAG_ENABLE;
			} else {
				md.flags &= ~MacroData.FLAG_ENABLE;
			}
		} else if (column == 2) {
			String name = value.toString().trim();
			if (name.length() > 64) {
				name = name.substring(0, 64);
			}
			if (name.equals(md.name)) {
				return;
			}
			if (name.length() == 0) {
				return;
			}
			if (HotkeyManager.getInstance().checkNameDup(data, md, name)) {
				if (frame != null) {
					frame.showError("\"" + name + "\" "
							+ ResourceManager.getInstance().getString("already exists."));
				}
				return;
			}
			md.name = name;
		} else if (column == 5) {
			String timed = ResourceManager.getInstance().getString(macroModes[1]);
			if (value.toString().equals(timed) || value.toString().equals(macroModes[1])) {
				md.flags |= MacroData.FLAG_TIME_CONTROL;
			} else {
				md.flags &= ~MacroData.FLAG_TIME_CONTROL;
			}
		} else {
			return;
		}
		if (column != 2 && md.flags == oldFlags) {
			return;
		}
		changed = true;
		HotkeyManager.getInstance().dataEdited(data);
		fireTableRowsUpdated(row, row);
	}
}
