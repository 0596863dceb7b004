/*
 * A Swing panel for adding or editing one user, with a User tab for name, password, description,
 * role and permission boxes and a Device tab showing a 16 by 16 station/port tree of that user's
 * access levels. Everything is keyed by m_icardOSD.m_userIndex, which selects both the user's
 * entry in ClientFrame.m_rfb.config.users and its rows in the m_iCard access arrays. Clicks or
 * keypad plus and minus on a port change its level in m_rfb and relabel the tree, and holding
 * Shift applies the change to every port. Save checks the name for duplicates, builds a UserInfo
 * from the form, then adds or replaces it according to m_rfb.m_nUserOperator and sends the config
 * and access before refreshing the sibling dialogs. The accessSaved and accessTabActive flags on
 * IcardDialog are cleared or set when the Device tab is entered, on save, and in ShowUserInfo,
 * which discards unsaved access edits.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * AddUserPanel
 * 	User Panel
 * 	Device Panel
 * 	Save button
 */
public class AddUserPanel extends javax.swing.JPanel implements TreeSelectionListener
{
	private javax.swing.JButton saveButton;
	private javax.swing.ButtonGroup roleGroup;
	private javax.swing.JCheckBox grayscaleCheck;
	private javax.swing.JCheckBox javaClientCheck;
	private javax.swing.JCheckBox maintenanceCheck;
	private javax.swing.JCheckBox portConfigCheck;
	private javax.swing.JCheckBox powerMgmtCheck;
	private javax.swing.JCheckBox systemLogCheck;
	JCheckBox userMgmtCheck;
	private javax.swing.JCheckBox viewOnlyCheck;
	private javax.swing.JCheckBox winClientCheck;
	private javax.swing.JLabel usernameLabel;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JLabel confirmPasswordLabel;
	private javax.swing.JLabel descriptionLabel;
	private javax.swing.JPanel userPanel;
	private javax.swing.JPanel devicePanel;
	private javax.swing.JPanel userInfoPanel;
	private javax.swing.JPanel rolePanel;
	private javax.swing.JPanel permissionsPanel;
	JRadioButton adminRadio;
	JRadioButton userRadio;
	private javax.swing.JLabel accessRightLabel;
	private javax.swing.JScrollPane treeScrollPane;
	JTabbedPane tabbedPane;
	JTree portTree;
	private javax.swing.JCheckBox deviceMgmtCheck;
	private javax.swing.JLabel portNameLabel;
	private javax.swing.JTextField descriptionField;
	JTextField usernameField;
	private javax.swing.JPasswordField passwordField;
	private javax.swing.JPasswordField confirmPasswordField;
	/**
	 * Owning dialog; supplies the current user index, the access-saved and access-tab flags, and
	 * the port tree, user tree and user table that are refreshed after a save.
	 */
	public IcardDialog m_icardOSD;
	/**
	 * Set with port and SelectedNode by the tree selection listener from the chosen node; the root
	 * node carries 0xff for both, and station nodes carry 0xff as their port.
	 */
	public int station = 0xff;	//Selected Station
	public int port = 0xff;		//Selected Port
	public DefaultMutableTreeNode SelectedNode = null;

