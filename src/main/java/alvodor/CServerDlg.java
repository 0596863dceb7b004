/*
 * Shows a login window that finds servers on the local network over UDP and connects to one of
 * them. A background PingThread sends a fixed 8-byte datagram to port 8000 and decodes each reply
 * into a DeviceInfo. It hands each reply to updateDevice on the event thread, which merges it into
 * the shared devices Vector that MyTableModel displays. Selecting a row copies its IP and port
 * into the fields. Login, or Enter on the table, validates the port, saves host and port through
 * ClientFrame.m_opt, then connects and logs in through ClientFrame.m_rfb before toggling the
 * buttons. Closing the window clears running, which ends the discovery loop.
 */
package alvodor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Uses an absolute (null) layout built in initComponents; the constructor then adjusts close
 * handling, key bindings and column widths, and starts discovery.
 */
public class CServerDlg extends javax.swing.JFrame
{

    /**
     * Always this window itself, kept so the ping thread's timeout handler can ask whether the
     * window is currently active.
     */
    JFrame frame;
    JTextField ipField;
    JTextField portField;
    JButton loginButton;

    /**
     * One discovered server: the name and port come from the reply payload, the ip from the
     * sender's address, and the optional alias from a later part of the payload.
     */
    class DeviceInfo
    {
        String name;
        String ip;
        String port;
        String alias;
        /**
         * Milliseconds from System.currentTimeMillis, set when the entry is added or refreshed;
         * updateDevice drops entries more than 5000 ms old.
         */
        long lastSeen;
    }
    /**
     * The third header is a single space, and getValueAt returns null for that column, so it is a
     * blank filler column that the constructor widens to take the leftover width.
     */
    final String[] columnNames =
    {
        "Name",
        "IP",
        " "
    };

    /**
     * Reads rows straight from the shared devices Vector rather than from DefaultTableModel's own
     * storage, so changes to that Vector only appear after fireTableDataChanged.
     */
    class MyTableModel extends DefaultTableModel
    {

        private Vector devices;

        MyTableModel(Vector devices)
        {
            // The devices field stays null until super returns, which is why getRowCount and
            // getValueAt check it for null.
            super(columnNames, 0);
            this.devices = devices;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Read-only; rows change only through updateDevice or through the clear done when the
            // port is invalid.
            return false;
        }

        @Override
        public int getRowCount()
        {
            if (devices == null)
            {
                return 0;
            }
            else
            {
                return devices.size();
            }
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            if (devices == null)
            {
                return null;
            }

            Object obj;
            DeviceInfo data;

            obj = devices.get(row);
            if (obj != null)
            {
                data = (DeviceInfo) obj;
                if (col == 0)
                {
                    return data.name;
                }
                else
                    if (col == 1)
                    {
                        if (data.alias == null || data.alias.equals(""))
                            return data.ip;
                        else
                            return data.ip+" ["+data.alias+"]";
                    }
            }

            return null;
        }
    }

    /**
     * Shared by the table model, updateDevice, the selection listener and the timeout handler;
     * every one of them touches it on the event thread.
     */
    Vector devices = new Vector();
    MyTableModel tableModel = new MyTableModel(this.devices);
    boolean running;
    /**
     * Last port value that validatePort parsed, starting at -1, so the first invalid value it sees
     * always differs and is reported.
     */
    private int parsedPort = -1;

    /**
     * Bound to TAB and shift-TAB on the table so those keys move focus out of the table instead of
     * between cells; the event source is cast to JTable because it is only installed on
     * serverTable.
     */
    class TabAction extends AbstractAction
    {

        private boolean forward;

        public TabAction(boolean forward)
        {
            this.forward = forward;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            JTable table = (JTable) e.getSource();
            if (forward)
            {
                table.transferFocus();
            }
            else
            {
                table.transferFocusBackward();
            }
        }
    }

    class PingThread extends Thread
    {

