/*
 * Edits a COption: which tool bar buttons are visible, icon mode, user-information display, and
 * the snapshot path, format and JPEG quality. The constructor fills the controls from opt. OK runs
 * apply, which writes back only the values that differ and sets configChanged, and then closes;
 * Cancel and the window's close button only close. In the visibility array, entry 0 follows the
 * user-information box and entries 1 and up follow one check box per configurable button after the
 * first. After the dialog ends, the caller reads isConfigChanged.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The "Customize Control Panel" dialog: tool bar buttons and snapshot settings. */
public class CGraphicOption extends JDialog {

	private COption opt;
	/**
	 * This flag becomes true only when OK applies at least one difference, and nothing resets it.
	 */
	private boolean configChanged = false;

	/** one box per configurable tool bar entry after the first (the user count) */
	private Vector buttonBoxes = new Vector();
	private JCheckBox iconModeBox = new JCheckBox("Icon Mode");
	private JCheckBox userInfoBox = new JCheckBox("Show User Information");
	private JTextField snapPathField = new JTextField(22);
	private JButton browseButton = new JButton("Browse...");
	private JRadioButton jpgRadio = new JRadioButton("JPG");
	private JRadioButton pngRadio = new JRadioButton("PNG");
	private JSlider qualitySlider = new JSlider(1, 100);
	private JLabel qualityLabel = new JLabel("Quality");
	private JLabel qualityValue = new JLabel();
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");