	/**
	 * Constructor
	 * 
	 * @param icardosd	IcardDialog for some method to be called 
	 */
	public AddUserPanel(IcardDialog icardosd) 
	{
		// Must be assigned before initComponents, because that method ends by calling
		// ShowAccessTree, which reads m_icardOSD.m_userIndex.
		m_icardOSD = icardosd;

		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("deprecation")
	private void initComponents() 
	{
		roleGroup = new ButtonGroup();
		tabbedPane = new JTabbedPane();

		userPanel = new JPanel();
		userInfoPanel = new JPanel();
		usernameLabel = new JLabel();
		passwordLabel = new JLabel();
		confirmPasswordLabel = new JLabel();
		descriptionLabel = new JLabel();
		descriptionField = new JTextField();
		confirmPasswordField = new JPasswordField();
		passwordField = new JPasswordField();
		usernameField = new JTextField();
		rolePanel = new JPanel();
		adminRadio = new JRadioButton();
		userRadio = new JRadioButton();

		permissionsPanel = new JPanel();
		deviceMgmtCheck = new JCheckBox();
		portConfigCheck = new JCheckBox();
		userMgmtCheck = new JCheckBox();
		systemLogCheck = new JCheckBox();
		powerMgmtCheck = new JCheckBox();
		winClientCheck = new JCheckBox();
		javaClientCheck = new JCheckBox();
		viewOnlyCheck = new JCheckBox();
		maintenanceCheck = new JCheckBox();
		grayscaleCheck = new JCheckBox();
		devicePanel = new JPanel();

		treeScrollPane = new JScrollPane();
		portTree = new JTree();
		portNameLabel = new JLabel();
		accessRightLabel = new JLabel();
		saveButton = new JButton();

		// Every container here uses a null layout, so each child is placed by the setBounds call
		// that follows its add.
		setPreferredSize(new Dimension(625, 558));
		setLayout(null);

		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		userPanel.setPreferredSize(new Dimension(600, 540));
		userPanel.setLayout(null);

		userInfoPanel.setBorder(BorderFactory.createTitledBorder("User Information"));
		userInfoPanel.setPreferredSize(new Dimension(540, 187));
		userInfoPanel.setLayout(null);

		usernameLabel.setText("Username");
		userInfoPanel.add(usernameLabel);
		usernameLabel.setBounds(20, 30, 250, 23);

		passwordLabel.setText("Password");
		userInfoPanel.add(passwordLabel);
		passwordLabel.setBounds(20, 60, 250, 23);

		confirmPasswordLabel.setText("Confirm Password");
		userInfoPanel.add(confirmPasswordLabel);
		confirmPasswordLabel.setBounds(20, 90, 250, 23);

		descriptionLabel.setText("Description");
		userInfoPanel.add(descriptionLabel);
		descriptionLabel.setBounds(20, 120, 250, 23);

		descriptionField.setDocument(new DocumentSizeFilter(64, 0));
		userInfoPanel.add(descriptionField);
		descriptionField.setBounds(340, 120, 180, 23);

		// Both password fields get the same document settings, so the confirm field accepts
		// exactly what the password field accepts.
		confirmPasswordField.setDocument(new DocumentSizeFilter(UserInfo.MAX_PASS_LEN, 0));
		userInfoPanel.add(confirmPasswordField);
		confirmPasswordField.setBounds(340, 90, 180, 23);

		passwordField.setDocument(new DocumentSizeFilter(UserInfo.MAX_PASS_LEN, 0));
		userInfoPanel.add(passwordField);
		passwordField.setBounds(340, 60, 180, 23);

		usernameField.setDocument(new DocumentSizeFilter(UserInfo.MAX_NAME_LEN, 0));
		userInfoPanel.add(usernameField);
		usernameField.setBounds(340, 30, 180, 23);

		userPanel.add(userInfoPanel);
		userInfoPanel.setBounds(10, 20, 680, 187);

		rolePanel.setBorder(BorderFactory.createTitledBorder("Role"));
		rolePanel.setPreferredSize(new Dimension(560, 53));
		rolePanel.setLayout(null);

		roleGroup.add(adminRadio );
		adminRadio.setText("Administrator");
		// Choosing Administrator ticks every permission box and enables User Management, which the
		// User role keeps disabled.
		adminRadio.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				if (adminRadio.isSelected())
				{
					setUserAccessPermission(true);
					userMgmtCheck.setEnabled(true);
				}
			}
		});
		rolePanel.add(adminRadio);
		adminRadio.setBounds(20, 20, 270, 23);

		roleGroup.add(userRadio);
		userRadio.setText("User");
		// Choosing User clears the management boxes and disables User Management, while
		// setUserAccessPermission still leaves both client boxes ticked.
		userRadio.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				if (userRadio.isSelected())
				{
					setUserAccessPermission(false);
					userMgmtCheck.setEnabled(false);
				}
			}
		});
		rolePanel.add(userRadio);
		userRadio.setBounds(340, 20, 270, 23);

		userPanel.add(rolePanel);
		rolePanel.setBounds(10, 230, 680, 53);

		permissionsPanel.setBorder(BorderFactory.createTitledBorder("Permissions"));
		permissionsPanel.setPreferredSize(new Dimension(560, 135));
		permissionsPanel.setLayout(null);

		deviceMgmtCheck.setText("Device Management");
		permissionsPanel.add(deviceMgmtCheck);
		deviceMgmtCheck.setBounds(15, 30, 270, 23);

		portConfigCheck.setText("Port Configuration");
		permissionsPanel.add(portConfigCheck);
		portConfigCheck.setBounds(340, 120, 270, 23);

		userMgmtCheck.setText("User Management");
		permissionsPanel.add(userMgmtCheck);
		userMgmtCheck.setBounds(340, 30, 270, 23);

		systemLogCheck.setText("System Log");
		permissionsPanel.add(systemLogCheck);
		systemLogCheck.setBounds(15, 60, 270, 23);

		powerMgmtCheck.setText("Power Management");
		permissionsPanel.add(powerMgmtCheck);
		powerMgmtCheck.setBounds(15, 90, 270, 20);

		winClientCheck.setText("WinClient");
		permissionsPanel.add(winClientCheck);
		winClientCheck.setBounds(340, 90, 270, 23);

		javaClientCheck.setText("Java Client");
		permissionsPanel.add(javaClientCheck);
		javaClientCheck.setBounds(15, 120, 270, 23);
		javaClientCheck.getAccessibleContext().setAccessibleName("Java Client");

		viewOnlyCheck.setText("View Only");
		permissionsPanel.add(viewOnlyCheck);
		viewOnlyCheck.setBounds(15, 150, 270, 23);

		maintenanceCheck.setText("Maintenance");
		permissionsPanel.add(maintenanceCheck);
		maintenanceCheck.setBounds(340, 60, 270, 23);

		grayscaleCheck.setText("Force to Grayscale");
		permissionsPanel.add(grayscaleCheck);
		grayscaleCheck.setBounds(340, 150, 270, 23);

		userPanel.add(permissionsPanel);
		permissionsPanel.setBounds(10, 290, 680, 180);

		tabbedPane.addTab("User", userPanel);

		devicePanel.setLayout(null);

		portTree.setRowHeight(18);
		portTree.setShowsRootHandles(true);
		// A click on a port cycles its access level through 0, 1, 2 and back to 0 for the current
		// user; Shift applies the new level to all ports.
		portTree.addMouseListener(new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(java.awt.event.MouseEvent evt) 
			{
				int level;

				Point point = evt.getPoint();
				TreePath path = portTree.getPathForLocation(point.x, point.y);
				if (path != null) 
				{
					DefaultMutableTreeNode mtreNode = (DefaultMutableTreeNode) path.getLastPathComponent();
					// Every node built by ShowAccessTree holds an iCardTreeNode, so this cast
					// holds for the root, the stations and the ports alike.
					iCardTreeNode treeNode = (iCardTreeNode) mtreNode.getUserObject();

					int sid = treeNode.station;
					int pid = treeNode.port;

					// Station nodes carry port 0xff and the root carries station 0xff, so this
					// range check lets only port leaves through.
					if ((sid >= 0 && sid < 16) && (pid >= 0 && pid <= 16))
					{
						// cycle through the three access levels
						level = ClientFrame.m_rfb.getAccessLevel(sid, pid, m_icardOSD.m_userIndex);
						// Example: a port at level 2 goes to (2 + 1) % 3 = 0.
						level = (level + 1) % 3;
						if (evt.isShiftDown())
						{
							// After the level is stored for all ports, every port leaf's label is
							// rebuilt from m_rfb so the tree matches the stored levels.
							ClientFrame.m_rfb.setAllPortAccess(level, m_icardOSD.m_userIndex);

							DefaultMutableTreeNode mtreRoot = (DefaultMutableTreeNode) portTree.getModel().getRoot();
							for (int j = 0; j < mtreRoot.getChildCount(); j++)
							{
								DefaultMutableTreeNode mtreStation = (DefaultMutableTreeNode) mtreRoot.getChildAt(j);
								for (int i = 0; i < mtreStation.getChildCount(); i++)
								{
									DefaultMutableTreeNode mtrePort = (DefaultMutableTreeNode) mtreStation.getChildAt(i);
									iCardTreeNode portTreeNode = (iCardTreeNode) mtrePort.getUserObject();
									String strLabel = ClientFrame.m_rfb.getAccessString(portTreeNode.station, portTreeNode.port, m_icardOSD.m_userIndex);
									// The %110s format right-justifies the localized text in a
									// field 110 characters wide, the same padding ShowAccessTree
									// uses.
									portTreeNode.label = String.format("%110s", ResourceManager.getInstance().getString(strLabel));
								}
							}
							((DefaultTreeModel) portTree.getModel()).reload();
							portTreePanel.expandTree(portTree);

							portTree.setSelectionPath(path);
						}
						else
						{
							// Without Shift only this port changes, and nodeChanged repaints that
							// single row instead of reloading the model.
							ClientFrame.m_rfb.setAccessLevel(sid, pid, m_icardOSD.m_userIndex, level);
							String strLabel = ResourceManager.getInstance().getString(ClientFrame.m_rfb.getAccessString(sid, pid, m_icardOSD.m_userIndex));
							treeNode.label = String.format("%110s", strLabel);
							((DefaultTreeModel) portTree.getModel()).nodeChanged(mtreNode);
						}
					}
				}
			}
		});

		// Records the station, port and node of the latest selection in the public fields for
		// other code to read.
		this.portTree.addTreeSelectionListener(new TreeSelectionListener() 
		{
			@Override
			public void valueChanged(TreeSelectionEvent e) 
			{
				TreePath path = e.getPath();
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();

				iCardTreeNode node = (iCardTreeNode) treeNode.getUserObject();
				station = node.station;
				port = node.port;

				SelectedNode = treeNode;
			}
		});

		// Keypad plus raises and keypad minus lowers the selected port's level, wrapping at both
		// ends; Shift applies it to every port as the click handler does.
		this.portTree.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyPressed(KeyEvent evt) 
			{
				int level;
				int keyCode = evt.getKeyCode();

				if (keyCode == KeyEvent.VK_ADD || keyCode == KeyEvent.VK_SUBTRACT)
				{
					TreePath path = portTree.getSelectionPath();
					// No selection means there is no port to change, so the key is ignored.
					if (path == null)
						return;

					DefaultMutableTreeNode mtreePort = (DefaultMutableTreeNode) path.getLastPathComponent();
					if (mtreePort != null)
					{
						iCardTreeNode portTreeNode = (iCardTreeNode) mtreePort.getUserObject();

						int sid = portTreeNode.station;
						int pid = portTreeNode.port;
						if ((sid >= 0 && sid < 16) && (pid >= 0 && pid < 16))
						{
							level = ClientFrame.m_rfb.getAccessLevel(sid, pid, m_icardOSD.m_userIndex);
							if (keyCode == KeyEvent.VK_ADD)
								++level;
							else
								--level;

							// Wraps the level into the range 0 to 2: plus from 2 gives 3 and
							// becomes 0, minus from 0 gives -1 and becomes 2.
							if (level > 2)
								level = 0;
							else if (level < 0)
								level = 2;

							if (evt.isShiftDown()) //apply to all ports
							{
								ClientFrame.m_rfb.setAllPortAccess(level, m_icardOSD.m_userIndex);

								DefaultMutableTreeNode mtreRoot = (DefaultMutableTreeNode) portTree.getModel().getRoot();
								for (int j = 0; j < mtreRoot.getChildCount(); j++)
								{
									DefaultMutableTreeNode mtreStation = (DefaultMutableTreeNode) mtreRoot.getChildAt(j);
									for (int i = 0; i < mtreStation.getChildCount(); i++)
									{
										DefaultMutableTreeNode mtrePort = (DefaultMutableTreeNode) mtreStation.getChildAt(i);
										portTreeNode = (iCardTreeNode) mtrePort.getUserObject();

										String strLabel = ClientFrame.m_rfb.getAccessString(portTreeNode.station, portTreeNode.port, m_icardOSD.m_userIndex);
										portTreeNode.label = String.format("%110s", ResourceManager.getInstance().getString(strLabel));
									}
								}
								((DefaultTreeModel) portTree.getModel()).reload();
								portTreePanel.expandTree(portTree);

								portTree.setSelectionPath(path);
							}
							else
							{
								ClientFrame.m_rfb.setAccessLevel(sid, pid, m_icardOSD.m_userIndex, level);
								String strLabel = ResourceManager.getInstance().getString(ClientFrame.m_rfb.getAccessString(sid, pid, m_icardOSD.m_userIndex));
								portTreeNode.label = String.format("%110s", strLabel);
								((DefaultTreeModel) portTree.getModel()).nodeChanged(mtreePort);
							}
						}
					}
				}
			}
		});

		treeScrollPane.setViewportView(portTree);

		devicePanel.add(treeScrollPane);
		treeScrollPane.setBounds(10, 30, 670, 470);

		// Placeholder texts; both labels get their real captions near the end of initComponents.
		portNameLabel.setText("jLabel1");
		devicePanel.add(portNameLabel);
		portNameLabel.setBounds(30, 10, 110, 20);

		accessRightLabel.setText("jLabel1");
		devicePanel.add(accessRightLabel);
		accessRightLabel.setBounds(400, 10, 170, 20);

		tabbedPane.addTab("Device", devicePanel);

		this.add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 540);

		saveButton.setText("Save");
		// Save runs in this order: reject a duplicate name, build and validate the UserInfo, store
		// it, send the config, then send this user's port access.
		saveButton.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				int i;

				String editingUserName = usernameField.getText();
				int existingUserIndex = -1;
				UserInfo user;
				CSysConfig config = ClientFrame.m_rfb.config;
				// Names are compared case-insensitively and the user at m_userIndex is skipped, so
				// renaming a user to its own name differently cased is allowed while "Admin"
				// clashes with an existing "admin".
				for (i = 0, existingUserIndex = -1; i < config.users.size(); ++i)
				{
					user = (UserInfo) config.users.get(i);
					if (user.getUserName().equalsIgnoreCase(editingUserName) && i != m_icardOSD.m_userIndex)
					{
						existingUserIndex = i;
						break;
					}
				}
				if (existingUserIndex != -1)
				{
					CTools.showMessageDialog(AddUserPanel.this, "The Username already exists, please enter another one.","Message", JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				// A null result means validation failed and a message has already been shown, so
				// nothing is stored or sent.
				UserInfo editedUser = getUserInfoFromUI();
				if (editedUser != null)
				{
					// Mode 0 appends a new user and mode 1 replaces the entry at m_userIndex; any
					// other value stores nothing but the config is still sent.
					if (ClientFrame.m_rfb.m_nUserOperator == 0)
						ClientFrame.m_rfb.config.users.add(editedUser);
					else if (ClientFrame.m_rfb.m_nUserOperator == 1)
						ClientFrame.m_rfb.config.users.set(m_icardOSD.m_userIndex, editedUser);

					ClientFrame.m_rfb.sendSysConfig();
					try
					{
						// Copies 64 elements of this user's Access row into its Access2 row before
						// the port tree dialog is redrawn and the access is sent.
						System.arraycopy(ClientFrame.m_rfb.m_iCard.Access[m_icardOSD.m_userIndex], 0, ClientFrame.m_rfb.m_iCard.Access2[m_icardOSD.m_userIndex], 0, 64);
						m_icardOSD.m_portTreeDlg.showTree();
						ClientFrame.m_rfb.sendUserAccess(m_icardOSD.m_userIndex);
					}
					catch (Exception e)
					{
						// A failure in the copy, redraw or send is only printed; the save is still
						// marked done and the success message is still shown.
						e.printStackTrace();
					}
					// Setting accessSaved keeps the next ShowUserInfo call from discarding the
					// access edits just sent.
					m_icardOSD.accessSaved = true;
					m_icardOSD.m_userTreeDlg.ShowTree(true);

					m_icardOSD.m_userMgtDlg.m_userTableDlg.m_userListTableModel.fireTableDataChanged();

					CTools.showMessageDialog(AddUserPanel.this, "Operation succeeded.", "Message", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		this.add(saveButton);

		saveButton.setBounds(460, 550, 110, 23);

		// These three boxes are hidden, and neither showUserAccess nor getUserFlagFromUI reads or
		// sets them, so they add nothing to the flag.
		portConfigCheck.setVisible(false);
		viewOnlyCheck.setVisible(false);
		grayscaleCheck.setVisible(false);

		//User, Device tab
		tabbedPane.setModel(new DefaultSingleSelectionModel()
		{
			@Override
			public void setSelectedIndex(int index) 
			{
				int oldindex = tabbedPane.getSelectedIndex();

				// Only a move onto the Device tab from another tab rebuilds the tree and marks
				// access as unsaved; selecting it again while already shown does nothing extra.
				if (index == 1 && oldindex != index)
				{
					m_icardOSD.accessSaved = false;
					m_icardOSD.accessTabActive = true;
					ShowAccessTree();
				}

				super.setSelectedIndex(index);
			}
		});

		portNameLabel.setText("Port Name");
		accessRightLabel.setText("Access Right");

		// Builds the port tree once so the Device tab is filled before it is first shown.
		ShowAccessTree();
	}

	/**
	 * Show port tree
	 */
	public void ShowAccessTree()
	{
		// Builds a new model each time: a hidden root, 16 station nodes, and under each 16 port
		// leaves whose labels come from m_rfb's access string for the current user, localized
		// through ResourceManager.
		iCardTreeNode root = new iCardTreeNode("root", 0xff, 0xff);
		DefaultMutableTreeNode mtreeRoot = new DefaultMutableTreeNode(root, true);

		for (int i = 0; i < 16; i++)
		{
			iCardTreeNode stationNode = new iCardTreeNode("", i, 0xff, true);
			DefaultMutableTreeNode mtreeStation = new DefaultMutableTreeNode(stationNode, true);
			mtreeRoot.add(mtreeStation);
			for (int j = 0; j < 16; j++)
			{
				String strLabel = ClientFrame.m_rfb.getAccessString(i, j, m_icardOSD.m_userIndex);
				String label = ResourceManager.getInstance().getString(strLabel);
				label = String.format("%110s", label);
				iCardTreeNode pTreeNode = new iCardTreeNode(label, i, j);
				// Passing false means a port leaf can't have children, which keeps ports as leaves
				// of their station.
				DefaultMutableTreeNode pDefaultMutableTreeNode = new DefaultMutableTreeNode(pTreeNode, false);
				mtreeStation.add(pDefaultMutableTreeNode);
			}
		}

		DefaultTreeModel mtreeModel = new DefaultTreeModel(mtreeRoot);
		portTree.setModel(mtreeModel);

		// The renderer and single selection are set again on each rebuild; the mouse, key and
		// selection listeners stay on the JTree across model swaps.
		portTree.setCellRenderer(new iCardPortTreeCellRender());
		portTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		portTree.setRootVisible(false);

		// A fresh model starts collapsed, so the stations are opened to show every port row.
		portTreePanel.expandTree(portTree);
	}

	/**
	 * Listen to tree selection
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) 
	{
		// Handles selection in a tree of users: a leaf holds a UserInfo and switches to edit mode,
		// while any other node switches to add mode.
		TreePath path = e.getPath();
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (selectedNode.isLeaf()) // 끝에 있는 사용자를 선택함
		{
			// Mode 1 makes Save replace the entry at m_userIndex rather than append.
			ClientFrame.m_rfb.m_nUserOperator = 1;
			UserInfo user = (UserInfo) selectedNode.getUserObject();
			usernameField.setText(user.getUserName());
			descriptionField.setText(user.getDesc());

			// The user index is the leaf's position among its siblings; it is left unchanged when
			// the leaf has no parent.
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode.getParent();
			if (parent != null)
				m_icardOSD.m_userIndex = parent.getIndex(selectedNode);

			// Rebuilt after the index changes so the port labels show the newly selected user's
			// access.
			ShowAccessTree();
		}
		else // add user
		{
			// Mode 0 makes Save append; only name and description are cleared, and the password
			// fields keep their contents.
			ClientFrame.m_rfb.m_nUserOperator = 0;
			usernameField.setText("");
			descriptionField.setText("");
		}
	}

	/**
	 * Show user information
	 * 
	 * @param i	User ID (index into the user list of CSysConfig)
	 */
	public void ShowUserInfo(int i)
	{
		// An index inside the user list loads that user; any larger index clears the form for a
		// new user.
		if (i < ClientFrame.m_rfb.config.users.size())
		{
			UserInfo curUser = (UserInfo) ClientFrame.m_rfb.config.users.elementAt(i);
			usernameField.setText(curUser.getUserName());
			// Both password fields receive the stored password, so saving an unchanged user passes
			// the confirmation check.
			passwordField.setText(curUser.getPass());
			confirmPasswordField.setText(curUser.getPass());
			descriptionField.setText(curUser.getDesc());
			int flag = curUser.getFlag();
			showUserAccess(flag);

			// The user at index 0 can't have its role or permissions changed; these boxes are
			// disabled.
			if (i == 0)
			{
				adminRadio.setEnabled(false);
				userRadio.setEnabled(false);
				deviceMgmtCheck.setEnabled(false);
				userMgmtCheck.setEnabled(false);
				maintenanceCheck.setEnabled(false);
				powerMgmtCheck.setEnabled(false);
				winClientCheck.setEnabled(false);
				javaClientCheck.setEnabled(false);
				systemLogCheck.setEnabled(false);
			}
			else
			{
				// User Management is left as showUserAccess set it, enabled only when the role is
				// Administrator.
				adminRadio.setEnabled(true);
				userRadio.setEnabled(true);
				adminRadio.setEnabled(true);
				userRadio.setEnabled(true);
				deviceMgmtCheck.setEnabled(true);
				maintenanceCheck.setEnabled(true);
				powerMgmtCheck.setEnabled(true);
				winClientCheck.setEnabled(true);
				javaClientCheck.setEnabled(true);
				systemLogCheck.setEnabled(true);
			}

		}
		else  //Initialize
		{
			usernameField.setText("");
			passwordField.setText("");
			confirmPasswordField.setText("");
			descriptionField.setText("");

			// A new user defaults to the User role with only the two client boxes ticked.
			userRadio.setSelected(true);
			userMgmtCheck.setEnabled(false);
			setUserAccessPermission(false);

			adminRadio.setEnabled(true);
			userRadio.setEnabled(true);
			deviceMgmtCheck.setEnabled(true);
			userMgmtCheck.setEnabled(false);
			maintenanceCheck.setEnabled(true);
			powerMgmtCheck.setEnabled(true);
			winClientCheck.setEnabled(true);
			javaClientCheck.setEnabled(true);
			systemLogCheck.setEnabled(true);

			winClientCheck.setSelected(true);
			javaClientCheck.setSelected(true);

			// Zeroes 64 entries of both access rows for m_userIndex, so the new user's port tree
			// starts from zero at every port.
			CTools.memset(ClientFrame.m_rfb.m_iCard.Access[m_icardOSD.m_userIndex], 0, 64, (byte) 0);
			CTools.memset(ClientFrame.m_rfb.m_iCard.Access2[m_icardOSD.m_userIndex], 0, 64, (byte) 0);
		}

		// Unsaved Device-tab edits are dropped whenever the form is reloaded, and the flag is
		// reset first so this happens once.
		if (m_icardOSD.accessSaved == false)
		{
			m_icardOSD.accessSaved = true;
			IcardDialog.discardAccessChanges();
		}

		m_icardOSD.accessTabActive = false;

		// Always returns to the User tab; since index 0 isn't the Device tab, this doesn't rebuild
		// the tree.
		tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Set the role and permission checkboxes from the user flag
	 * 
	 * @param flag	User flag
	 */
	public void showUserAccess(int flag)
	{
		// A user type of 0 selects Administrator; every other type selects User.
		int type = UserInfo.getUserType(flag);
		if (type == 0)
		{
			adminRadio.setSelected(true);
			userMgmtCheck.setEnabled(true);
		}
		else
		{
			userRadio.setSelected(true);
			userMgmtCheck.setEnabled(false);
		}

		// Each permission box shows one flag bit: set ticks it, clear unticks it.
		if ((flag & CRfbClient.SYS_USER_FLAG_DEVICE_MGT) != 0)
			deviceMgmtCheck.setSelected(true);
		else
			deviceMgmtCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_USER_MGT) != 0)
			userMgmtCheck.setSelected(true);
		else
			userMgmtCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_POWER) != 0)
			powerMgmtCheck.setSelected(true);
		else
			powerMgmtCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_WIN) != 0)
			winClientCheck.setSelected(true);
		else
			winClientCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_JAVA) != 0)
			javaClientCheck.setSelected(true);
		else
			javaClientCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_MAINTENANCE) != 0)
			maintenanceCheck.setSelected(true);
		else
			maintenanceCheck.setSelected(false);

		if ((flag & CRfbClient.SYS_USER_FLAG_LOG) != 0)
			systemLogCheck.setSelected(true);
		else
			systemLogCheck.setSelected(false);
	}

	/**
	 * Get User Level from UI
	 * 
	 * Convert acess label ("Add User" dialog) to integer value
	 * 
	 * @return	New userflag value
	 */
	int getUserFlagFromUI()
	{
		// Starts from 3 for the User role or 0x2000003 for Administrator, then ORs in one bit for
		// each ticked box; for example, a User with only the two client boxes ticked gives 3 |
		// SYS_USER_FLAG_WIN | SYS_USER_FLAG_JAVA.
		int flag = 3;
		if (adminRadio.isSelected())
			flag = 0x2000003;

		if (deviceMgmtCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_DEVICE_MGT;

		if (userMgmtCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_USER_MGT;

		if (powerMgmtCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_POWER;

		if (winClientCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_WIN;

		if (javaClientCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_JAVA;

		if (maintenanceCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_MAINTENANCE;

		if (systemLogCheck.isSelected())
			flag |= CRfbClient.SYS_USER_FLAG_LOG;

		return flag;
	}

	/**
	 * Get user information from UI
	 * If error, show error message.
	 * 
	 * @return	UserInfo Class instance to add (or edit) user
	 */
	UserInfo getUserInfoFromUI()
	{
		// Returns null after the first failed check, leaving the User tab showing and the
		// offending field passed to IcardDialog.showMessage; otherwise returns a filled UserInfo.
		String ret;

		CSysConfig config = ClientFrame.m_rfb.config;
		UserInfo userinfo = new UserInfo();

		String editingUserName = usernameField.getText();
		// Checks run in order: username rule, password match, then the password rules. The first
		// failure moves to the User tab, passes that field and its message to IcardDialog.showMessage, and
		// returns null.
		if ((ret = UserInfo.checkUsername(editingUserName, config.minUserNameLength, config.passwordCharRules)) != null)
		{
			tabbedPane.setSelectedIndex(0);
			IcardDialog.showMessage(usernameField, ret);
			return null;
		}
		userinfo.setUserName(editingUserName);

		String editingPass = passwordField.getText();
		// The match test runs before the password rules, so a mismatch is reported even when both
		// entries would also break the rules.
		if (!confirmPasswordField.getText().equals(editingPass))
		{
			tabbedPane.setSelectedIndex(0);
			IcardDialog.showMessage(passwordField, "The password was not correctly confirmed. Please ensure that the password and confirmation match exactly.");
			return null;
		}
		if ((ret = UserInfo.checkPassword(editingPass, config.minPasswordLength, config.passwordCharRules)) != null)
		{
			tabbedPane.setSelectedIndex(0);
			IcardDialog.showMessage(passwordField, ret);
			return null;
		}

		//repeat password check
		if ((ret = UserInfo.checkPassword(confirmPasswordField.getText(), config.minPasswordLength, config.passwordCharRules)) != null)
		{
			tabbedPane.setSelectedIndex(0);
			IcardDialog.showMessage(confirmPasswordField, ret);
			return null;
		}
		// The description gets no check beyond its field's document, and the flag comes from the
		// boxes as they are at save time.
		userinfo.setPass(editingPass);
		userinfo.setDesc(descriptionField.getText());
		userinfo.setFlag(getUserFlagFromUI());

		return userinfo;
	}

	/**
	 * Select a tab
	 * 
	 * @param i	tab index (0:User, 1:Device)
	 */
	public void setTabbedPaneSelectedPage(int i)
	{
		// Selecting index 1 here runs the model override, which rebuilds the port tree and clears
		// accessSaved.
		tabbedPane.setSelectedIndex(i);
	}

	/**
	 * Select or clear the permission checkboxes;
	 * Java Client and WinClient are always selected
	 * 
	 * @param b	true:select, false:clear
	 */
	final void setUserAccessPermission(boolean b)
	{
		// The five management boxes follow b, while both client boxes are ticked in either case.
		deviceMgmtCheck.setSelected(b);
		userMgmtCheck.setSelected(b);
		maintenanceCheck.setSelected(b);
		systemLogCheck.setSelected(b);
		powerMgmtCheck.setSelected(b);
		javaClientCheck.setSelected(true);
		winClientCheck.setSelected(true);
	}
}