        private DatagramSocket socket;
        /**
         * Replies longer than 256 bytes are cut to this size by DatagramSocket.receive.
         */
        private byte[] receiveBuffer = new byte[256];
        private byte[] pingBuffer = new byte[8];
        private DatagramPacket receivePacket;
        private DatagramPacket pingPacket;
        private CServerDlg dialog;

        public PingThread(CServerDlg dlg)
        {
            this.dialog = dlg;
        }

        /**
         * Refills the eight payload bytes on each call, then sends pingPacket, which wraps
         * pingBuffer; an IOException is only logged, so the caller's loop goes on.
         */
        private void sendPing()
        {
            try
            {
                pingBuffer[0] = 'I';
                pingBuffer[1] = 'P';
                pingBuffer[2] = '8';
                pingBuffer[3] = '0';
                pingBuffer[4] = '0';
                pingBuffer[5] = '0';
                // The last two payload bytes are always zero.
                pingBuffer[7] = pingBuffer[6] = 0;
                socket.send(pingPacket);
            }
            catch (IOException ex)
            {
                Logger.getLogger(CServerDlg.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        @Override
        public void run()
        {
            DeviceInfo data;
            InetAddress address;
            byte buffer[];
            byte addr[];
            int len;
            int port;
            int port2;
            InetAddress bcAddr;

            try
            {
                // Bound to a free local port, which is where the replies come back.
                socket = new DatagramSocket();

                // -Dalvodor.discovery=<address> sends the ping there instead of broadcasting it.
                bcAddr = InetAddress.getByName(System.getProperty("alvodor.discovery", "255.255.255.255"));
                // The address and port given here are replaced by each receive with those of the
                // sender, which is what getAddress reads below.
                receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length, bcAddr, 8000);
                pingPacket = new DatagramPacket(pingBuffer, pingBuffer.length, bcAddr, 8000);

                socket.setBroadcast(true);
                socket.setSoTimeout(5000);
                sendPing();

                // running is only rechecked after a reply or a timeout, so the loop can take about
                // 5 seconds to end after the window closes.
                while (dialog.running)
                {
                    try
                    {
                        // Block until a datagram is received.
                        CTools.memset(receiveBuffer, 0, receiveBuffer.length, 0);
                        // Sets the packet length to the size of the datagram, at most 256.
                        socket.receive(receivePacket);
                        address = receivePacket.getAddress();
                        // getData returns receiveBuffer itself, which is 256 bytes long.
                        buffer = receivePacket.getData();
                        addr = address.getAddress();
                        len = receivePacket.getLength();
                        data = new DeviceInfo();
                        // Decode device name.
                        data.name = CTools.convert2String(buffer, 0, 20);
                        // The IP comes from the sender's address, not from the payload.
                        data.ip = CTools.convertIP2String(addr, 0);
                        // The port is read from payload offset 24 through CTools.getIntLittle and
                        // stored as a decimal string, which updateDevice compares with the port
                        // field's text.
                        port = CTools.getIntLittle(buffer, 24);
                        port2 = CTools.getIntLittle(buffer, 28);
                        // Port.
                        data.port = Integer.toString(port);
                        // Alias
                        if (buffer.length > 40)
                            data.alias = CTools.convert2String(buffer, 40, 48);
                        else
                            data.alias = null;
                        // Stale entries are pruned only here, so the list changes only when some
                        // reply arrives. The list and the table belong to the event thread.
                        final DeviceInfo reply = data;
                        // The DeviceInfo is copied to a final local so the Runnable can use it
                        // later on the event thread.
                        EventQueue.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                updateDevice(reply);
                            }
                        });
                    }
                    catch (SocketTimeoutException ex)
                    {
                        // On timeout, the ping is re-sent only while this window is active. A bad
                        // port empties the list instead. Both run on the event thread.
                        EventQueue.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Pings are only resent while this window is the active one;
                                // replies are still handled whether or not it is active.
                                if (frame.isActive())
                                {
                                    // Passing false means a bad port is reported once per distinct
                                    // value. Repeated timeouts with the same bad value then clear
                                    // the list silently.
                                    if (validatePort(false))
                                    {
                                        // Send ping again.
                                        sendPing();
                                    }
                                    else
                                    {
                                        // With an invalid port no reply can match the field, so
                                        // the list is emptied right away instead of waiting for
                                        // entries to go stale.
                                        devices.clear();
                                        tableModel.fireTableDataChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception ex)
            {
                // Any setup failure, or any receive error other than a timeout, ends the thread,
                // and discovery stops for the rest of the window's life.
                Logger.getLogger(CServerDlg.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * frame and running must be set before the ping thread starts, and the fields must exist
     * first, because updateDevice reads portField.
     */
    public CServerDlg()
    {
        frame = this;
        m_bCancel = true;
        running = true;
        initComponents();
        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so closing is handled only by the
        // window listeners. The one here disposes the window and exits the JVM; the one from
        // initComponents calls exitApp and clears running.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                CServerDlg.this.dispose();
                System.exit(0);
            }
        });

        // The text fields get DocumentSizeFilter documents before any text is set, so the saved
        // values loaded below go through those filters.
        ipField.setDocument(new DocumentSizeFilter(64,0));
        portField.setDocument(new DocumentSizeFilter(5,2));

        String ip = ClientFrame.m_opt.loadServer();
        String port = ClientFrame.m_opt.loadPort();
        // Falls back to port 9000 when no port was saved.
        if (port == null || port.length() == 0)
        {
            port = "9000";
        }
        ipField.setText(ip);
        portField.setText(port);
        this.setLocationRelativeTo(null);
        this.setTitle("JavaClient");
        // Enter elsewhere in the window presses Login; Enter on the table is rerouted below to
        // enterAction.
        getRootPane().setDefaultButton(loginButton);
        loginButton.requestFocus();

        // Route TAB, shift-TAB and ENTER on the table to custom actions.
        InputMap im = serverTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        KeyStroke shiftTab = KeyStroke.getKeyStroke("shift TAB");
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
        AbstractAction enterAction = new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only acts while Login is enabled, that is before a successful login, and only
                // when both fields have text; it then follows the same steps as the Login button.
                if (loginButton.isEnabled())
                {
                    if (ipField.getText().length() > 0 && portField.getText().length() > 0)
                    {
                        String host = ipField.getText();
                        String port = portField.getText();
                        if (validatePort(true))
                        {
                            ClientFrame.m_opt.saveServer(host);
                            ClientFrame.m_opt.savePort(port);

                            m_sHost = host;
                            m_nPort = Integer.parseInt(port);

                            // If the connection fails, the method returns early: m_bCancel stays
                            // true and the buttons are left unchanged.
                            if (!ClientFrame.m_rfb.connect(m_sHost, m_nPort))
                            {
                                return;
                            }

                            // Cleared as soon as the connection is up, even if the login below
                            // fails.
                            m_bCancel = false;

                            if (ClientFrame.m_rfb.login())
                            {
                                ClientFrame.getInstance().startRfb();
                                // Waits one second on the event thread after startRfb before
                                // enabling the session buttons.
                                CTools.sleep(1000);
                                switchButtonStatus(true);
                            }
                            else
                            {
                                switchButtonStatus(false);
                            }
                        }
                    }
                }
            }
        };
        Action tabAction = new TabAction(true);
        Action shiftTabAction = new TabAction(false);
        // im.get gives the action name the table binds to each keystroke. Putting a new action
        // under that name in the action map reroutes the key without editing the input map.
        serverTable.getActionMap().put(im.get(tab), tabAction);
        serverTable.getActionMap().put(im.get(shiftTab), shiftTabAction);
        serverTable.getActionMap().put(im.get(enterKey), enterAction);
        
        // Auto-resize is off so the preferred widths hold: 100 for the name column and 200 for the
        // IP column.
        serverTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn column = null;
        column = serverTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);
        column = serverTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(200);
        Rectangle rect = serverScroll.getViewportBorderBounds();
        // The filler column gets the viewport width minus 300 plus 50; for a 440-pixel viewport
        // that is 190.
        int width = rect.width - 200 - 100 + 50;
        column = serverTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(width);

        // Discovery starts only after the table model and fields exist.
        PingThread thread = new PingThread(this);
        thread.start();
        // Add components to the translater.
        ClientFrame.translater.addContainer(this.getContentPane());
        // Translate them below.
        ClientFrame.translater.translateAll();
    }