	public CGraphicOption(Frame owner, boolean modal, COption opt) {
		super(owner, "Customize Control Panel", modal);
		this.opt = opt;

		// The array is indexed by j, the count of configurable entries so far, not by i. It needs
		// one slot per configurable button info.
		byte[] visibles = opt.getOsdPanelVisibles();
		JPanel buttonsPanel = new JPanel(new GridLayout(0, 3, 4, 2));
		buttonsPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Toolbar Buttons"));
		CPanelButtonInfo[] infos = ClientFrame.getInstance().m_osdbar.buttonInfos;
		// Example: with configurable flags [true, false, true, true], entry 0 gets no box, entry 1
		// is skipped, entry 2 gets a box for visibles[1] and entry 3 gets a box for visibles[2].
		for (int i = 0, j = 0; i < infos.length; i++) {
			if (!infos[i].configurable) {
				continue;
			}
			// entry 0 is the user count, set with "Show User Information"
			if (j > 0) {
				JCheckBox box = new JCheckBox(infos[i].text, visibles[j] != 0);
				buttonBoxes.add(box);
				buttonsPanel.add(box);
			}
			j++;
		}

		JPanel generalPanel = new JPanel(new GridLayout(0, 1));
		generalPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "General"));
		iconModeBox.setSelected(opt.getIconMode());
		userInfoBox.setSelected(opt.isShowUserInfo());
		generalPanel.add(iconModeBox);
		generalPanel.add(userInfoBox);

		JPanel snapPanel = new JPanel();
		snapPanel.setLayout(new BoxLayout(snapPanel, BoxLayout.Y_AXIS));
		snapPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Snapshot"));
		JPanel pathRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pathRow.add(new JLabel("Path"));
		snapPathField.setText(opt.getSnapPath());
		pathRow.add(snapPathField);
		pathRow.add(browseButton);
		JPanel formatRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup formats = new ButtonGroup();
		formats.add(jpgRadio);
		formats.add(pngRadio);
		// If the stored format is neither constant, no radio is selected, the quality controls
		// start disabled, and apply then saves JPG.
		jpgRadio.setSelected(opt.getSnapFormat() == COption.SNAP_JPG);
		pngRadio.setSelected(opt.getSnapFormat() == COption.SNAP_PNG);
		formatRow.add(jpgRadio);
		formatRow.add(pngRadio);
		// The slider only accepts 1 to 100, so the stored value is clamped for display. A stored 0
		// shows as 1, and pressing OK then writes 1 back and counts it as a change.
		qualitySlider.setValue(Math.max(1, Math.min(100, opt.getSnapQuality())));
		qualityValue.setText(String.valueOf(qualitySlider.getValue()));
		formatRow.add(qualityLabel);
		formatRow.add(qualitySlider);
		formatRow.add(qualityValue);
		snapPanel.add(pathRow);
		snapPanel.add(formatRow);

		qualitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				qualityValue.setText(String.valueOf(qualitySlider.getValue()));
			}
		});
		ActionListener formatListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateQualityEnable();
			}
		};
		jpgRadio.addActionListener(formatListener);
		pngRadio.addActionListener(formatListener);
		// Called once here so the starting enable state matches the loaded format.
		updateQualityEnable();

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(snapPathField.getText());
				// Only folders can be chosen, because the field holds the folder where snapshots
				// are saved.
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (fc.showOpenDialog(CGraphicOption.this) == JFileChooser.APPROVE_OPTION) {
					snapPathField.setText(fc.getSelectedFile().getPath());
				}
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
				close();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(okButton);
		south.add(cancelButton);

		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		main.add(buttonsPanel);
		main.add(generalPanel);
		main.add(snapPanel);
		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);

		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
		// Closing the window also goes through close(), so the translater registration is removed
		// just as it is for Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		ClientFrame.translater.addContainer(getContentPane());
		ClientFrame.translater.translateContainer(getContentPane());
		// The title is set on its own here, because it is not part of the content pane handed to
		// the translater.
		setTitle(ResourceManager.getInstance().getString("Customize Control Panel"));
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	private void updateQualityEnable() {
		// The quality controls matter only for JPG, so they are enabled only while JPG is
		// selected.
		boolean jpg = jpgRadio.isSelected();
		qualitySlider.setEnabled(jpg);
		qualityLabel.setEnabled(jpg);
		qualityValue.setEnabled(jpg);
	}

	/**
	 * Writes the settings that differ into the options.
	 */
	private void apply() {
		byte[] visibles = opt.getOsdPanelVisibles();
		// old is a copy taken before the edits below; Arrays.equals against it sets configChanged
		// when any visibility changed.
		byte[] old = (byte[]) visibles.clone();
		// Box j maps to entry j + 1, in the same order the constructor added the boxes.
		visibles[0] = (byte) (userInfoBox.isSelected() ? 1 : 0);
		for (int j = 0; j < buttonBoxes.size(); j++) {
			visibles[j + 1] = (byte) (((JCheckBox) buttonBoxes.get(j)).isSelected() ? 1 : 0);
		}
		if (!Arrays.equals(old, visibles)) {
			configChanged = true;
		}
		if (iconModeBox.isSelected() != opt.getIconMode()) {
			opt.setIconMode(iconModeBox.isSelected());
			configChanged = true;
		}
		if (userInfoBox.isSelected() != opt.isShowUserInfo()) {
			opt.setShowUserInfo(userInfoBox.isSelected());
			configChanged = true;
		}
		// The path is trimmed before comparing. For example, adding only surrounding spaces to the
		// stored path counts as no change.
		String path = snapPathField.getText().trim();
		if (!path.equals(opt.getSnapPath())) {
			opt.setSnapPath(path);
			configChanged = true;
		}
		// PNG is saved only when its radio is selected; otherwise JPG is saved.
		int format = pngRadio.isSelected() ? COption.SNAP_PNG : COption.SNAP_JPG;
		if (format != opt.getSnapFormat()) {
			opt.setSnapFormat(format);
			configChanged = true;
		}
		// The quality is compared and saved even while PNG is selected.
		if (qualitySlider.getValue() != opt.getSnapQuality()) {
			opt.setSnapQuality(qualitySlider.getValue());
			configChanged = true;
		}
	}

	private void close() {
		// This removes the registration that the constructor added with addContainer.
		ClientFrame.translater.removeContainer(getContentPane());
		setVisible(false);
		dispose();
	}

	public boolean isConfigChanged() {
		return configChanged;
	}
}
