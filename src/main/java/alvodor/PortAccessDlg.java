/*
 * Builds a four-tab Swing panel (Connection, User Preferences, Sessions, Access Right) whose data
 * all comes from the client state reached through ClientFrame.m_rfb. The constructor creates the
 * table models, places every component with absolute bounds, and wires listeners. These listeners
 * switch ports, validate and send password or OSD settings, request or end sessions, and toggle
 * per-user access values that stay in memory until Save. A custom selection model on the tabbed
 * pane refreshes each tab's content as it is entered. It also discards unsaved access edits when
 * the access tab is left, working with icardDialog through its accessSaved and accessTabActive
 * flags. showPortInformationPanel swaps the first tab between the connection list and a port
 * information panel, and switches the access table into its two-column per-port form.
 */
package alvodor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * The dialog of Port/Access
 *
 */
public class PortAccessDlg extends JPanel {
    private ButtonGroup viewerButtonGroup;
    private ButtonGroup welcomeButtonGroup;
    private JButton saveSettingsButton;
    JComboBox idDisplayCombo;
    JComboBox languageCombo;
    JComboBox osdHotkeyCombo;
    JComboBox scanSelectCombo;
    private JLabel languageLabel;
    private JLabel screenBlankerJLabel;
    private JLabel logoutTimeoutLabel;
    private JLabel viewerLabel;
    private JLabel screenBlankerUnitLabel;
    private JLabel scanDurationUnitLabel;
    private JLabel idDurationUnitLabel;
    private JLabel osdHotkeyLabel;
    private JLabel idDisplayLabel;
    private JLabel welcomeMessageLabel;
    private JLabel idDurationLabel;
    private JLabel logoutTimeoutUnitLabel;
    private JLabel scanSelectLabel;
    private JLabel scanDurationLabel;
    private JPanel deviceSettingPanel;
    private JPanel passwordPanel;
    JRadioButton hideRadio;
    private JRadioButton showRadio;
    JRadioButton autoDetectRadio;

    private JRadioButton javaClientRadio;
    private JScrollPane connectionScrollPane;
    private JScrollPane accessScrollPane;
    private JScrollPane sessionScrollPane;
    JTextField idDurationField;
    JTextField logoutTimeoutField;
    JTextField scanDurationField;
    JTextField screenBlankerField;
    private JButton accessSaveButton;
    JButton endSessionButton;
    private JButton refreshButton;
    private JPanel accessPanel;
    JTable accessTable;
    JButton passwordSaveButton;
    private JLabel confirmPasswordLabel;
    JTable connectionTable;
    private JLabel newPasswordLabel;
    private JLabel oldPasswordLabel;
    private JPanel sessionPanel;
    JTable sessionTable;
    private JPanel connectionPanel;
    JTabbedPane tabbedPane;
    JPasswordField confirmPasswordField;
    JPasswordField newPasswordField;
    JPasswordField oldPasswordField;
    private JPanel preferencesPanel;
    /**
     * Alternative content for tab 0; showPortInformationPanel swaps it in place of connectionPanel
     * and refreshes it whenever it is shown.
     */
    public PortInforPanel m_portInforPanel;
    /**
     * Rows are rebuilt by createTableContents; the double-click handler reads the station and port
     * of the chosen row from here.
     */
    public ConnectionTableModel m_tableModel;
    /**
     * Built over config.users, so table row i is user i, the same index used by userConfig,
     * userViewlog and the access level calls.
     */
    public AccessTableModel m_AccessTableModel;
    public SessionTableModel m_SessionTableModel;