    /**
     * Accepts the port field only if it parses to 1..65535. The dialog appears when the caller
     * forces it or the value changed since the last call.
     */
    private boolean validatePort(boolean forceValidate)
    {
        boolean valid = true;
        String strText = portField.getText();
        int port = 0;

        // Empty text leaves port at 0, which counts as invalid.
        if (strText.length() > 0)
        {
            port = Integer.parseInt(strText);
        }

        if (port <= 0 || port > 65535)
        {
            valid = false;
        }

        // Example: with "70000" in the field, the first unforced call sees parsedPort -1, shows
        // the dialog and focuses the field. The next unforced call sees 70000 again and stays
        // silent, but still returns false.
        if ((port != parsedPort || forceValidate) && (!valid))
        {
            CTools.showMessageDialog(this, "Invalid service port number. Please enter an integer between 1 and 65535.",
                    "Message", JOptionPane.INFORMATION_MESSAGE);
            portField.selectAll();
            portField.requestFocus();
        }
        // Updated for valid values too, so a later change back to a bad value is reported again.
        parsedPort = port;
        return valid;
    }

    /**
     * true enables Remote View and Logout, disables Login and adds the ready message; false does
     * the reverse and empties the message list.
     */
    public void switchButtonStatus(boolean on)
    {
        if (on)
        {
            ClientFrame.getInstance();
            remoteViewButton.setEnabled(true);
            remoteViewButton.setEnabled(true);
            logoutButton.setEnabled(true);
            loginButton.setEnabled(false);

            String strMessage = ResourceManager.getInstance().getString("Server is ready.");
            ((DefaultListModel) messageList.getModel()).addElement(strMessage);
        }
        else
        {
            remoteViewButton.setEnabled(false);
            logoutButton.setEnabled(false);
            loginButton.setEnabled(true);
            ((DefaultListModel) messageList.getModel()).clear();
        }
    }

