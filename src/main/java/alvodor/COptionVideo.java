/*
 * Modal video settings dialog that edits the COption object shared through ClientFrame.m_opt and
 * sends changes to the remote video device through the RFB client. The constructor places the
 * controls at fixed bounds and attaches listeners. Only after that does it load the stored options
 * into the controls, so the listeners already react while those values go in. The arrow and
 * auto-sync buttons send video commands at once, and gain sliders are previewed through the image
 * observer. Gamma curves are edited in a CurvesGUI backed by the dialog's curveData table. OK
 * checks the refresh interval, writes the settings back, sends the switch and misc commands and
 * keeps an edited curve; Cancel or hiding the window sends video command 6, shows the stored curve
 * again, restores the stored gains and disposes.
 */
package alvodor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class COptionVideo extends JDialog {
	/**
	 * The parent must be a ClientFrame, because it is cast to one here and again when userconfig
	 * is read. The options field refers to the same COption object as ClientFrame.m_opt, so
	 * setters called on it change the shared settings.
	 */
	public COptionVideo(Frame parent, CImageObserver observer) {
		super(parent, "Video Settings", true);
		this.imageObserver = observer;
		this.clientFrame = ((ClientFrame) parent);
		this.options = ClientFrame.m_opt;
		// Inner listeners use this reference as the owner of message dialogs and of the auto-sync
		// window.
		final COptionVideo thisWindow = this;
		this.mainPanel = new JPanel();
		this.videoQualitySlider = new JSlider();
		this.videoQualityLabel = new JLabel();
		this.okButton = new JButton();
		this.minLabel = new JLabel();
		this.maxLabel = new JLabel();
		this.detectToleranceLabel = new JLabel();
		this.toleranceSlider = new JSlider();
		this.detectToleranceLowLabel = new JLabel();
		this.refreshCheckBox = new JCheckBox();
		this.refreshLabel = new JLabel();
		this.secondsLabel = new JLabel();
		this.timeIntervalField = new JTextField();
		this.screenPositionPanel = new JPanel();
		this.upButton = new JButton();
		this.leftButton = new JButton();
		this.rightButton = new JButton();
		this.downButton = new JButton();
		this.autoSyncButton = new JButton();
		this.rgbPanel = new JPanel();
		this.redGainLabel = new JLabel();
		this.greenGainLabel = new JLabel();
		this.blueGainLabel = new JLabel();
		this.greenGainSlider = new JSlider();
		this.blueGainSlider = new JSlider();
		this.grayscaleCheckBox = new JCheckBox();
		this.redGainSlider = new JSlider();
		this.gammaPanel = new JPanel();
		this.gammaCombo = new JComboBox();
		this.advancedButton = new JButton();
		this.curvesPanel = new JPanel();
		this.saveAsButton = new JButton();
		this.resetButton = new JButton();
		this.userdefCombo = new JComboBox();
		this.networkTypeLabel = new JLabel();
		this.networkTypeCombo = new JComboBox();
		this.colorDepthPanel = new JPanel();
		this.colorDepthCheckBox = new JCheckBox();
		this.colorDepthSlider = new JSlider();
		this.colorDepthLowLabel = new JLabel();
		this.colorDepthHighLabel = new JLabel();
		this.cancelButton = new JButton();
		this.detectToleranceHighLabel = new JLabel();

		// Closing the window any way other than OK takes the same path as Cancel: command 6 is
		// sent, the stored curve is shown again without saving, and any previewed gains are
		// undone.
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				ClientFrame.getRFBClient().sendVideoCommand(6, 0);
				saveCurves(true);
				loadGains();
				dispose();
			}
		});
		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		// With no layout manager, each control keeps the bounds set right after it is added,
		// measured against the fixed dialog sizes set at the end of the constructor.
		mainPanel.setLayout(null);

		// The quality range is 0 to 7, since the minimum is left at its default of 0. The starting
		// value 4 holds only until the stored quality is loaded.
		videoQualitySlider.setMajorTickSpacing(1);
		videoQualitySlider.setMaximum(7);
		videoQualitySlider.setMinorTickSpacing(1);
		videoQualitySlider.setValue(4);
		videoQualitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// While the user drags, intermediate values are skipped and only the final value
				// switches the network type. Values set in code are not adjusting, so they pass
				// this check; that is why presetUpdating exists.
				if (!videoQualitySlider.getValueIsAdjusting()) {
					selectCustomNetwork();
				}
			}
		});

		mainPanel.add(videoQualitySlider);
		videoQualitySlider.setBounds(180, 280, 250, 20);

		videoQualityLabel.setText("Video Quality:");
		mainPanel.add(videoQualityLabel);
		videoQualityLabel.setBounds(15, 280, 160, 14);

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// When refresh is off, the field is ignored and 2 is both checked and stored. When
				// it is on, "0" is rejected and "15" passes the 1 to 99 check.
				int timeIntervalValue = 2;
				if (refreshCheckBox.isSelected()) {
					String text = timeIntervalField.getText();
					if (text.length() == 0) {
						CTools.showMessageDialog(thisWindow,
								"Please enter an integer between 1 and 99.",
								"Message", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					timeIntervalValue = Integer.parseInt(timeIntervalField.getText());
				}
				if ((timeIntervalValue <= 0) || (timeIntervalValue > 99)) {
					CTools.showMessageDialog(thisWindow,
							"Please enter an integer between 1 and 99.",
							"Message", JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				// Nothing is written to the options until the interval passes, so a rejected value
				// leaves the stored settings unchanged and the dialog open.
				options.setEnableRefresh(refreshCheckBox.isSelected());
				options.setTimeInterval(timeIntervalValue);
				options.setRedGain(redGainSlider.getValue());
				options.setGreenGain(greenGainSlider.getValue());
				options.setBlueGain(blueGainSlider.getValue());
				// A gain set from the keyboard was not previewed, so the picture takes the stored gains.
				notifyGainChanged();
				options.setCurveData(curveData);
				options.setCurveIndex(gammaCombo.getSelectedIndex());
				options.setGrayMode(grayscaleCheckBox.isSelected());

				options.setNetworkType(networkTypeCombo.getSelectedIndex());

				int videoQualityValue = videoQualitySlider.getValue();
				int toleranceValue = toleranceSlider.getValue();

				// Quality and tolerance are stored and then sent to the device together in one
				// switch command.
				options.setVideoQuality(videoQualityValue);
				options.setVideoTolerance(toleranceValue);
				CRfbClient.sendSwitchCommand(videoQualityValue, toleranceValue);

				boolean enableColor = false;

				if (colorDepthCheckBox.isSelected()) {
					enableColor = true;
				}
				int colorValue = colorDepthSlider.getValue();

				// The color depth flag and level are stored and sent together in the misc command.
				options.setColorDepthEnable(enableColor);
				options.setColorDepthValue(colorValue);
				CRfbClient.sendMiscCommand(enableColor, colorValue);

				// This has to come after the curve data and index are stored. saveCurves(false)
				// compares the edited curve with the stored one and moves an unsaved edit into the
				// User Set slot.
				saveCurves(false);

				dispose();
			}
		});
		mainPanel.add(okButton);
		okButton.setBounds(70, 490, 110, 23);

		minLabel.setText("Min");
		mainPanel.add(minLabel);
		minLabel.setBounds(180, 260, 80, 14);

		maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		maxLabel.setText("Max");
		mainPanel.add(maxLabel);
		maxLabel.setBounds(320, 260, 100, 14);

		detectToleranceLabel.setText("Detect Tolerance:");
		mainPanel.add(detectToleranceLabel);
		detectToleranceLabel.setBounds(10, 440, 150, 14);

		// The detect tolerance runs from 4 to 31.
		toleranceSlider.setMajorTickSpacing(4);
		toleranceSlider.setMaximum(31);
		toleranceSlider.setMinimum(4);
		toleranceSlider.setMinorTickSpacing(4);
		toleranceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!toleranceSlider.getValueIsAdjusting()) {
					selectCustomNetwork();
				}
			}
		});
		mainPanel.add(toleranceSlider);
		toleranceSlider.setBounds(160, 430, 270, 20);

		detectToleranceLowLabel.setText("Low");
		mainPanel.add(detectToleranceLowLabel);
		detectToleranceLowLabel.setBounds(170, 450, 80, 20);

		refreshCheckBox.setText("Enable Refresh");
		refreshCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		refreshCheckBox.setMargin(new Insets(0, 0, 0, 0));
		// The interval field can be edited only while refresh is enabled. The constructor applies
		// the same rule after it loads the stored flag.
		refreshCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (refreshCheckBox.isSelected()) {
					timeIntervalField.setEditable(true);
				} else {
					timeIntervalField.setEditable(false);
				}
			}
		});
		mainPanel.add(refreshCheckBox);
		refreshCheckBox.setBounds(15, 305, 280, 20);

		refreshLabel.setText("Refresh every");
		mainPanel.add(refreshLabel);
		refreshLabel.setBounds(20, 330, 150, 20);

		secondsLabel.setText("seconds");
		mainPanel.add(secondsLabel);
		secondsLabel.setBounds(260, 330, 140, 20);

		timeIntervalField.setText("2");
		mainPanel.add(timeIntervalField);
		timeIntervalField.setBounds(190, 330, 60, 20);

		screenPositionPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Screen Position"));
		screenPositionPanel.setLayout(null);

		upButton.setIcon(new ImageIcon(getClass().getResource("/res/UpArrow.jpg")));

		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Each arrow button sends its own video command number the moment it is clicked;
				// the screen position is not part of what OK stores.
				ClientFrame.getRFBClient().sendVideoCommand(1, 0);
			}
		});
		screenPositionPanel.add(upButton);
		upButton.setBounds(90, 20, 60, 25);

		leftButton.setIcon(new ImageIcon(getClass().getResource("/res/LeftArrow.jpg")));

		leftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ClientFrame.getRFBClient().sendVideoCommand(2, 0);
			}
		});
		screenPositionPanel.add(leftButton);
		leftButton.setBounds(49, 50, 60, 25);

		rightButton.setIcon(new ImageIcon(getClass().getResource("/res/RightArrow.jpg")));

		rightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ClientFrame.getRFBClient().sendVideoCommand(3, 0);
			}
		});
		screenPositionPanel.add(rightButton);
		rightButton.setBounds(120, 50, 60, 25);

		downButton.setIcon(new ImageIcon(getClass().getResource("/res/DownArrow.jpg")));

		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ClientFrame.getRFBClient().sendVideoCommand(4, 0);
			}
		});
		screenPositionPanel.add(downButton);
		downButton.setBounds(90, 80, 60, 25);

		autoSyncButton.setText("Auto Sync");
		autoSyncButton.setMargin(new Insets(2, 2, 2, 2));
		autoSyncButton.setMaximumSize(new Dimension(120, 23));
		autoSyncButton.setMinimumSize(new Dimension(120, 23));
		autoSyncButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The auto-sync window opens before command 0 is sent, so the device's answer,
				// which closes it, cannot come first. It is kept in ClientFrame.theAutoSync and
				// owned by this dialog.
				ClientFrame.theAutoSync = new CAutoSync(thisWindow);
				ClientFrame.theAutoSync.setVisible(true);
				// ClientFrame.m_rfb is used here, while the arrow buttons go through
				// ClientFrame.getRFBClient().
				ClientFrame.m_rfb.sendVideoCommand(0, 0);
			}
		});
		screenPositionPanel.add(autoSyncButton);
		autoSyncButton.setBounds(10, 110, 210, 23);

		mainPanel.add(screenPositionPanel);
		screenPositionPanel.setBounds(0, 10, 230, 140);

		rgbPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "RGB"));
		rgbPanel.setLayout(null);

		redGainLabel.setText("Red Gain:");
		redGainLabel.setIconTextGap(0);
		rgbPanel.add(redGainLabel);
		redGainLabel.setBounds(10, 15, 200, 14);

		greenGainLabel.setText("Green Gain:");
		greenGainLabel.setIconTextGap(0);
		rgbPanel.add(greenGainLabel);
		greenGainLabel.setBounds(10, 45, 190, 14);

		blueGainLabel.setText("Blue Gain:");
		blueGainLabel.setIconTextGap(0);
		rgbPanel.add(blueGainLabel);
		blueGainLabel.setBounds(10, 85, 200, 14);

		// All three gain sliders run from -128 to 128, with 0 as the neutral starting point.
		greenGainSlider.setMajorTickSpacing(10);
		greenGainSlider.setMaximum(128);
		greenGainSlider.setMinimum(-128);
		greenGainSlider.setMinorTickSpacing(5);
		greenGainSlider.setValue(0);
		// The gain is previewed through the observer when the mouse is released. It is stored and
		// applied by OK, and Cancel reloads the stored values.
		greenGainSlider.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				notifyGainChanged();
			}
		});
		rgbPanel.add(greenGainSlider);
		greenGainSlider.setBounds(50, 60, 150, 20);

		blueGainSlider.setMajorTickSpacing(10);
		blueGainSlider.setMaximum(128);
		blueGainSlider.setMinimum(-128);
		blueGainSlider.setMinorTickSpacing(5);
		blueGainSlider.setValue(0);
		// Like the green slider, this one is previewed only on mouse release.
		blueGainSlider.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				notifyGainChanged();
			}
		});
		rgbPanel.add(blueGainSlider);
		blueGainSlider.setBounds(50, 95, 150, 20);

		grayscaleCheckBox.setText("Set To Grayscale");
		// The network presets also set grayscale, so toggling it by hand marks the network type as
		// Customize.
		grayscaleCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				selectCustomNetwork();
			}
		});
		rgbPanel.add(grayscaleCheckBox);
		grayscaleCheckBox.setBounds(5, 113, 200, 23);

		redGainSlider.setMajorTickSpacing(10);
		redGainSlider.setMaximum(128);
		redGainSlider.setMinimum(-128);
		redGainSlider.setMinorTickSpacing(5);
		redGainSlider.setValue(0);
		// Like the green slider, this one is previewed only on mouse release.
		redGainSlider.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				notifyGainChanged();
			}
		});
		rgbPanel.add(redGainSlider);
		redGainSlider.setBounds(50, 25, 150, 20);

		mainPanel.add(rgbPanel);
		rgbPanel.setBounds(230, 10, 210, 140);

		gammaPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "Gamma"));
		gammaPanel.setLayout(null);

		// Entry positions index curveData directly: 0 is Default, 1 to 10 are the presets, 11 to
		// 14 are Userdef 1 to 4 and 15 is User Set. curveData must therefore hold a curve for each
		// of these 16 indexes.
		gammaCombo.setModel(new DefaultComboBoxModel(new String[] { "Default",
				"Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5",
				"Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10",
				"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "User Set" }));

		gammaCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Only the SELECTED event loads a curve, so each change loads one curve. Any
				// unsaved edit in the editor is replaced by the chosen entry's curve.
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					int index = gammaCombo.getSelectedIndex();
					curvesGui.setCurvesPointTable(0, curveData[index]);
				}
			}
		});
		gammaPanel.add(gammaCombo); 
		gammaCombo.setBounds(15, 20, 240, 20);

		advancedButton.setText("Advanced >>");
		advancedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dialog switches between 455 and 740 pixels wide. The curves panel and its
				// buttons start at x 450, so they can be seen only at the wider size.
				advancedMode = !advancedMode;
				int width = normalWidth;
				int height = normalHeight;
				String buttonTitle;
				if (advancedMode) {
					width = advancedWidth;
					height = advancedHeight;
					buttonTitle = "Basic <<";
				} else {
					buttonTitle = "Advanced >>";
				}
				// The title is looked up in ResourceManager unless the current language id is 6;
				// in that case the text is used as written.
				if(ResourceManager.getInstance().getCurrentLangId() != 6) {
					advancedButton.setText(ResourceManager.getInstance().getString(buttonTitle));
				} else {
					advancedButton.setText(buttonTitle);
				}
				setSize(width, height);
			}
		});
		gammaPanel.add(advancedButton);
		advancedButton.setBounds(260, 20, 170, 23);

		mainPanel.add(gammaPanel);
		gammaPanel.setBounds(0, 160, 440, 60);

		curvesPanel.setBorder(BorderFactory
				.createLineBorder(new Color(0, 0, 0)));
		// This panel holds the CurvesGUI that setupCurve adds.
		curvesPanel.setLayout(new BoxLayout(curvesPanel, BoxLayout.Y_AXIS));

		mainPanel.add(curvesPanel);
		curvesPanel.setBounds(450, 15, 270, 260);

		saveAsButton.setText("Save As");
		saveAsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Save As writes only into the dialog's curveData table; the table reaches the
				// options when OK calls setCurveData.
				int index = userdefCombo.getSelectedIndex();
				// user-defined curves follow the default and the ten presets
				int curveIndex = index + COption.curve_userdefindex;
				int[][] tbl = curvesGui.getCurvesObject().getPointsTable(0);
				// The curve is copied value by value, and every row is taken to be as long as row
				// 0 of the editor's table.
				for (int i = 0; i < tbl.length; i++)
					for (int j = 0; j < tbl[0].length; j++)
						COptionVideo.this.curveData[curveIndex][i][j] = tbl[i][j];
			}
		});
		mainPanel.add(saveAsButton);
		saveAsButton.setBounds(450, 300, 130, 23);

		resetButton.setText("Reset");
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				curvesGui.resetCurves();
			}
		});
		mainPanel.add(resetButton);
		resetButton.setBounds(590, 300, 130, 23);

		userdefCombo.setModel(new DefaultComboBoxModel(new String[] {
				"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4" }));

		mainPanel.add(userdefCombo);
		userdefCombo.setBounds(450, 340, 130, 20);

		networkTypeLabel.setText("Network Type:");
		mainPanel.add(networkTypeLabel);
		networkTypeLabel.setBounds(15, 230, 160, 20);

		// The order of these entries matches the switch cases in the listener below, and OK stores
		// the selected position as the network type. Entry 5, Customize, is the one
		// selectCustomNetwork selects.
		networkTypeCombo.setModel(new DefaultComboBoxModel(new String[] {
				"56K Modem", 
				"512K ADSL",
				"10M Ethernet",
				"100M Ethernet",	
				"1G Ethernet", 
				"Customize" }));

		networkTypeCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Only ItemEvent.SELECTED is handled, so the deselect event of the
				// previous entry is ignored. For example, "10M Ethernet" selects color, quality 3
				// and tolerance 16.
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					// -1: leave grayscale untouched, 1: grayscale, 0: color
					int grayMode = -1;
					// The current values are the starting point, so any branch that sets nothing
					// leaves the sliders as they are.
					int videoQuality = videoQualitySlider.getValue();
					int detectTolerance = toleranceSlider.getValue();
					switch (networkTypeCombo.getSelectedIndex()) {
					case 0:
						grayMode = 1;
						videoQuality = 1;
						detectTolerance = 32;
						break;
					case 1:
						grayMode = 0;
						videoQuality = 2;
						detectTolerance = 28;
						break;
					case 2:
						grayMode = 0;
						videoQuality = 3;
						detectTolerance = 16;
						break;
					case 3:
						grayMode = 0;
						videoQuality = 5;
						detectTolerance = 12;
						break;
					case 4:
						grayMode = 0;
						videoQuality = 7;
						detectTolerance = 2;
						break;
					// Customize keeps the user's values. When selectCustomNetwork selects it, the
					// listener comes back here and stops, so there is no loop.
					case 5:
						return;
					default:
						break;
					}
					// The flag stays set while the checkbox and sliders change below, so their
					// listeners do not switch the combo to Customize.
					presetUpdating = true;
					if (grayMode != -1) {
						if (grayMode == 1) {
							grayscaleCheckBox.setSelected(true);
						} else {
							grayscaleCheckBox.setSelected(false);
						}
					}
					videoQualitySlider.setValue(videoQuality);
					toleranceSlider.setValue(detectTolerance);
					presetUpdating = false;
				}
			}
		});
		mainPanel.add(networkTypeCombo);
		networkTypeCombo.setBounds(185, 230, 250, 20);

		colorDepthPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Color depth control"));
		colorDepthPanel.setLayout(null);

		colorDepthCheckBox.setText("Enabled");
		colorDepthPanel.add(colorDepthCheckBox);
		colorDepthCheckBox.setBounds(12, 23, 140, 20);

		// The color depth level runs from 0 to 10 and is applied only by OK.
		colorDepthSlider.setMajorTickSpacing(1);
		colorDepthSlider.setMaximum(10);
		colorDepthSlider.setMinorTickSpacing(1);
		colorDepthSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			}
		});
		colorDepthPanel.add(colorDepthSlider);
		colorDepthSlider.setBounds(160, 20, 270, 20);

		colorDepthLowLabel.setText("Low");
		colorDepthPanel.add(colorDepthLowLabel);
		colorDepthLowLabel.setBounds(170, 40, 90, 14);

		colorDepthHighLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		colorDepthHighLabel.setText("High");
		colorDepthPanel.add(colorDepthHighLabel);
		colorDepthHighLabel.setBounds(340, 40, 70, 14);

		mainPanel.add(colorDepthPanel);
		colorDepthPanel.setBounds(0, 360, 440, 60);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Cancel follows the same path as hiding the window: command 6, the stored curve
				// shown again and the stored gains restored.
				ClientFrame.getRFBClient().sendVideoCommand(6, 0);
				saveCurves(true);
				loadGains();
				dispose();
			}
		});
		mainPanel.add(cancelButton);
		cancelButton.setBounds(220, 490, 120, 23);

		detectToleranceHighLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		detectToleranceHighLabel.setText("High");
		mainPanel.add(detectToleranceHighLabel);
		detectToleranceHighLabel.setBounds(320, 450, 90, 14);

		getContentPane().add(mainPanel);

		// After translation, OK and Cancel get their labels set again as written here.
		ClientFrame.translater.translateContainer(this);
		
		okButton.setText("OK");
		cancelButton.setText("Cancel");
		
		// If the stored type differs from the current entry, this runs the preset listener, which
		// fills in grayscale, quality and tolerance. The stored values loaded next overwrite them;
		// any that differ from the preset change a control and switch the combo to Customize.
		networkTypeCombo.setSelectedIndex(options.getNetworkType());

		CTools.sleep(100);

		// The interval text is filled in after the document is replaced, at the end of this block.
		timeIntervalField.setDocument(new DocumentSizeFilter(3, 2));
		videoQualitySlider.setValue(options.getVideoQuality());
		toleranceSlider.setValue(options.getVideoTolerance());
		refreshCheckBox.setSelected(options.getEnableRefresh());
		timeIntervalField.setText("" + options.getTimeInterval());
		if (refreshCheckBox.isSelected()) {
			timeIntervalField.setEditable(true);
		} else {
			timeIntervalField.setEditable(false);
		}
		// setValue does not trigger the sliders' mouse listeners, so loading the gains does not
		// preview them.
		redGainSlider.setValue(options.getRedGain());
		greenGainSlider.setValue(options.getGreenGain());
		blueGainSlider.setValue(options.getBlueGain());
		grayscaleCheckBox.setSelected(options.getGrayMode());

		colorDepthCheckBox.setSelected(options.isColorDepthEnable());
		colorDepthSlider.setValue(options.getColorDepthValue());

		setSize(normalWidth, normalHeight);

		// setupCurve creates the curve editor before it selects the stored gamma entry. The gamma
		// listener draws on curvesGui, so it must exist first.
		setupCurve(observer);

		getRootPane().setDefaultButton(okButton);

		// These are the two sizes the Advanced button switches between. Both use the same height
		// of 560.
		normalWidth = 455;
		normalHeight = 560;
		advancedWidth = 740;
		advancedHeight = normalHeight;

		setSize(normalWidth, normalHeight);
		setResizable(false);
		setLocationRelativeTo(clientFrame);
		
		// hide the grayscale option when the card reports a fixed grayscale mode
		UserConfig userconfig = ((ClientFrame) (parent)).userconfig;
		// The card's grayscale flag is read only when a user config exists and has been
		// initialised.
		if ((userconfig != null) && (userconfig.hasInited())) {
			if (ClientFrame.m_rfb.m_iCard.Grayscale != 0) {
				this.grayscaleCheckBox.setVisible(false);
			}
		}
		
		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
	}

	/** Switches the network type to "Customize" when a preset value is changed by hand. */
	final void selectCustomNetwork() {
		// presetUpdating is true only while the network listener applies a preset.
		if (!this.presetUpdating) {
			this.networkTypeCombo.setSelectedIndex(5);
		}
	}

	/**
	 * Builds a 256 by 256 curve editor and gives it the observer, then adds it to the curves
	 * panel. It then selects the stored gamma entry, and that selection loads the entry's curve
	 * through the gamma listener.
	 */
	private void setupCurve(CurvesObserver observer) {
		this.curveData = this.options.getCurveData();
		this.curvesGui = new CurvesGUI();
		this.curvesGui.setObserver(observer);
		this.curvesGui.init(256, 256);
		this.curvesGui.drawInterface();
		this.curvesGui.drawCurves();
		this.curvesGui.setColorMode(255);
		this.curvesPanel.add(this.curvesGui);
		this.gammaCombo.setSelectedIndex(this.options.getCurveIndex());
	}

	/**
	 * Unless called with true, stores an edited curve in the last ("User Set")
	 * slot; then shows the selected curve again.
	 */
	final void saveCurves(boolean dispose) {
		// The stored curve index decides which curve is compared with the editor and then shown.
		int[][][] userCurveData = this.options.getCurveData();
		int index = this.options.getCurveIndex();
		if (!dispose) {
			boolean isSame = true;
			// Row 0 of the editor's point table is compared, cell by cell, with the stored curve
			// at that index.
			int[][] tbl = this.curvesGui.getCurvesObject().getPointsTable(0);
			for (int i = 0; i < tbl.length; i++) {
				for (int j = 0; j < tbl[0].length; j++) {
					if (tbl[i][j] != userCurveData[index][i][j]) {
						isSame = false;
						// The break leaves only the inner loop, but once isSame is false it stays
						// false.
						break;
					}
				}
			}
			if (!isSame) {
				for (int i = 0; i < tbl.length; i++) {
					for (int j = 0; j < tbl[0].length; j++) {
						// The last slot is User Set, position 15 in the gamma list. It is written
						// both in the stored table and in the dialog's table.
						userCurveData[(userCurveData.length - 1)][i][j] = tbl[i][j];
						this.curveData[(userCurveData.length - 1)][i][j] = tbl[i][j];
					}
				}
				// The stored index now points to User Set, so the next time the dialog opens, that
				// entry is selected.
				index = userCurveData.length - 1;
				this.options.setCurveIndex(index);
				this.options.setCurveData(userCurveData);
			}
		}
		// In both cases the editor ends up showing the curve at the stored index. With true, this
		// throws away any unsaved edit.
		this.curvesGui.setCurvesPointTable(0, this.curveData[index]);
	}

	/**
	 * Puts the stored gains back into the sliders and previews them, which undoes a preview of
	 * gains that were never saved. Cancel and hiding the window rely on this.
	 */
	final void loadGains() {
		this.redGainSlider.setValue(this.options.getRedGain());
		this.greenGainSlider.setValue(this.options.getGreenGain());
		this.blueGainSlider.setValue(this.options.getBlueGain());
		notifyGainChanged();
	}

	final void notifyGainChanged() {
		// Without an observer the gains are only stored, and no preview happens.
		if (this.imageObserver != null) {
			this.imageObserver.RGBGainChanged(this.redGainSlider.getValue(),
					this.greenGainSlider.getValue(), this.blueGainSlider
							.getValue());
		}
	}

	/**
	 * These sizes are 0 until they are assigned near the end of the constructor.
	 */
	int normalWidth;

	int normalHeight;
	int advancedWidth;
	int advancedHeight;
	COption options;
	CurvesGUI curvesGui;
	/**
	 * Curves indexed by gamma entry, each one a point table in the shape CurvesGUI uses.
	 */
	int[][][] curveData;
	private CImageObserver imageObserver = null;

	/**
	 * Records which size the dialog has, so the Advanced button knows which size and title come
	 * next.
	 */
	boolean advancedMode = false;
	/**
	 * Set only while a network preset is being applied, so that selectCustomNetwork does nothing
	 * during that time.
	 */
	boolean presetUpdating = false;

	private JButton cancelButton;

	private JButton okButton;

	JButton advancedButton;

	private JButton resetButton;
	private JButton saveAsButton;
	JComboBox gammaCombo;
	JComboBox userdefCombo;
	JComboBox networkTypeCombo;
	JCheckBox colorDepthCheckBox;
	JCheckBox grayscaleCheckBox;
	private JPanel curvesPanel;
	JCheckBox refreshCheckBox;
	private JLabel videoQualityLabel;
	private JLabel greenGainLabel;
	private JLabel blueGainLabel;
	private JLabel networkTypeLabel;
	private JLabel colorDepthLowLabel;
	private JLabel colorDepthHighLabel;
	private JLabel detectToleranceHighLabel;
	private JLabel redGainLabel;
	private JLabel minLabel;
	private JLabel maxLabel;
	private JLabel detectToleranceLabel;
	private JLabel detectToleranceLowLabel;
	private JLabel refreshLabel;
	private JLabel secondsLabel;
	private JPanel screenPositionPanel;
	private JPanel rgbPanel;
	private JPanel gammaPanel;
	private JPanel colorDepthPanel;
	private JPanel mainPanel;
	JTextField timeIntervalField;
	private JButton autoSyncButton;
	private JButton downButton;
	private JButton leftButton;
	private JButton rightButton;
	private JButton upButton;
	JSlider blueGainSlider;
	JSlider colorDepthSlider;
	JSlider toleranceSlider;
	JSlider greenGainSlider;
	JSlider videoQualitySlider;
	JSlider redGainSlider;
	private ClientFrame clientFrame;
}
