package alvodor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Lets the user tick which macros of a macro file are added to the user macros. */
public class MacroImportDialog extends JDialog {

	private Vector source = new Vector();
	private MacTableModel model;
	private JTable table = new JTable();
	private JButton okButton = new JButton("Import");
	private JButton cancelButton = new JButton("Cancel");

	public MacroImportDialog(MacroModFrame frame) {
		super(frame, true);
		model = new MacTableModel(frame);

		table.setAutoCreateColumnsFromModel(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.setModel(model);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		// the tick column is the macro table's enable column under another header; the macro
		// dialog names it back afterwards
		model.setColumnName(1, "Import");
		MacroModFrame.DisplayTable(table, 1, 5);
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				MacroModFrame.onHeaderClick(table, e);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importTicked();
				close();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);
	}

	public void setDataSource(Vector macros) {
		source = macros;
		model.setDataSource(macros);
	}

	/**
	 * Adds the ticked macros to the user macros. A name already in use gets a number appended; a
	 * hot key that conflicts with another is reported and cleared.
	 */
	private void importTicked() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		HotkeyManager hkm = HotkeyManager.getInstance();
		Vector list = hkm.getMacroDataList();
		boolean added = false;
		for (int i = 0; i < source.size(); i++) {
			MacroData md = (MacroData) source.get(i);
			if ((md.flags & MacroData.FLAG_ENABLE) == 0) {
				continue;
			}
			String base = md.name;
			for (int n = 1; hkm.checkNameDup(list, md, md.name); n++) {
				String suffix = "(" + n + ")";
				md.name = base.substring(0, Math.min(base.length(), 64 - suffix.length())) + suffix;
			}
			list.add(md);
			added = true;
			if (hkm.checkHotkeyConflict(md)) {
				MacroModFrame.showConflictDialog(this, md);
				md.getHotkey().clear();
			}
		}
		if (added) {
			hkm.markMacrosChanged();
		}
	}

	private void close() {
		ClientFrame.translater.removeContainer(this);
		setVisible(false);
		dispose();
	}
}