    /**
     * If the message list has anything in it, it is replaced by the single ready message; an empty
     * list is left as it is.
     */
    final void resetMessages()
    {
        DefaultListModel model = (DefaultListModel) messageList.getModel();
        if (!model.isEmpty())
        {
            model.clear();
            String strMessage = ResourceManager.getInstance().getString("Server is ready.");
            ((DefaultListModel) messageList.getModel()).addElement(strMessage);
        }
    }

    /**
     * Merges one reply into devices and prunes stale entries, then repaints the table only if
     * something was added or removed.
     */
    final void updateDevice(DeviceInfo data)
    {
        boolean matched = false;
        boolean updated = false;
        int count = devices.size();
        DeviceInfo device;
        int i;
        long time = System.currentTimeMillis();
        Vector garbage = new Vector();
        // The port field is read on every reply; replies whose port differs from it are never
        // added or refreshed, and their entries age out.
        String _port = portField.getText();

        for (i = 0; i < count; i++)
        {
            device = (DeviceInfo) devices.get(i);
            // An entry only counts as the same server when its IP matches and the reply's port
            // equals the field; other entries fall to the staleness test.
            if (device.ip.equals(data.ip) && data.port.equals(_port))
            {
                // Same alias: refresh the existing entry.
                if ((device.alias == null && data.alias == null) || (device.alias != null && device.alias.equalsIgnoreCase(data.alias)) || (data.alias != null && data.alias.equalsIgnoreCase(device.alias)))
                {
                    device.name = data.name;
                    device.lastSeen = System.currentTimeMillis();
                    matched = true;
                    break;
                }
                // Drop the old entry unless it has an alias and the new reply has none.
                else if (device.alias == null || (device.alias != null && data.alias != null))
                {
                    garbage.add(device);
                }
            }
            else if (time - device.lastSeen > 5000)
            {
                // Age is measured against the time taken on entry; entries after a matched one are
                // not checked because the loop breaks.
                garbage.add(device);
            }
        }
        // Removal happens after the scan so the index loop over devices is not disturbed.
        count = garbage.size();
        for (i = 0; i < count; i++)
        {
            device = (DeviceInfo) garbage.get(i);
            devices.remove(device);
            updated = true;
        }
        // A reply is added only when no entry was refreshed and its port matches the field.
        if (!matched && data.port.equals(_port))
        {
            data.lastSeen = System.currentTimeMillis();
            devices.add(data);
            updated = true;
        }

        if (updated)
            tableModel.fireTableDataChanged();

        garbage.clear();

    }

