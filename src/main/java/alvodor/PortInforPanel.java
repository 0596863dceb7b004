/*
 * Shows eight labelled values for one station and port. The constructor places a name label and an
 * empty value label for each item, using absolute bounds. setportInfor fills the value labels from
 * the client's card data for IcardDialog's current station and port. When it is called off the
 * event thread, it reschedules itself onto that thread.
 */
package alvodor;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Port-information view of the Connection tab: the data the device reported for the selected port. */
public class PortInforPanel extends JPanel {
	IcardDialog m_icardOSD;
	private static final String[] itemNames = { "Port", "Port Name", "Station", "Firmware Version", "Dongle Type",
			"Dongle Version", "Status", "Access Right" };
	/**
	 * Matches itemNames by index, and setportInfor writes to fixed indices 0 to 7, so reordering
	 * itemNames also means changing those indices.
	 */
	private JLabel[] valueLabels = new JLabel[itemNames.length];

	public PortInforPanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setPreferredSize(new Dimension(600, 500));
		setLayout(null);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(null);
		infoPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getInstance().getString("Port Information")));
		for (int i = 0; i < itemNames.length; i++) {
			JLabel nameLabel = new JLabel(ResourceManager.getInstance().getString(itemNames[i]));
			infoPanel.add(nameLabel);
			nameLabel.setBounds(20, 30 + 30 * i, 250, 20);
			valueLabels[i] = new JLabel();
			infoPanel.add(valueLabels[i]);
			valueLabels[i].setBounds(280, 30 + 30 * i, 380, 20);
		}
		add(infoPanel);
		// The height leaves room for every row: with eight items it is 300, and the last row spans
		// 240 to 260.
		infoPanel.setBounds(10, 10, 680, 60 + 30 * itemNames.length);
	}

	/** Reloads the values for IcardDialog.m_currentStation/m_currentPort from m_iCard. */
	public void setportInfor() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setportInfor();
				}
			});
			return;
		}
		int station = IcardDialog.m_currentStation;
		int port = IcardDialog.m_currentPort;
		// Keeps both indices within 0..15 before the per-station and per-port look-ups below;
		// otherwise every value is blanked.
		if (station < 0 || station >= 16 || port < 0 || port >= 16) {
			for (int i = 0; i < valueLabels.length; i++)
				valueLabels[i].setText("");
			return;
		}
		CRfbClient rfb = ClientFrame.m_rfb;
		ResourceManager res = ResourceManager.getInstance();
		String name = rfb.m_iCard.PortName[station][port];
		// Shows 1-based numbers with two digits, so station 0 and port 4 appear as "01-05".
		valueLabels[0].setText(String.format("%02d-%02d", station + 1, port + 1));
		valueLabels[1].setText(name == null ? "" : name);
		valueLabels[2].setText(portTreePanel.getStationLabel(station));
		valueLabels[3].setText(rfb.getMainVersion(station));
		valueLabels[4].setText(rfb.getDongleTypeName(station, port));
		// getDongleVersion needs the record; it stays null until the dongle data arrives.
		valueLabels[5].setText(rfb.m_iCard.DongInfo[station][port] == null ? "NA" : rfb.getDongleVersion(station, port));
		// A power status of 1 reads as online; any other value reads as offline.
		valueLabels[6].setText(res.getString(rfb.getPowerStatus(station, port) == 1 ? "Online" : "Offline"));
		valueLabels[7].setText(res.getString(rfb.getAccessString(station, port, rfb.m_iCard.userID)));
	}
}