    /**
     * Owning dialog, used for port switching, numeric range checks, saving or discarding access
     * edits, and the accessSaved/accessTabActive flags.
     */
    IcardDialog icardDialog;
    /** Creates new form PortAccessDlg */
    public PortAccessDlg(IcardDialog dlg) {
        // ClientFrame.m_rfb must already be set before this constructor runs, because the models
        // and most handlers dereference it directly.
        this.icardDialog = dlg;
        m_tableModel = new ConnectionTableModel();
        // The models are created before the components so the tables can be bound to them further
        // down.
        m_AccessTableModel = new AccessTableModel(ClientFrame.m_rfb.config.users);
        m_SessionTableModel = new SessionTableModel();
        m_portInforPanel = new PortInforPanel(this.icardDialog);


        viewerButtonGroup = new ButtonGroup();
        welcomeButtonGroup = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        connectionPanel = new JPanel();
        connectionScrollPane = new JScrollPane();
        connectionTable = new JTable();
        preferencesPanel = new JPanel();
        passwordSaveButton = new JButton();
        saveSettingsButton = new JButton();
        deviceSettingPanel = new JPanel();
        languageLabel = new JLabel();
        languageCombo = new JComboBox();
        osdHotkeyLabel = new JLabel();
        osdHotkeyCombo = new JComboBox();
        idDisplayLabel = new JLabel();
        idDisplayCombo = new JComboBox();
        idDurationLabel = new JLabel();
        idDurationField = new JTextField();
        scanSelectLabel = new JLabel();
        scanSelectCombo = new JComboBox();
        scanDurationLabel = new JLabel();
        scanDurationField = new JTextField();
        screenBlankerJLabel = new JLabel();
        screenBlankerField = new JTextField();
        logoutTimeoutLabel = new JLabel();
        logoutTimeoutField = new JTextField();
        viewerLabel = new JLabel();
        autoDetectRadio = new JRadioButton();
        javaClientRadio = new JRadioButton();
        welcomeMessageLabel = new JLabel();
        hideRadio = new JRadioButton();
        showRadio = new JRadioButton();
        screenBlankerUnitLabel = new JLabel();
        scanDurationUnitLabel = new JLabel();
        idDurationUnitLabel = new JLabel();
        passwordPanel = new JPanel();
        oldPasswordLabel = new JLabel();
        newPasswordLabel = new JLabel();
        confirmPasswordLabel = new JLabel();
        oldPasswordField = new JPasswordField();
        newPasswordField = new JPasswordField();
        confirmPasswordField = new JPasswordField();
        sessionPanel = new JPanel();
        sessionScrollPane = new JScrollPane();
        sessionTable = new JTable();
        refreshButton = new JButton();
        endSessionButton = new JButton();
        accessPanel = new JPanel();
        accessScrollPane = new JScrollPane();
        accessTable = new JTable();
        accessSaveButton = new JButton();

        // With a null layout every child below must get explicit setBounds, otherwise it is not
        // shown; all sizes are fixed pixels.
        setPreferredSize(new Dimension(625, 550));
        setLayout(null);

        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        tabbedPane.setPreferredSize(new Dimension(625, 558));
        connectionPanel.setPreferredSize(new Dimension(600, 500));
        connectionPanel.setLayout(null);

        connectionTable.setModel(m_tableModel);

        connectionTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a left-button double click switches ports; single clicks just select a row.
                if (evt.getButton() != MouseEvent.BUTTON1 || evt.getClickCount() != 2) {
                    return;
                }
                // Single selection mode is set later in the constructor, so the lead index is the
                // one selected row.
                int selectedRow = connectionTable.getSelectionModel().getLeadSelectionIndex();
                PortInformation line = m_tableModel.getRow(selectedRow);
                int destStation = line.station;
                int destPort = line.port;
                // Station and port must both lie in 0..15, the same 16 by 16 grid that
                // createTableContents walks; anything else is ignored.
                if (destStation < 0 || destStation >= 16) {
                    return;
                }

                if (destPort < 0 || destPort >= 16) {
                    return;
                }
                // After switching, the OSD is closed and the OSD dialog hidden, so the user lands
                // on the newly selected port.
                icardDialog.switchPort(destStation, destPort);
                ClientFrame.m_rfb.closeOSD();
                ClientFrame.getInstance().showOSDDialog(false);

            }
        });


        connectionScrollPane.setViewportView(connectionTable);

        // The column model is built from m_tableModel, so this line requires that model to have at
        // least four columns.
        connectionTable.getColumnModel().getColumn(3).setResizable(false);

        connectionPanel.add(connectionScrollPane);
        connectionScrollPane.setBounds(10, 0, 680, 520);

        tabbedPane.addTab("Connection", connectionPanel);

        preferencesPanel.setLayout(null);

        passwordSaveButton.setText("Save");
        passwordSaveButton.setIconTextGap(1);
        passwordSaveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Checks run in order and stop at the first failure: old password against m_sPass,
                // then new equals confirm, then both against the configured length and character
                // rules; each message is anchored at the field at fault.
                CSysConfig config = ClientFrame.m_rfb.config;
                String sOld = new String(oldPasswordField.getPassword());
                if (!sOld.equals(ClientFrame.m_rfb.m_sPass)) {
                    IcardDialog.showMessage(oldPasswordField, "Old password does not match");
                    return;
                }


                String sNew = new String(newPasswordField.getPassword());
                String sConfirm = new String(confirmPasswordField.getPassword());
                if (!sNew.equals(sConfirm)) {
                    IcardDialog.showMessage(confirmPasswordField, "The password was not correctly confirmed. Please ensure that the password"
                            + " and confirmation match exactly.");
                    return;
                }

                String errMsg;
                // checkPassword returns null when the text is acceptable and otherwise the message
                // to show.
                errMsg = UserInfo.checkPassword(sNew, config.minPasswordLength, config.passwordCharRules);
                if (errMsg != null) {
                    IcardDialog.showMessage(newPasswordField, errMsg);
                    return;
                }
                errMsg = UserInfo.checkPassword(sConfirm, config.minPasswordLength, config.passwordCharRules);
                if (errMsg != null) {
                    IcardDialog.showMessage(confirmPasswordField, errMsg);
                    return;
                }
                // Any exception from sendPassword is reported as a failed change; the fields are
                // left as typed.
                try {
                    ClientFrame.m_rfb.sendPassword(sNew);
                    IcardDialog.showMessage(passwordSaveButton, "Password changed successfully");
                } catch (Exception e) {
                    IcardDialog.showMessage(passwordSaveButton, "Change password failed");
                }
            }
        });

        preferencesPanel.add(passwordSaveButton);
        passwordSaveButton.setBounds(390, 150, 110, 23);

        saveSettingsButton.setText("Save");
        saveSettingsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                CiCardOSDProfile profile = ClientFrame.m_rfb.m_iCard;
                // The range checks form an else-if chain, so only the first out-of-range field is
                // reported and nothing is written to the profile.
                boolean isOk = true;
                if (!icardDialog.isInRange(idDurationField, 0, 255)) {
                    IcardDialog.showMessage(idDurationField, "Invalid ID Duration. Please enter an " + "integer between 0 and 255.");
                    isOk = false;
                } else if (!icardDialog.isInRange(scanDurationField, 1, 255)) {
                    IcardDialog.showMessage(scanDurationField, "Invalid Scan Duration. Please enter" + " an integer between 0 and 255.");
                    isOk = false;
                } else if (!icardDialog.isInRange(screenBlankerField, 0, 30)) {
                    IcardDialog.showMessage(screenBlankerField, "Invalid Screen Blanker. Please " + "enter an integer between 0 and 30.");
                    isOk = false;
                } else if (!icardDialog.isInRange(logoutTimeoutField, 0, 180)) {
                    IcardDialog.showMessage(logoutTimeoutField, "Invalid Logout Timeout. Please " + "enter an integer between 0 and 180.");
                    isOk = false;
                }
                if (isOk == true) {

                    // The combo index is converted to the device language code; showOsdProfile
                    // uses the reverse mapping, so the combo item order must match both mappers.
                    profile.OSDProfCfg.OSDLangId = (byte) CRfbClient.mapIndexToOsdCode(languageCombo.getSelectedIndex());

                    // The hotkey is held in bit value 4 (Ctrl) and bit value 8 (Alt) of
                    // HotKeyMode, with other bits kept; e.g. 0x09 with Ctrl chosen becomes 0x01
                    // after clearing 8, then 0x05 after setting 4.
                    int idx = osdHotkeyCombo.getSelectedIndex();
                    if (idx == 0) // Default
                    {
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode & (~8));
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode & (~4));
                    } else if (idx == 1) // Ctrl
                    {
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode & (~8));
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode | 4);
                    } else if (idx == 2) // Alt
                    {
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode & (~4));
                        profile.OSDProfCfg.HotKeyMode = (byte) (profile.OSDProfCfg.HotKeyMode | 8);
                    }

                    int idDposIdx = idDisplayCombo.getSelectedIndex();
                    // The low nibble of OsdPidMode is replaced by the combo index and the high
                    // nibble kept; e.g. 0x31 with index 2 gives 0x30 then 0x32.
                    profile.OSDProfCfg.OsdPidMode = (byte) (profile.OSDProfCfg.OsdPidMode & ~0x0f);
                    profile.OSDProfCfg.OsdPidMode = (byte) (profile.OSDProfCfg.OsdPidMode | (idDposIdx));

                    // Parsing cannot fail here because isInRange already accepted the field; the
                    // byte cast keeps 0..255 as its bit pattern, e.g. 200 is stored as -56 and
                    // read back as 200 via & 0xff.
                    profile.OSDProfCfg.PtIDispDuration = (byte) (Integer.parseInt(idDurationField.getText()));

                    int scanMode = scanSelectCombo.getSelectedIndex();
                    // Same nibble scheme as the ID display: the high nibble of zPosit_scanMd is
                    // kept and the scan combo index 0..3 goes into the low nibble.
                    profile.OSDProfCfg.zPosit_scanMd = (byte) (profile.OSDProfCfg.zPosit_scanMd & 0xf0);
                    profile.OSDProfCfg.zPosit_scanMd = (byte) (profile.OSDProfCfg.zPosit_scanMd | scanMode);

                    profile.OSDProfCfg.ScanDuration = (byte) (Integer.parseInt(scanDurationField.getText()));
                    profile.OSDProfCfg.ScreenBlank = (byte) (Integer.parseInt(screenBlankerField.getText()));
                    profile.OSDProfCfg.LogoutTimeout = (byte) (Integer.parseInt(logoutTimeoutField.getText()));

                    // Bit 0 of RemoteConfig is cleared for Auto Detect and set for Java Client;
                    // showOsdProfile decodes it the same way.
                    if (autoDetectRadio.isSelected()) {
                        profile.OSDProfCfg.RemoteConfig = (byte) (profile.OSDProfCfg.RemoteConfig & (~1));
                    } else {
                        profile.OSDProfCfg.RemoteConfig = (byte) (profile.OSDProfCfg.RemoteConfig | 1);
                    }

                    // Bit 1 of RemoteConfig is cleared for Hide and set for Show the welcome
                    // message.
                    if (hideRadio.isSelected()) {
                        profile.OSDProfCfg.RemoteConfig = (byte) (profile.OSDProfCfg.RemoteConfig & (~2));
                    } else {
                        profile.OSDProfCfg.RemoteConfig = (byte) (profile.OSDProfCfg.RemoteConfig | 2);
                    }
                    // The config is only sent when the edited OSDProfCfg is not equal to
                    // OSDProfCfg2; send errors are only printed, and the user sees no message.
                    if (!profile.OSDProfCfg.equals(profile.OSDProfCfg2)) {
                        try {
                            ClientFrame.m_rfb.sendOsdConfig();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });

        preferencesPanel.add(saveSettingsButton);
        saveSettingsButton.setBounds(390, 510, 110, 23);

        deviceSettingPanel.setBorder(BorderFactory.createTitledBorder("Device Setting"));
        deviceSettingPanel.setLayout(null);

        languageLabel.setText("Language");
        deviceSettingPanel.add(languageLabel);
        languageLabel.setBounds(20, 20, 250, 20);

        // Item order matters: the selected index is passed to mapIndexToOsdCode on save and set
        // from mapOsdCodeToIndex on load.
        languageCombo.setModel(new DefaultComboBoxModel(new String[]{"Auto", "English ", "Deutsch ",
                    "日本語 ", "简体中文 ", "繁體中文 ", "Français ", "Русский ", "Español "}));
        deviceSettingPanel.add(languageCombo);
        languageCombo.setBounds(280, 20, 245, 25);

        osdHotkeyLabel.setText("OSD Hotkey");
        osdHotkeyLabel.setIconTextGap(1);
        deviceSettingPanel.add(osdHotkeyLabel);
        osdHotkeyLabel.setBounds(20, 50, 250, 20);

        // Indexes 0, 1 and 2 correspond to the Default, Ctrl and Alt branches of the save handler
        // and the decoding in showOsdProfile.
        osdHotkeyCombo.setModel(new DefaultComboBoxModel(new String[]{"[Scroll Lock][Scroll Lock]",
                    "[Ctrl][Ctrl]", "[Alt][Alt]"}));
        osdHotkeyCombo.setPreferredSize(new Dimension(56, 18));
        deviceSettingPanel.add(osdHotkeyCombo);
        osdHotkeyCombo.setBounds(280, 50, 245, 25);

        idDisplayLabel.setText("ID Display");
        deviceSettingPanel.add(idDisplayLabel);
        idDisplayLabel.setBounds(20, 80, 250, 20);

        // The index 0..2 is written directly into the low nibble of OsdPidMode, so the order of
        // these items is the stored value.
        idDisplayCombo.setModel(new DefaultComboBoxModel(new String[]{"Port Number + Port Name",
                    "Port Number", "Port Name"}));
        idDisplayCombo.setPreferredSize(new Dimension(56, 18));
        deviceSettingPanel.add(idDisplayCombo);
        idDisplayCombo.setBounds(280, 80, 245, 25);

        idDurationLabel.setText("ID Duration");
        deviceSettingPanel.add(idDurationLabel);
        idDurationLabel.setBounds(20, 110, 250, 20);

        // Placeholder text; showOsdProfile overwrites all four numeric fields at the end of the
        // constructor.
        idDurationField.setText("jTextField1");
        deviceSettingPanel.add(idDurationField);
        idDurationField.setBounds(280, 110, 245, 25);

        scanSelectLabel.setText("Scan Select");
        deviceSettingPanel.add(scanSelectLabel);
        scanSelectLabel.setBounds(20, 140, 250, 20);

        // The index 0..3 is stored directly as the low nibble of zPosit_scanMd.
        scanSelectCombo.setModel(new DefaultComboBoxModel(new String[]{"All", "Quick View",
                    "Power On", "Quick View + Power On"}));
        scanSelectCombo.setPreferredSize(new Dimension(56, 18));
        deviceSettingPanel.add(scanSelectCombo);
        scanSelectCombo.setBounds(280, 140, 245, 25);

        scanDurationLabel.setText("Scan Duration");
        deviceSettingPanel.add(scanDurationLabel);
        scanDurationLabel.setBounds(20, 170, 250, 20);

        scanDurationField.setText("jTextField1");
        deviceSettingPanel.add(scanDurationField);
        scanDurationField.setBounds(280, 170, 245, 25);

        screenBlankerJLabel.setText("Screen Blanker");
        deviceSettingPanel.add(screenBlankerJLabel);
        screenBlankerJLabel.setBounds(20, 200, 250, 20);

        screenBlankerField.setText("jTextField1");
        deviceSettingPanel.add(screenBlankerField);
        screenBlankerField.setBounds(280, 200, 245, 25);

        logoutTimeoutLabel.setText("Logout Timeout");
        deviceSettingPanel.add(logoutTimeoutLabel);
        logoutTimeoutLabel.setBounds(20, 230, 250, 20);

        logoutTimeoutField.setText("jTextField1");
        deviceSettingPanel.add(logoutTimeoutField);
        logoutTimeoutField.setBounds(280, 230, 245, 25);

        logoutTimeoutUnitLabel = new JLabel();
        logoutTimeoutUnitLabel.setText("min");
        deviceSettingPanel.add(logoutTimeoutUnitLabel);
        logoutTimeoutUnitLabel.setBounds(540, 235, 100, 14);

        viewerLabel.setText("Viewer");
        deviceSettingPanel.add(viewerLabel);
        viewerLabel.setBounds(20, 260, 250, 20);

        // Each button group makes its pair mutually exclusive; the save handler reads only
        // autoDetectRadio and hideRadio, so the partner button stands for the set bit.
        viewerButtonGroup.add(autoDetectRadio);
        autoDetectRadio.setText("Auto Detect");
        deviceSettingPanel.add(autoDetectRadio);
        autoDetectRadio.setBounds(280, 260, 180, 20);

        viewerButtonGroup.add(javaClientRadio);
        javaClientRadio.setText("Java Client");
        deviceSettingPanel.add(javaClientRadio);
        javaClientRadio.setBounds(470, 260, 170, 23);

        welcomeMessageLabel.setText("Welcome Message");
        deviceSettingPanel.add(welcomeMessageLabel);
        welcomeMessageLabel.setBounds(20, 290, 250, 20);

        welcomeButtonGroup.add(hideRadio);
        hideRadio.setText("Hide");
        deviceSettingPanel.add(hideRadio);
        hideRadio.setBounds(280, 290, 180, 20);

        welcomeButtonGroup.add(showRadio);
        showRadio.setText("Show");
        deviceSettingPanel.add(showRadio);
        showRadio.setBounds(470, 290, 170, 20);

        screenBlankerUnitLabel.setText("min");
        deviceSettingPanel.add(screenBlankerUnitLabel);
        screenBlankerUnitLabel.setBounds(540, 205, 110, 14);

        scanDurationUnitLabel.setText("sec");
        deviceSettingPanel.add(scanDurationUnitLabel);
        scanDurationUnitLabel.setBounds(540, 175, 90, 14);

        idDurationUnitLabel.setText("sec");
        deviceSettingPanel.add(idDurationUnitLabel);
        idDurationUnitLabel.setBounds(540, 115, 110, 14);

        // The device settings box sits below the password box; both share the User Preferences
        // tab.
        preferencesPanel.add(deviceSettingPanel);
        deviceSettingPanel.setBounds(10, 175, 680, 320);

        passwordPanel.setBorder(BorderFactory.createTitledBorder("Password"));
        passwordPanel.setLayout(null);

        oldPasswordLabel.setText("Old Password");
        passwordPanel.add(oldPasswordLabel);
        oldPasswordLabel.setBounds(20, 40, 250, 20);

        newPasswordLabel.setText("New Password");
        newPasswordLabel.setPreferredSize(new Dimension(65, 14));
        passwordPanel.add(newPasswordLabel);
        newPasswordLabel.setBounds(20, 70, 250, 20);

        confirmPasswordLabel.setText("Confirm Password");
        passwordPanel.add(confirmPasswordLabel);
        confirmPasswordLabel.setBounds(20, 100, 250, 20);
        oldPasswordField.setFocusTraversalPolicyProvider(true);

        passwordPanel.add(oldPasswordField);
        oldPasswordField.setBounds(280, 40, 245, 25);

        passwordPanel.add(newPasswordField);
        newPasswordField.setBounds(280, 70, 245, 25);

        passwordPanel.add(confirmPasswordField);
        confirmPasswordField.setBounds(280, 100, 245, 25);

        preferencesPanel.add(passwordPanel);
        passwordPanel.setBounds(10, 5, 680, 140);

        tabbedPane.addTab("User Preferences", preferencesPanel);

        sessionPanel.setLayout(null);

        sessionTable.setModel(m_SessionTableModel);
        sessionScrollPane.setViewportView(sessionTable);

        sessionPanel.add(sessionScrollPane);
        sessionScrollPane.setBounds(10, 10, 670, 480);

        refreshButton.setText("Refresh");
        refreshButton.setMargin(new Insets(2, 4, 2, 4));
        refreshButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                try {
                    // Request 130 is also sent when the Sessions tab is entered; this handler
                    // itself does not change the session table.
                    ClientFrame.m_rfb.sendRequest(130);
                } catch (Exception e) {
                    System.out.println("Failed to send Msg 0x82");
                }
            }
        });

        sessionPanel.add(refreshButton);
        refreshButton.setBounds(430, 500, 140, 23);

        endSessionButton.setText("End Session");
        endSessionButton.setMargin(new Insets(2, 4, 2, 4));
        endSessionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // getSelectedRow returns -1 when nothing is selected, so at least one row is
                // required before any message is built.
                int row = sessionTable.getSelectedRow();
                if (row == -1) {
                    IcardDialog.showMessage(endSessionButton, "No Session is selected!");
                    return;
                }
                int rowsCount = sessionTable.getSelectedRowCount();
                // Layout is a 2-byte little-endian count followed by a 4-byte little-endian
                // session id per selected row; e.g. 3 rows give 14 bytes with ids at offsets 2, 6
                // and 10.
                byte[] buf = new byte[2 + rowsCount * 4];
                CTools.putShortLittle(buf, 0, rowsCount);

                int[] selRows = sessionTable.getSelectedRows();
                for (int n = 0; n < selRows.length; n++) {
                    byte clientTypeID = m_SessionTableModel.getClientTypeId(selRows[n]);
                    // If any selected session has client type bit 0x80 set, the whole request is
                    // abandoned before sending, even for the other rows.
                    if ((clientTypeID & 0x80) != 0) {
                        IcardDialog.showMessage(endSessionButton, "The current session can't be end!");
                        return;
                    }
                    CTools.putIntLittle(buf, 2 + 4 * n, m_SessionTableModel.getSessionId(selRows[n]));
                }
                try {
                    ClientFrame.m_rfb.sendPortData(buf);
                } catch (Exception e) {
                    System.out.println("Failed to send Msg 0x72");
                }
            }
        });

        sessionPanel.add(endSessionButton);
        endSessionButton.setBounds(240, 500, 140, 23);

        tabbedPane.addTab("Sessions", sessionPanel);

        accessPanel.setPreferredSize(new Dimension(600, 500));
        accessPanel.setLayout(null);

        accessTable.setModel(m_AccessTableModel);
        accessTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                // Edits always apply to the current station and port held statically by
                // IcardDialog, and stay in memory until the Access Right Save button is used.
                int destStation = IcardDialog.m_currentStation;
                int destPort = IcardDialog.m_currentPort;
                int cols = accessTable.getColumnCount();
                int col = accessTable.getSelectedColumn();
                int row = accessTable.getSelectedRow();
                // Two columns means the per-port view set by updateAccessTable; clicking the
                // second column cycles the level 0, 1, 2 and back, e.g. 2 becomes (2+1)%3 = 0.
                if (cols == 2) {
                    if (col == 1) {
                        int level = ClientFrame.m_rfb.getAccessLevel(destStation, destPort, row);
                        level = (level + 1) % 3;
                        ClientFrame.m_rfb.setAccessLevel(destStation, destPort, row, level);
                        m_AccessTableModel.fireTableRowsUpdated(row, row);
                    }
                } else {
                    // In the per-user view, column 1 toggles the user's config right and column 2
                    // the view-log right in the profile's bit sets, indexed by table row.
                    if (col == 1) {
                        boolean isConfig = ClientFrame.m_rfb.m_iCard.userConfig.get(row);
                        ClientFrame.m_rfb.m_iCard.userConfig.set(row, !isConfig);
                        // Firing the row update makes the table re-read that row from the model so
                        // the new value shows at once.
                        m_AccessTableModel.fireTableRowsUpdated(row, row);
                    } else if (col == 2) {
                        boolean isViewLog = ClientFrame.m_rfb.m_iCard.userViewlog.get(row);
                        ClientFrame.m_rfb.m_iCard.userViewlog.set(row, !isViewLog);
                        m_AccessTableModel.fireTableRowsUpdated(row, row);
                    }
                }
            }
        });
        accessScrollPane.setViewportView(accessTable);

        accessPanel.add(accessScrollPane);
        accessScrollPane.setBounds(12, 10, 670, 490);

        accessSaveButton.setText("Save");
        accessSaveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The column count tells which view is active: two columns save per-port access
                // levels, otherwise the per-user config and log rights.
                int cols = accessTable.getColumnCount();
                if (cols == 2) {
                    // update the port
                    int userCount = ClientFrame.m_rfb.config.users.size();
                    byte[][] access = ClientFrame.m_rfb.m_iCard.Access;
                    byte[][] access2 = ClientFrame.m_rfb.m_iCard.Access2;

                    // For a logged-in user id below 64, the port tree is redrawn when that user's
                    // 64-byte Access row differs from Access2, since their own visible ports
                    // changed.
                    if (ClientFrame.m_rfb.m_iCard.userID < 64) {
                        if (!CTools.memcmp(access[ClientFrame.m_rfb.m_iCard.userID], 0, access2[ClientFrame.m_rfb.m_iCard.userID], 0, 16 * 4)) {
                            icardDialog.m_portTreeDlg.showTree();
                        }
                    }
                    try {
                        ClientFrame.m_rfb.sendAllUserAccess();
                    } catch (Exception ex) {
                        Logger.getLogger(PortAccessDlg.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // Copies the bit sets back into each user's flag, setting or clearing
                    // SYS_USER_FLAG_CONFIG and SYS_USER_FLAG_LOG while keeping all other flag
                    // bits.
                    Vector vUsers = ClientFrame.m_rfb.config.users;
                    for (int i = 0; i < vUsers.size(); i++) {
                        UserInfo userInfo = (UserInfo) vUsers.elementAt(i);
                        int flag = userInfo.getFlag();
                        if (ClientFrame.m_rfb.m_iCard.userConfig.get(i)) {
                            flag = flag | CRfbClient.SYS_USER_FLAG_CONFIG;
                        } else {
                            flag = flag & (~CRfbClient.SYS_USER_FLAG_CONFIG);
                        }
                        if (ClientFrame.m_rfb.m_iCard.userViewlog.get(i)) {
                            flag = flag | CRfbClient.SYS_USER_FLAG_LOG;
                        } else {
                            flag = flag & (~CRfbClient.SYS_USER_FLAG_LOG);
                        }
                        userInfo.setFlag(flag);
                    }
                    icardDialog.saveUserAccess();
                }
                // Marking the edits as saved stops the tab selection model from discarding them
                // when the user leaves the Access Right tab.
                icardDialog.accessSaved = true;
            }
        });

        accessPanel.add(accessSaveButton);
        accessSaveButton.setBounds(480, 510, 110, 23);

        tabbedPane.addTab("Access Right", accessPanel);

        add(tabbedPane);
        tabbedPane.setBounds(0, 0, 700, 580);

        tabbedPane.getAccessibleContext().setAccessibleName("Access");

        final PortAccessDlg self = this;

        // Remote users cannot change the password, so all password inputs and the Save button are
        // disabled.
        if (ClientFrame.m_rfb.isRemoteUser) {
            // change password            
            self.oldPasswordField.setEnabled(false);
            self.newPasswordField.setEnabled(false);
            self.confirmPasswordField.setEnabled(false);
            self.passwordSaveButton.setEnabled(false);
        }
        // Password inputs are capped at UserInfo.MAX_PASS_LEN; the numeric fields get lengths 3
        // and 2, matching the digit counts of the ranges checked on save (255, 180, 30).
        self.oldPasswordField.setDocument(new DocumentSizeFilter(UserInfo.MAX_PASS_LEN, 0));
        self.newPasswordField.setDocument(new DocumentSizeFilter(UserInfo.MAX_PASS_LEN, 0));
        self.confirmPasswordField.setDocument(new DocumentSizeFilter(UserInfo.MAX_PASS_LEN, 0));
        self.idDurationField.setDocument(new DocumentSizeFilter(3, 2));
        self.scanDurationField.setDocument(new DocumentSizeFilter(3, 2));
        self.screenBlankerField.setDocument(new DocumentSizeFilter(2, 2));
        self.logoutTimeoutField.setDocument(new DocumentSizeFilter(3, 2));

        ((JLabel) self.sessionTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
        ((JLabel) self.accessTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);

        ((JLabel) self.connectionTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
        // Fills the connection table from the current station and port data before its display
        // settings are applied.
        createTableContents();

        // Single selection keeps the lead selection index in the double-click handler equal to the
        // clicked row.
        connectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connectionTable.setRowHeight(20);

        accessTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accessTable.setRowHeight(20);
        sessionTable.setRowHeight(20);

        accessTable.setShowGrid(false);
        sessionTable.setShowGrid(false);
        connectionTable.setShowGrid(false);

        // Registers the connection panel with the shared translater so its texts follow the chosen
        // language.
        ClientFrame.translater.addContainer(connectionPanel);

        // Seeds the userConfig and userViewlog bit sets from the user flags before the access tab
        // can show or edit them.
        initializeUserConfigLog();

        // Every tab change, including programmatic ones, passes through here; the side effects run
        // before super, so getSelectedIndex still returns the tab being left.
        DefaultSingleSelectionModel ddm = new DefaultSingleSelectionModel() {

            @Override
            public void setSelectedIndex(int index) {
                int oldIndex = tabbedPane.getSelectedIndex();

                // Entering Sessions (index 2) asks for fresh session data with request 130.
                if (index == 2) {
                    try {
                        ClientFrame.m_rfb.sendRequest(130);
                    } catch (Exception e) {
                        System.out.println("Failed to send Msg 0x82");
                    }
                }

                // Entering Access Right (index 3) starts a new unsaved edit and flags the access
                // tab as active in the owning dialog.
                if (index == 3) {
                    icardDialog.accessSaved = false;
                    icardDialog.accessTabActive = true;
                }
                // discard non-confirmed access
                if (oldIndex == 3 && index != oldIndex) {
                    // Leaving the access tab without saving rolls the edits back through
                    // discardAccessChanges, then reloads the config and log bits from the user
                    // flags.
                    if (!icardDialog.accessSaved) {
                        icardDialog.accessSaved = true;
                        IcardDialog.discardAccessChanges();
                    }
                    icardDialog.accessTabActive = false;
                    initializeUserConfigLog();
                }
                // Entering User Preferences reloads every field from the profile, which drops
                // unsaved edits and clears the password fields.
                if (index == 1) {
                    CiCardOSDProfile profile = ClientFrame.m_rfb.m_iCard;
                    showOsdProfile(profile);
                }
                // Entering Connection refreshes the port information panel so it is current if tab
                // 0 is showing it.
                if (index == 0) {
                    m_portInforPanel.setportInfor();
                }
                super.setSelectedIndex(index);
            }
        };

        tabbedPane.setModel(ddm);
        // The new model starts with no tab selected; select Connection through it.
        setTabbedPaneSelectedPage(0);
        // The checks below use tab positions, so after these removals only indexes 0 and 1 exist
        // and the index 2 and 3 hooks in the selection model never fire.
        CiCardOSDProfile profile = ClientFrame.m_rfb.m_iCard;
        if ((ClientFrame.m_rfb.m_dwFlag & CRfbClient.SYS_USER_FLAG_USER_MGT) == 0) {
            // Without the user management flag both Sessions and Access Right go: removing index 2
            // drops Sessions, then Access Right shifts to 2 and the second call removes it.
            tabbedPane.remove(2);
            tabbedPane.remove(2);
        }
        // Loads the OSD profile into the preferences fields, replacing the placeholder text set
        // during layout.
        showOsdProfile(profile);
    }

    /**
     * Reverses the save handler, decoding each packed profile byte into its combo, field or radio
     * button, and clearing the three password fields.
     */
    final void showOsdProfile(CiCardOSDProfile profile) {
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");

        languageCombo.setSelectedIndex(CRfbClient.mapOsdCodeToIndex(profile.OSDProfCfg.OSDLangId));

        // Bits 4 and 8 are combined and shifted right by 2: 4 gives 1 (Ctrl), 8 gives 2 (Alt), and
        // 0 or both set (12 gives 3) fall back to index 0.
        int val = profile.OSDProfCfg.HotKeyMode & 4;
        val |= (profile.OSDProfCfg.HotKeyMode & 8);
        val = val >> 2;

        if (val == 2) {
            osdHotkeyCombo.setSelectedIndex(2);
        } else if (val == 1) {
            osdHotkeyCombo.setSelectedIndex(1);
        } else {
            osdHotkeyCombo.setSelectedIndex(0);
        }

        // Low nibble values 3..15 match no item, so the combo keeps its previous selection.
        int idDpos = profile.OSDProfCfg.OsdPidMode & 0x0f;
        if (idDpos >= 0 && idDpos <= 2) {
            idDisplayCombo.setSelectedIndex(idDpos);
        }
        // & 0xff turns the signed byte back into 0..255, e.g. a stored -56 shows as 200.
        idDurationField.setText(((profile.OSDProfCfg.PtIDispDuration) & 0xff) + "");

        int scanMode = profile.OSDProfCfg.zPosit_scanMd & 0x0f;
        // Only scan modes 0..3 match a combo item; other low nibble values leave the selection
        // unchanged.
        if (scanMode >= 0 && scanMode <= 3) {
            scanSelectCombo.setSelectedIndex(scanMode);
        }
        scanDurationField.setText((profile.OSDProfCfg.ScanDuration & 0xff) + "");
        screenBlankerField.setText((profile.OSDProfCfg.ScreenBlank & 0xff) + "");
        logoutTimeoutField.setText((profile.OSDProfCfg.LogoutTimeout & 0xff) + "");

        if ((profile.OSDProfCfg.RemoteConfig & 1) != 0) {
            javaClientRadio.setSelected(true);
        } else {
            autoDetectRadio.setSelected(true);
        }
        if ((profile.OSDProfCfg.RemoteConfig & 2) != 0) {
            showRadio.setSelected(true);
        } else {
            hideRadio.setSelected(true);
        }
    }

    /**
     * First resets 64 entries (config off, view-log on), then for each user at vector index i sets
     * config when SYS_USER_FLAG_CONFIG is present and clears view-log when SYS_USER_FLAG_LOG is
     * absent.
     */
    public void initializeUserConfigLog() {
        Vector vUsers = ClientFrame.m_rfb.config.users;
        ClientFrame.m_rfb.m_iCard.userConfig.set(0, 64, false);
        ClientFrame.m_rfb.m_iCard.userViewlog.set(0, 64, true);

        for (int i = 0; i < vUsers.size(); i++) {
            UserInfo userInfo = (UserInfo) vUsers.elementAt(i);
            int flag = userInfo.getFlag();
            if ((flag & CRfbClient.SYS_USER_FLAG_CONFIG) != 0) {
                ClientFrame.m_rfb.m_iCard.userConfig.set(i, true);
            }
            if ((flag & CRfbClient.SYS_USER_FLAG_LOG) == 0) {
                ClientFrame.m_rfb.m_iCard.userViewlog.set(i, false);
            }
        }
    }

    /**
     * Clears the table and walks stations 0..15; the loop ends at the first station whose port
     * count is 0. Station 0 is named from the host name, the others from getDeviceMsg, and each
     * port with access becomes one row.
     */
    public void createTableContents() {
        m_tableModel.deleteAll();
        // e.g. portNo {8, 4, 0, ...} yields up to 12 rows, and stations from 2 on are never
        // visited even if later counts are non-zero.
        for (int i = 0; i < 16 && ClientFrame.m_rfb.m_iCard.portNo[i] != 0; i++) {
            String stationName = "";
            if (i == 0) {
                stationName = CTools.getStringName(ClientFrame.m_rfb.config.hostName);
            } else {
                stationName = ClientFrame.m_rfb.getDeviceMsg(i);
            }

            // A count that is negative or above 16 skips just that station, and the loop moves on
            // to the next one.
            if (ClientFrame.m_rfb.m_iCard.portNo[i] <= 0
                    || ClientFrame.m_rfb.m_iCard.portNo[i] > 16) {
                continue;
            }
            for (int j = 0; j < ClientFrame.m_rfb.m_iCard.portNo[i]; j++) {
                if (!ClientFrame.m_rfb.hasPortAccess(i, j)) {
                    continue;
                }
                String portName = ClientFrame.m_rfb.m_iCard.PortName[i][j];
                String status = "";
                // Only a power status of exactly 1 counts as Online; every other value is shown as
                // Offline.
                if (ClientFrame.m_rfb.getPowerStatus(i, j) == 1) {
                    status = "Online";
                } else {
                    status = "Offline";
                }
                PortInformation row = new PortInformation(i, j, portName,
                        stationName, status, "Connect");

                m_tableModel.addRow(row);
            }
        }
    }

    /**
     * If tab 0 is showing, the visibility of the two candidate panels is toggled; otherwise the
     * current tab 0 component is hidden, and in both cases the chosen panel then becomes tab 0's
     * content.
     */
    public void showPortInformationPanel(boolean isShow) {
        int selectIndex = tabbedPane.getSelectedIndex();
        if (selectIndex == 0) {
            if (isShow) {
                m_portInforPanel.setVisible(true);
                connectionPanel.setVisible(false);
            } else {
                connectionPanel.setVisible(true);
                m_portInforPanel.setVisible(false);
            }
        } else {
            Component component = tabbedPane.getComponentAt(0);
            component.setVisible(false);
        }

        if (isShow) {
            m_portInforPanel.setportInfor();
            tabbedPane.setComponentAt(0, m_portInforPanel);
        } else {
            tabbedPane.setComponentAt(0, connectionPanel);
        }

        // Only users with the user management flag have the access tab, so only then is its table
        // switched between views.
        if ((ClientFrame.m_rfb.m_dwFlag & CRfbClient.SYS_USER_FLAG_USER_MGT) != 0) {
            updateAccessTable(isShow);
        }
    }

    /**
     * With isPortAccess true, the columns become the localized "Name" and "Access", giving the
     * two-column count that sends the click and save handlers into their per-port branch; false
     * hides the table, its scroll pane and Save.
     */
    public void updateAccessTable(boolean isPortAccess) {
        int columnCount = m_AccessTableModel.getColumnCount();
        if (isPortAccess) {
            String[] columnNames = new String[]{"Name", "Access"};
            for (int i = 0; i < columnNames.length; i++) {
                columnNames[i] = ResourceManager.getInstance().getString(columnNames[i]);
            }
            m_AccessTableModel.setColumnData(columnNames);
            accessTable.setVisible(true);
            accessScrollPane.setVisible(true);
            accessSaveButton.setVisible(true);
        } else {
            accessTable.setVisible(false);
            accessScrollPane.setVisible(false);
            accessSaveButton.setVisible(false);
        }
    }

    /**
     * Because it goes through tabbedPane, the custom selection model's per-tab refresh hooks run
     * here as they do for a user click.
     */
    public void setTabbedPaneSelectedPage(int index)
    {
        tabbedPane.setSelectedIndex(index);
    }
}