    /**
     * Builds the controls with fixed bounds, wires their listeners and sets the window size and
     * icon.
     */
    private void initComponents()
    {
        serverListLabel = new JLabel();
        serverScroll = new JScrollPane();
        serverTable = new JTable();
        serverPanel = new JPanel();
        loginButton = new JButton();
        ipLabel = new JLabel();
        logoutButton = new JButton();
        ipField = new JTextField();
        portLabel = new JLabel();
        portField = new JTextField();
        remoteViewButton = new JButton();
        messageListLabel = new JLabel();
        messageScroll = new JScrollPane();
        messageList = new JList();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        // Activation and de-iconifying bring ClientFrame's IcardDialog forward when one exists.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowActivated(WindowEvent e)
            {
                IcardDialog icardOSD = ClientFrame.getInstance().m_icardOSD;
                if (icardOSD != null)
                    icardOSD.requestFocus();
            }

            @Override
            public void windowClosing(WindowEvent e)
            {
                // Clearing running lets the ping loop end at its next reply or timeout.
                ClientFrame.getInstance().exitApp();
                running = false;
                setVisible(false);
            }

            @Override
            public void windowDeiconified(WindowEvent e)
            {
                IcardDialog icardOSD = ClientFrame.getInstance().m_icardOSD;
                if (icardOSD != null)
                    icardOSD.toFront();
            }
        });
        // Every child is placed with setBounds because the layout is null.
        getContentPane().setLayout(null);

        //---- serverListLabel ----
        serverListLabel.setText("Server List:");
        getContentPane().add(serverListLabel);
        serverListLabel.setBounds(20, 5, 210, 20);

        //======== serverScroll ========
        {
            serverScroll.setBorder(BorderFactory.createEtchedBorder());
            serverScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            //---- serverTable ----
            serverTable.setModel(tableModel);
            serverTable.setShowHorizontalLines(false);
            serverTable.setShowVerticalLines(false);
            serverTable.getTableHeader().setReorderingAllowed(false);
            serverScroll.setViewportView(serverTable);
        }
        getContentPane().add(serverScroll);
        serverScroll.setBounds(20, 30, 440, 130);

