package alvodor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Log page of the OSD window: the device log, asked for with message 0x81. */
public class LogPanel extends JPanel {
	public LogTableModel m_logModel;
	JTable logTable;
	JButton refreshButton;

	public LogPanel() {
		m_logModel = new LogTableModel();
		setPreferredSize(new Dimension(700, 590));
		setLayout(null);

		logTable = new JTable(m_logModel);
		logTable.setRowHeight(20);
		logTable.setShowGrid(false);
		// the device fills time and text only: the text gets the room
		logTable.getColumnModel().getColumn(0).setPreferredWidth(130);
		logTable.getColumnModel().getColumn(4).setPreferredWidth(400);
		JScrollPane scrollPane = new JScrollPane(logTable);
		add(scrollPane);
		scrollPane.setBounds(10, 10, 670, 490);

		refreshButton = new JButton(ResourceManager.getInstance().getString("Refresh"));
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The device answers with the log in message 0x81, appended row by row.
				m_logModel.deleteAll();
				try {
					ClientFrame.m_rfb.sendRequest(0x81);
				} catch (Exception e) {
					System.out.println("Failed to send Msg 0x81");
				}
			}
		});
		add(refreshButton);
		refreshButton.setBounds(540, 510, 140, 23);
	}
}