        //======== serverPanel ========
        {
            serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Server:"));
            serverPanel.setLayout(null);

            //---- loginButton ----
            loginButton.setFont(loginButton.getFont());
            loginButton.setText("Login");
            getRootPane().setDefaultButton(loginButton);
            // Same steps as the table's Enter action, but without the non-empty check; an empty
            // port still fails validatePort because it is read as 0.
            loginButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    String host = ipField.getText();
                    String port = portField.getText();
                    if (validatePort(true))
                    {
                        ClientFrame.m_opt.saveServer(host);
                        ClientFrame.m_opt.savePort(port);

                        m_sHost = host;
                        m_nPort = Integer.parseInt(port);

                        if (!ClientFrame.m_rfb.connect(m_sHost, m_nPort))
                        {
                            return;
                        }

                        m_bCancel = false;

                        if (ClientFrame.m_rfb.login())
                        {
                            ClientFrame.getInstance().startRfb();
                            CTools.sleep(1000);
                            switchButtonStatus(true);
                        }
                        else
                        {
                            switchButtonStatus(false);
                        }
                    }
                }
            });
            serverPanel.add(loginButton);
            loginButton.setBounds(10, 90, 100, 23);

            //---- ipLabel ----
            ipLabel.setText("IP:");
            serverPanel.add(ipLabel);
            ipLabel.setBounds(20, 20, 70, 20);

            //---- logoutButton ----
            logoutButton.setFont(logoutButton.getFont());
            logoutButton.setText("Logout");
            logoutButton.setEnabled(false);
            logoutButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Logout calls exitApp, the same call made when the window closes.
                    ClientFrame.getInstance().exitApp();
                }
            });
            serverPanel.add(logoutButton);
            logoutButton.setBounds(120, 90, 100, 23);
            serverPanel.add(ipField);
            ipField.setBounds(90, 20, 130, 20);

            //---- portLabel ----
            portLabel.setText("Port:");
            serverPanel.add(portLabel);
            portLabel.setBounds(20, 50, 70, 20);
            serverPanel.add(portField);
            portField.setBounds(90, 50, 130, 20);
        }
        getContentPane().add(serverPanel);
        serverPanel.setBounds(20, 170, 240, 130);

        //---- remoteViewButton ----
        remoteViewButton.setFont(remoteViewButton.getFont());
        remoteViewButton.setText("Remote View");
        remoteViewButton.setEnabled(false);
        remoteViewButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Shows the connected host on the OSD pane before opening the remote view.
                ClientFrame.m_rfb.osdPanel.showTextOnIPPane(ClientFrame.m_rfb.m_sHost);
                ClientFrame.m_rfb.showRemoteView();
            }
        });
        getContentPane().add(remoteViewButton);
        remoteViewButton.setBounds(280, 180, 180, 23);

        //---- messageListLabel ----
        messageListLabel.setText("Message List:");
        getContentPane().add(messageListLabel);
        messageListLabel.setBounds(280, 210, 180, 20);

        //======== messageScroll ========
        {

            //---- messageList ----
            messageList.setModel(new DefaultListModel());
            messageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Disabled, so the list only displays messages and cannot be selected.
            messageList.setEnabled(false);
            messageScroll.setViewportView(messageList);
        }
        getContentPane().add(messageScroll);
        messageScroll.setBounds(280, 230, 180, 65);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 482 by 337 window on the screen.
        setBounds((screenSize.width-482)/2, (screenSize.height-337)/2, 482, 337);

        loginButton.setMargin(new Insets(0, 0, 0, 0));
        logoutButton.setMargin(new Insets(0, 0, 0, 0));
        serverScroll.getViewport().setBackground(Color.white);
        serverTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serverTable.setColumnSelectionAllowed(false);
        
        URL icon = this.getClass().getResource("/res/aten.PNG");
        Image image = Toolkit.getDefaultToolkit().getImage(icon);
        this.setIconImage(image);

        serverTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {

                    @Override
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Waits for the selection to settle so the fields are set only once per
                        // change.
                        if (e.getValueIsAdjusting())
                        {
                            return;
                        }

                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        DeviceInfo data = null;
                        // The table row index is used directly as the devices index, which holds
                        // because the table has no sorter.
                        int index = lsm.getMinSelectionIndex();

                        if (index >= 0)
                        {
                            data = (DeviceInfo) devices.get(index);
                            if (data != null)
                            {
                                ipField.setText(data.ip);
                                portField.setText(data.port);
                            }
                        }
                    }
                });
    }
    /**
     * Host and port of the last login attempt, set just before connect is called.
     */
    public String m_sHost;
    public int m_nPort;
    /**
     * true until a connection succeeds during login.
     */
    public boolean m_bCancel;
    private JLabel serverListLabel;
    private JScrollPane serverScroll;
    private JTable serverTable;
    private JPanel serverPanel;
    private JLabel ipLabel;
    private JLabel portLabel;
    private JButton logoutButton;
    private JButton remoteViewButton;
    private JLabel messageListLabel;
    private JScrollPane messageScroll;
    private JList messageList;
}
