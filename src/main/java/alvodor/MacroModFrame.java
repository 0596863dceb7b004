/*
 * A modeless dialog for viewing and changing keyboard hotkeys, user macros and server-stored
 * macros, all shown in one JTable. The field mode selects which Vector from HotkeyManager the list
 * model m_data shows, and state tracks the current activity: 0 idle, 1 recording, 2 paused or
 * playing, 3 capturing a hotkey, 4 editing steps. Buttons and menu items send action commands to
 * handleAction, which changes the data and calls the layout methods. Those methods show, hide and
 * move buttons that share screen positions, and rewrite the Save, Cancel and Record commands so
 * the same buttons serve different states. Key events reach recordKey through two listeners gated
 * on state, and recordKey appends to currentKeys, the Vector being recorded or assigned. The
 * server list is requested when its view opens and uploaded as one byte block when the view is
 * left or the dialog is closed.
 */
package alvodor;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Is one long-lived instance that is hidden rather than disposed. Most of its fields are shared
 * between the listeners, handleAction and the layout methods, so a change to any one branch can
 * affect the others.
 */
public class MacroModFrame extends JDialog {

	/**
	 * Parent window, used for file choosers and message boxes, for the floating recording toolbar
	 * and for placing the dialog.
	 */
	private JFrame owner;
	HotkeyManager hotkeyManager;

	/**
	 * The three list fields hold the Vectors as HotkeyManager returns them, and every add, delete
	 * and edit in this dialog works on them directly.
	 */
	private Vector macroList;
	private Vector systemHotkeyList;
	private Vector serverMacroList;
	/**
	 * The list that row actions (delete, edit, record) index into. It is set to macroList at
	 * construction and by ConfigMacro, and to serverMacroList by ConfigServer. ConfigHotkey leaves
	 * it as it was.
	 */
	private Vector currentList = null;
	/**
	 * The macro whose keys are being recorded, edited or assigned. The Cancel, Save and
	 * Edit_Cancel branches read it without a null check, so one of the commands that set it must
	 * have run first.
	 */
	MacroData currentMacro;
	/**
	 * The live Vector being written. It is the macro steps during recording and editing, and the
	 * hotkey during SetHK. recordKey appends to it, and Clear and MoveRowTo change it in place.
	 */
	private Vector currentKeys;
	/**
	 * Snapshot of the keys before a change, put back by Cancel, Edit_Cancel or the toolbar Cancel.
	 * Record and SetHK copy the element references into a new Vector, while EditaRow copies by
	 * cloning each element.
	 */
	Vector keyBackup;

	/**
	 * 0 idle, 1 recording, 2 paused or playing, 3 capturing a hotkey, 4 editing steps.
	 * keyHookListener records only in state 1 and tableKeyListener only in state 3. The close
	 * handler uses the value to decide which cancel to run.
	 */
	int state = 0;

	public static final int MACRO_MODE = 0;
	public static final int HOTKEY_MODE = 1;
	public static final int SERVER_MODE = 2;
	/**
	 * Holds one of MACRO_MODE, HOTKEY_MODE or SERVER_MODE.
	 */
	int mode = HOTKEY_MODE;

	private int layoutFlag = 0;
	/**
	 * Holds the untranslated resource key of the status text, so that
	 * translateMacroFrameTableHeader can translate it again after a language change.
	 */
	private String statusText = "";

	/**
	 * Time of the last recorded key event. recordKey stores the gap since this time as the new
	 * step's delay and then resets it, so each delay is measured from the previous event.
	 */
	long recordStartTime;
	public LinkedList link = new LinkedList();
	/**
	 * Popup holding the "Play Without Wait" and "Play With Time Control" items. It opens from the
	 * ">" button next to Play.
	 */
	public JPopupMenu PlayMenu = new JPopupMenu();
	/**
	 * Floating window used while the dialog is hidden for recording. It is created the first time
	 * Record or HideWin runs, and its buttons report to toolbarListener.
	 */
	MacroToolbar toolbar;
	public int CurrentMacro = 0;

	/**
	 * Static, so it is shared by every instance. Only the first DisplayTable call, which the
	 * constructor makes, returns before re-registering the table's parent with the translator.
	 */
	private static boolean firstDisplay = true;
	/**
	 * Model for the list views. getDataIndex turns a table row into an index in the Vector the
	 * model is bound to, and all row-based actions go through it.
	 */
	protected MacTableModel m_data;
	/**
	 * Model for the step editor. It is bound to currentKeys while a macro's steps are shown.
	 */
	protected MacEditTableModel m_editdata;
	JTable macroTable = new JTable();
	/**
	 * MOVE_UP and MOVE_DOWN are the offsets MoveRowTo adds to the selected row index.
	 */
	public static final int MOVE_UP   = -1;
	public static final int MOVE_DOWN = 1;
	private JScrollPane tableScroll = new JScrollPane(macroTable);
	/**
	 * Static and rewritten by every DisplayTable and DisplayServerTable call. Entry i decides
	 * whether model column i, described by MacTableModel.columnInfo[i], gets a view column.
	 */
	private static boolean[] columnMask =  {true, true, true, true, true, true};

	private JButton playButton = new JButton("Play");
	private JButton playOptButton  = new JButton(">");
	private JButton insertButton  = new JButton("Insert");
	private JButton removeButton = new JButton("Remove");
	private JButton recordButton = new JButton("Record");
	private JButton addButton = new JButton("Add");
	private JButton deleteButton = new JButton("Delete");
	private JButton resetButton = new JButton("Reset");
	private JButton editButton = new JButton("Edit");
	private JButton setHotkeyButton = new JButton("Set Hotkey");
	private JButton importButton = new JButton("Import");
	private JButton exportButton = new JButton("Export");
	private JButton searchButton = new JButton("Search");
	private JButton saveButton = new JButton("Save");
	private JButton cancelButton = new JButton("Cancel");
	private JButton moveUpButton = new JButton("Move Up");
	private JButton moveDownButton = new JButton("Move Down");
	private JButton hideWindowButton = new JButton("Hide Window");
	private JButton continueButton = new JButton("Continue");
	private JButton exitButton = new JButton("Exit");
	private JButton pauseButton = new JButton("Pause");
	private JButton clearButton = new JButton("Clear");
	private JButton stopButton = new JButton("Stop");

	private JLabel statusLabel = new JLabel("");
	private JLabel searchLabel = new JLabel("Search Marco:");

	private JRadioButton byNameRadio = new JRadioButton("By Name", true);
	private JRadioButton byKeyRadio = new JRadioButton("By Key", false);
	private JRadioButton userMacrosRadio = new JRadioButton("User Macros",false);
	private JRadioButton hotkeysRadio = new JRadioButton("Hotkeys",true);
	private JRadioButton systemMacrosRadio = new JRadioButton("System Macros",false);
	private JTextField searchField = new JTextField();
	private JScrollPane tableHolder = new JScrollPane();

	private ActionListener toolbarListener;
	private ActionListener buttonListener;
	private KeyListener keyHookListener, tableKeyListener;

	/**
	 * Set by add, delete, record and edit while in server mode. saveServerMacros uploads when this
	 * flag or m_data.isChanged() is true, then clears both.
	 */
	private boolean serverDirty = false;

	public MacroModFrame(JFrame owner) {

		// false makes the dialog modeless, so the owner window stays usable while it is open.
		super(owner, "Macros", false);
		new JFrame();
		this.owner = owner;

		hotkeyManager = HotkeyManager.getInstance();
		systemHotkeyList = hotkeyManager.getSystemHotkeyList();
		macroList = hotkeyManager.getMacroDataList();
		serverMacroList = hotkeyManager.getServerMacroDataList();
		// currentList starts on the user macros even though the table starts in hotkey mode, bound
		// to systemHotkeyList.
		currentList = macroList;
		
		m_data = new MacTableModel(this);
		m_editdata = new MacEditTableModel();
		m_data.setDataSource(systemHotkeyList);

		// Handles the floating toolbar. RecordControl toggles between recording and paused, Done
		// keeps the recorded keys, Cancel restores them, and Show moves the recording into the
		// step editor.
		toolbarListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button text is compared with the translated "Record", so the toggle works in
				// any language. The text is then flipped to the other action.
				if(e.getActionCommand().equalsIgnoreCase("RecordControl")) {
					JButton b  = (JButton)e.getSource();
					String Label =  b.getText();
					if(Label.equalsIgnoreCase(ResourceManager.getInstance().getString("Record"))) {
						b.setText(ResourceManager.getInstance().getString("Pause"));
						RecordingBtn();
						state = 1;
						recordStartTime = System.currentTimeMillis();
					}else {
						b.setText(ResourceManager.getInstance().getString("Record"));                                        
						// PausedBtn itself sets state to 0, so state = 2 has to come after it.
						PausedBtn();
						state = 2;
					}
				}else if(e.getActionCommand().equalsIgnoreCase("Done")) {
					// Returns the table to the list model and rebuilds the columns for the current
					// mode. Only MACRO_MODE saves the hotkeys here. Hotkey detection, turned off
					// by Record, is turned back on.
					state = 0;
					toolbar.setVisible(false);
					macroTable.setModel(m_data);
					if(mode == MACRO_MODE){
						DisplayTable(macroTable,2,6);
						hotkeyManager.saveHotkeys();
						LoadDefaultBtn();
					}else if(mode == SERVER_MODE){
						DisplayServerTable(macroTable);
						LoadServerBtn();
					}
					setVisible(true);

					hotkeyManager.setHotkeyDetectEnable(true);

				}else if(e.getActionCommand().equalsIgnoreCase("Cancel")) {
					// Because Record built keyBackup as a new Vector before clearing the live one,
					// assigning it to macrokey brings back the steps the macro had before
					// recording.
					state = 0;
					macroTable.setModel(m_data);
					if(mode == MACRO_MODE){
						DisplayTable(macroTable,2,6);
					}else if(mode == SERVER_MODE){
						DisplayServerTable(macroTable);
					}
					currentMacro.macrokey = keyBackup;
					toolbar.setVisible(false);
					setVisible(true);

					hotkeyManager.setHotkeyDetectEnable(true);

					if(mode == MACRO_MODE) LoadDefaultBtn();
					else if(mode == SERVER_MODE) LoadServerBtn();
				}else if(e.getActionCommand().equalsIgnoreCase("Show")) {
					// Opens the recorded macro in the step editor and goes on recording there, or
					// stays paused there when the toolbar was paused.
					final int shownState = state;
					// ShowEditList takes no new backup, so keyBackup still holds the steps from
					// before recording and Edit_Cancel in the editor can restore them.
					handleAction(new ActionEvent(MacroModFrame.this, 0, "ShowEditList"));
					handleAction(new ActionEvent(MacroModFrame.this, 0, "Edit_Record"));
					if(shownState == 2)
						handleAction(new ActionEvent(MacroModFrame.this, 0, "Edit_Pause"));

					toolbar.setVisible(false);
					setVisible(true);
					ClientFrame.getInstance().requestFocus();
				}
			}
		};


		// Sends every dialog button, radio button and popup item to handleAction by its action
		// command.
		buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleAction(e);
			}	
		};
		
		// Registered with the client's keyboard, so keys typed into the client window are recorded
		// while state is 1. Both presses and releases become steps.
		keyHookListener = new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
	
			public void keyPressed(KeyEvent e) {
				if ((e.getSource()!=this) && state == 1) {
					recordKey(e);
				}
			}
		
			public void keyReleased(KeyEvent e) {
				if ((e.getSource()!=this) && state == 1) {
					recordKey(e);
				}
			}
		};
		// Attached to the table, which gets focus when SetHK runs. It captures hotkey keys in
		// state 3. On release it refreshes the selected row so the new key text shows.
		tableKeyListener = new KeyListener() {
			public void keyTyped(KeyEvent arg0) {
			}

			public void keyPressed(KeyEvent arg0) {
				if ((arg0.getSource() != this) && state == 3) {
					recordKey(arg0);
				}
			}

			public void keyReleased(KeyEvent arg0) {
				if ((arg0.getSource() != this) && state == 3) {
					recordKey(arg0);
					int r = macroTable.getSelectedRow();
					if (r >= 0) {
						m_data.fireTableRowsUpdated(r, r);
					}
				}
			}
		};
		
		
		ClientFrame.getInstance().m_keyboard.setMacroFrameKeyListener(keyHookListener);
		
		macroTable.addKeyListener(tableKeyListener);
		macroTable.getTableHeader().setReorderingAllowed(false);

		// With automatic column creation off, setModel keeps the current columns. Every model swap
		// must therefore be followed by DisplayTable, DisplayServerTable or DisplayEditTable.
		macroTable.setAutoCreateColumnsFromModel(false);
		macroTable.setModel(m_data);
		// Hotkey view: model columns 1, 2 and 3.
		DisplayTable(macroTable, 1,4);

		JTableHeader header = macroTable.getTableHeader();
		header.setUpdateTableInRealTime(false);
	    
		tableHolder.setSize(650,150);
		tableHolder.getViewport().add(macroTable);
		
		// The content pane uses no layout manager (see initUI), so these bounds, not the earlier
		// size, decide where the table sits.
		tableHolder.setBounds(10,45,450,260);
		// Create pop-up menu items.
		JMenuItem playNOTime = new JMenuItem("Play Without Wait");
		// PLAY_DIRECT and PLAY_WITH_TIME reach playSelected with play types 0 and 1.
		playNOTime.addActionListener(buttonListener);
		playNOTime.setActionCommand("PLAY_DIRECT");
		PlayMenu.add(playNOTime);
		JMenuItem playWithTime = new JMenuItem("Play With Time Control");
		playWithTime.addActionListener(buttonListener);
		playWithTime.setActionCommand("PLAY_WITH_TIME");
		PlayMenu.add(playWithTime);
		// The popup is not inside the dialog's content, so it is registered with the translator
		// separately.
		ClientFrame.translater.addContainer(PlayMenu);
		ClientFrame.translater.translateContainer(PlayMenu);
		
		DefaultListSelectionModel tableSelectionModel = new DefaultListSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.setLeadAnchorNotificationEnabled(false);
		
		tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		tableScroll.setVisible(true);
		tableScroll.setVisible(true);
		exportButton.setToolTipText(ResourceManager.getInstance().getString("Export a Macro"));

		statusLabel.setText("");
		statusText = "";

		// The search radios are exclusive. SearchTable reads only byKeyRadio.
		ButtonGroup searchOps = new ButtonGroup();
		searchOps.add(byNameRadio);
		searchOps.add(byKeyRadio);

		// Exactly one view radio is selected at a time. Each sends its own Config command.
		ButtonGroup viewOps = new ButtonGroup();
		viewOps.add(hotkeysRadio);
		viewOps.add(userMacrosRadio);
		viewOps.add(systemMacrosRadio);

		moveUpButton.setMargin(new Insets(0, 0, 0, 0));
		recordButton.setMargin(new Insets(0, 0, 0, 0));
		playOptButton.setMargin(new Insets(0, 0, 0, 0));
		playButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		insertButton.setMargin(new Insets(0, 0, 0, 0));
		continueButton.setMargin(new Insets(0, 0, 0, 0));
		hideWindowButton.setMargin(new Insets(0, 0, 0, 0));
		pauseButton.setMargin(new Insets(0, 0, 0, 0));
		stopButton.setMargin(new Insets(0, 0, 0, 0));
		setHotkeyButton.setMargin(new Insets(0, 0, 0, 0));
		// SettingHKBtn later moves this button to its own position.
		clearButton.setBounds(470,240, 210,25);
		clearButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		moveDownButton.setMargin(new Insets(0, 0, 0, 0));
		exportButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setMargin(new Insets(0, 0, 0, 0));

		// Absolute bounds. Several buttons share a position (record and stop, add, pause and
		// continue, edit, reset and save, and others) because the layout methods show only one of
		// each group at a time.
		hotkeysRadio.setBounds(5,8,180,25);
		userMacrosRadio.setBounds(190,8,210,25);
		systemMacrosRadio.setBounds(400,8,160,25);
		statusLabel.setBounds(465,27,400,20);
		searchLabel.setBounds(10,305,150,25);
		byNameRadio.setBounds(160,305,130,25);
		byKeyRadio.setBounds(290,305,130,25);
		searchField.setBounds(10,332,356,25);
		searchButton.setBounds(370,332,90,25);
		searchButton.setMargin(new Insets(0, 0, 0, 0));
		exitButton.setMargin(new Insets(0, 0, 0, 0));

		playButton.setBounds(470,50,190,25);
		playOptButton.setBounds(660,50,20,25);
		recordButton.setBounds(470,82,210,25);
		stopButton.setBounds(470,82,210,25);
		pauseButton.setBounds(470,114,210,25);
		addButton.setBounds(470,114,210,25);
		continueButton.setBounds(470,114,210,25);
		deleteButton.setBounds(470,146,210,25);
		editButton.setBounds(470,178,210,25);
		resetButton.setBounds(470,178,210,25);
		saveButton.setBounds(470,178,210,25);
		cancelButton.setBounds(470,210,210,25);
		setHotkeyButton.setBounds(470,210,210,25);
		importButton.setBounds(470,242,210,25);
		exportButton.setBounds(470,274,210,25);
		moveUpButton.setBounds(470,242,210,25);
		moveDownButton.setBounds(470,274,210,25);
		hideWindowButton.setBounds(470,146,210,25);
		exitButton.setBounds(470,332,210,25);
		
		// Sets the initial buttons to match the starting HOTKEY_MODE.
		SetConfigHotkey();

		// Create header mouse click listener.
		JTableHeader columnHdrs = macroTable.getTableHeader();
		// A header click can toggle the checkbox column for every row (see onHeaderClick).
		columnHdrs.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				onHeaderClick(macroTable, e);
			}
		});

		userMacrosRadio.addActionListener(buttonListener);
		userMacrosRadio.setActionCommand("ConfigMacro");

		hotkeysRadio.addActionListener(buttonListener);
		hotkeysRadio.setActionCommand("ConfigHotkey");

		systemMacrosRadio.addActionListener(buttonListener);
		systemMacrosRadio.setActionCommand("ConfigServer");
		
		moveUpButton.addActionListener(buttonListener);
		moveUpButton.setActionCommand("MoveUp");

		moveDownButton.addActionListener(buttonListener);
		moveDownButton.setActionCommand("MoveDown");

		playOptButton.addActionListener(buttonListener);
		playOptButton.setActionCommand("PlayOpt");

		playButton.addActionListener(buttonListener);
		playButton.setActionCommand("Play");

		addButton.addActionListener(buttonListener);
		addButton.setActionCommand("Addlist");

		deleteButton.addActionListener(buttonListener);
		deleteButton.setActionCommand("DeleteList");

		recordButton.addActionListener(buttonListener);
		recordButton.setActionCommand("Record");

		editButton.addActionListener(buttonListener);
		editButton.setActionCommand("EditList");

		setHotkeyButton.addActionListener(buttonListener);
		setHotkeyButton.setActionCommand("SetHK");

		importButton.addActionListener(buttonListener);
		importButton.setActionCommand("ImportList");

		exportButton.addActionListener(buttonListener);
		exportButton.setActionCommand("ExportList");

		searchButton.addActionListener(buttonListener);
		searchButton.setActionCommand("SearchList");


		exitButton.addActionListener(buttonListener);
		exitButton.setActionCommand("Exit");
 
		cancelButton.addActionListener(buttonListener);
		cancelButton.setActionCommand("Cancel");

		saveButton.addActionListener(buttonListener);
		saveButton.setActionCommand("Save");

		
		clearButton.addActionListener(buttonListener);
		clearButton.setActionCommand("Clear");

		resetButton.addActionListener(buttonListener);
		resetButton.setActionCommand("Reset");

		hideWindowButton.addActionListener(buttonListener);
		hideWindowButton.setActionCommand("HideWin");

		// The Pause, Continue and Stop buttons of the in-dialog recorder map to the Edit_Pause,
		// Edit_Record and Edit_Save commands.
		pauseButton.addActionListener(buttonListener);
		pauseButton.setActionCommand("Edit_Pause");

		continueButton.addActionListener(buttonListener);
		continueButton.setActionCommand("Edit_Record");

		stopButton.addActionListener(buttonListener);
		stopButton.setActionCommand("Edit_Save");

		// Closing is left to the window listener below, which ends any pending activity and then
		// only hides the dialog.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		this.getContentPane().add(tableHolder);

		this.setResizable(false);	
		this.setSize(700, 395);
		
		// location relative to its parent JFrame
		Rectangle parentBounds = this.owner.getBounds();
		// Example: an owner at 0,0 sized 1280 by 1024 gives x = 1280-460-0-20 = 800 and y =
		// 1024-420-0-80 = 524. Negative results are clamped to 0.
		int x = parentBounds.width - 460 - parentBounds.x - 20;
		int y = parentBounds.height - 420 - parentBounds.y - 80;
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		this.setLocation(new Point(x, y));
		
		// States 1, 2 and 4 are ended by Edit_Cancel and state 3 by Cancel. closeFrame then resets
		// state and uploads server changes.
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent event)
				{
					if (state==2||state==1||state==4){
						handleAction(new ActionEvent(this, 0, "Edit_Cancel"));
					}

					if (state==3){
						handleAction(new ActionEvent(this, 0, "Cancel"));
					}
					closeFrame();
				}
			}
		);

		// Components are added before the dialog is registered with the translator, so the
		// translation reaches all of them.
		initUI();
		
		ClientFrame.translater.addContainer(this); 
		ClientFrame.translater.translateContainer(this);
		
		// Escape sends WINDOW_CLOSING, so it goes through the same cancel-and-hide path as the
		// close box.
		AbstractAction escapeAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispatchEvent(new WindowEvent(MacroModFrame.this, WindowEvent.WINDOW_CLOSING));
				
			}
		};
		
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = getRootPane();
		rootPane.registerKeyboardAction(escapeAction, escape,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Centers the dialog on the owner, replacing the location set above.
		setLocationRelativeTo(owner);
	}


	/**
	 * Adds a fresh macro to the current mode's list, selects its row and starts editing its name.
	 * The name is the first free one among "NewMacro", "NewMacro1", "NewMacro2" and so on. Server
	 * mode refuses to go past 10 macros.
	 */
	public void AddaRow()
	{
		int r = macroTable.getSelectedRow();
		// The new row is selected at oldRowCount, one past the previous last row.
		int oldRowCount = m_data.getRowCount();
		MacroData md = new MacroData();
		if(mode == MACRO_MODE)
		{
			// Example: with "NewMacro" and "NewMacro1" taken, i=0 and i=1 fail the duplicate check
			// and i=2 gives "NewMacro2".
			for (int i=0; ; i++) {
				if (i>0) {
					md.name = "NewMacro"+i;
				}else {
					md.name = "NewMacro";
				}
				if (!hotkeyManager.checkNameDup(macroList, md, md.name)) {
					break;
				}
			}
			macroList.add(md);
			hotkeyManager.markMacrosChanged();
		}else if(mode == SERVER_MODE)
		{
			// With 10 or more server macros a message is shown and nothing is added.
			if(serverMacroList.size() >= 10){
				CTools.showMessageDialog(this, ResourceManager.getInstance().getString("System Macro Max Number is")+10, "Message", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			for (int i=0; ; i++) {
				if (i>0) {
					md.name = "NewMacro"+i;
				}else {
					md.name = "NewMacro";
				}
				if (!hotkeyManager.checkNameDup(serverMacroList, md, md.name)) {
					break;
				}
			}
			serverMacroList.add(md);
			serverDirty = true;
		}
		m_data.fireTableDataChanged();
		macroTable.setRowSelectionInterval(oldRowCount, oldRowCount);
		// In the macro and server views, view column 0 is model column 2, the name. Its editor is
		// a JTextField limited to 64 characters, which explains the cast below.
		macroTable.editCellAt(oldRowCount, 0);
		JTextField editTextField = (JTextField)macroTable.getEditorComponent();
		editTextField.selectAll();
		editTextField.requestFocus();
	}


	/**
	 * Removes every selected row from currentList, then selects the row at the lowest removed
	 * position, clamped to the new last row.
	 */
	public void DeleteRow()
	{		
		int[] rows = macroTable.getSelectedRows();
		int r1 = rows.length - 1;
		int r = 0;
		// The indices are sorted ascending and removed from the end, so each removal leaves the
		// lower positions still to be removed unchanged.
		Arrays.sort(rows);
		final Vector list = currentList;
		if(mode == SERVER_MODE)
		{
			serverDirty = true;
		}
		if(mode == MACRO_MODE)
		{
			hotkeyManager.markMacrosChanged();
		}
		for (; r1>=0; r1--) {
			list.removeElementAt(m_data.getDataIndex(rows[r1]));
			r = rows[r1];
		}
		
		m_data.fireTableDataChanged();
		
		// Example: rows {2,5} of 7 are removed, so r ends as 2 and row 2 of the remaining 5 is
		// selected. Removing every row leaves 0 rows, so r becomes -1 and nothing is selected.
		// With no selection the loop does not run and row 0 is selected if it exists.
		if(r > m_data.getRowCount()-1)
		r = m_data.getRowCount()-1;
		
		if(r >= 0)
			macroTable.setRowSelectionInterval(r,r);
	}

	/**
	 * Opens the step editor on a row's macro. A cloned backup is taken so Edit_Cancel can undo
	 * changes made to the step objects themselves. The table is switched to m_editdata and its
	 * columns are rebuilt.
	 */
	public void EditaRow(int row)
	{
		currentMacro = (MacroData)currentList.get(m_data.getDataIndex(row));
		currentKeys = currentMacro.getMacrokey();
		backupKeyList(currentKeys);		// backup old keys
		m_editdata.setDataSource(currentKeys);
		macroTable.setModel(m_editdata);
		DisplayEditTable();
		showEditLayout();
		statusLabel.setText(ResourceManager.getInstance().getString("Edit Mode......"));
		statusText = "Edit Mode......";
		if(mode == SERVER_MODE)
		{
			serverDirty = true;
		}
	}

	/**
	 * Same as EditaRow but takes no backup, so the backup made when recording started stays in
	 * place. Used when the toolbar's Show moves a recording into the editor.
	 */
	public void EditRecordedRow(int row)
	{
		currentMacro = (MacroData)currentList.get(m_data.getDataIndex(row));
		currentKeys = currentMacro.getMacrokey();

		m_editdata.setDataSource(currentKeys);
		macroTable.setModel(m_editdata);
		DisplayEditTable();
		showEditLayout();
		statusLabel.setText(ResourceManager.getInstance().getString("Edit Mode......"));
		statusText = "Edit Mode......";
		if(mode == SERVER_MODE)
		{
			serverDirty = true;
		}
	}
 
	/**
	 * Replaces keyBackup with a new Vector of clones of each KbMsData. An empty list gives an
	 * empty backup.
	 */
	public void backupKeyList(Vector key)
	{
		keyBackup = new Vector();
		for(int i=0; i<key.size(); i++){
			KbMsData kd = ((KbMsData)key.elementAt(i)).clone();
			keyBackup.add(kd);
		}
	}
  
	/**
	 * Dispatches commands by case-insensitive name. After every branch the dialog is translated
	 * again, so texts and status labels set by the branches appear in the current language.
	 */
	private void handleAction(ActionEvent e){
		// Records into the selected macro. With no row selected a new macro is added first, unless
		// the server list is already full. The dialog hides behind the toolbar and hotkey
		// detection is turned off, so typed keys are recorded instead of triggered.
		if(e.getActionCommand().equalsIgnoreCase("Record")) {
			if(toolbar == null)
			{
				toolbar =  new MacroToolbar(owner, toolbarListener);
			}
			int i = macroTable.getSelectedRow();
			if(i < 0) 
			{
				if(mode == SERVER_MODE && serverMacroList.size() >= 10){
					return;
				}
				AddaRow();
				i = macroTable.getSelectedRow();
			}
			i = m_data.getDataIndex(i);
			if(i >=0)
			{
				currentMacro = (MacroData)currentList.get(i);
				currentKeys = currentMacro.getMacrokey();
				// Copies the element references into a new Vector so that the clear() below does
				// not also empty the backup.
				keyBackup = new Vector(currentKeys);
				currentKeys.clear(); 

				toolbar.setVisible(true);
				toolbar.setTitle(ResourceManager.getInstance().getString("MacroKey"));
                toolbar.PauseBtn.setText(ResourceManager.getInstance().getString("Pause"));
                toolbar.ShowBtn.setText(ResourceManager.getInstance().getString("Show"));
				
				this.setVisible(false);  
				state = 1;
				recordStartTime = System.currentTimeMillis();
			}
			if(mode == SERVER_MODE) serverDirty = true;

			hotkeyManager.setHotkeyDetectEnable(false);
			ClientFrame.getInstance().requestInputFocus();
		}else if(e.getActionCommand().equalsIgnoreCase("PlayOpt")) {
			// The popup opens at the ">" button's position inside the dialog.
			PlayMenu.show(this, (int)playOptButton.getLocation().getX(), (int)playOptButton.getLocation().getY());
            
		}else if(e.getActionCommand().equalsIgnoreCase("Play")) {
			playSelected(100);           
		}else if(e.getActionCommand().equalsIgnoreCase("Addlist")) { 
			AddaRow();         
		}else if(e.getActionCommand().equalsIgnoreCase("DeleteList")) {
			DeleteRow();
		}else if(e.getActionCommand().equalsIgnoreCase("EditList")) {
			// State 4 tells the close handler to run Edit_Cancel.
			int i = macroTable.getSelectedRow(); 
			if(i >= 0) 
			{
				state = 4;
				EditaRow(i);
			}
		}else if(e.getActionCommand().equalsIgnoreCase("ShowEditList")) { 
			int i = macroTable.getSelectedRow(); 
			if(i >= 0) 
			{
				EditRecordedRow(i);
			}
		}else if(e.getActionCommand().equalsIgnoreCase("SetHK")) {
			// Starts hotkey capture for the selected entry. The target list comes from the mode.
			// Its hotkey is backed up and cleared, state 3 lets tableKeyListener record, and focus
			// goes to the table where that listener sits.
			int r = macroTable.getSelectedRow();
			r = m_data.getDataIndex(r);
			if(r >=0)
			{
				Vector list;
				if(mode == MACRO_MODE){
					list = macroList;
				}else if(mode == SERVER_MODE){
					list = serverMacroList;
				}else{
					list = systemHotkeyList;
				}
				currentMacro = (MacroData)list.get(r);
				currentKeys = currentMacro.getHotkey();
				keyBackup = new Vector(currentKeys);
				currentKeys.clear(); 
			
				state = 3;
				SettingHKBtn();
				macroTable.requestFocus();
			}
		}else if(e.getActionCommand().equalsIgnoreCase("ImportList")) {
			runImportBtn();
		}else if(e.getActionCommand().equalsIgnoreCase("ExportList")) {
			runExportBtn();
		}else if(e.getActionCommand().equalsIgnoreCase("SearchList")) {
			SearchTable();
		}else if(e.getActionCommand().equalsIgnoreCase("ConfigMacro")) {
			// A recording (state 1) or hotkey capture (state 3) in progress is cancelled first.
			// States 2 and 4 are not. Leaving the server view uploads its changes, and the macro
			// view shows model columns 2 to 5.
			currentList = macroList;
			if(mode != MACRO_MODE)
			{
				if(state == 3 || state == 1)
				{
					handleAction(new ActionEvent(this, 0, state == 1 ? "Edit_Cancel" : "Cancel"));
				}
				if(mode == SERVER_MODE)
					saveServerMacros();
				macroTable.setModel(m_data);
				mode = MACRO_MODE;
				m_data.setNameColumnEditable(true);
				DisplayTable(macroTable, 2, 6);
				m_data.setDataSource(macroList);
				macroTable.setModel(m_data);
				LoadDefaultBtn();
			}
		}else if(e.getActionCommand().equalsIgnoreCase("ConfigHotkey")) {
			// Shows model columns 1 to 3 over the hotkey list, with the name column read-only.
			// Leaving the server view uploads its changes first.
			if(mode != HOTKEY_MODE)
			{
				if(state == 3 || state == 1)
				{
					handleAction(new ActionEvent(this, 0, state == 1 ? "Edit_Cancel" : "Cancel"));
				}
				if(mode == SERVER_MODE)
					saveServerMacros();
				macroTable.setModel(m_data);
				m_data.setNameColumnEditable(false);
				DisplayTable(macroTable, 1,4);
				mode = HOTKEY_MODE;
				m_data.setDataSource(systemHotkeyList);
				macroTable.setModel(m_data);
				SetConfigHotkey();
			}
		}else if(e.getActionCommand().equalsIgnoreCase("ConfigServer")) {
			// Clears the local server list and sends a request for the stored system macros. Only
			// model columns 2 and 4 are shown.
			currentList = serverMacroList;
			if(mode != SERVER_MODE)
			{
				if(state == 3 || state == 1)
				{
					handleAction(new ActionEvent(this, 0, state == 1 ? "Edit_Cancel" : "Cancel"));
				}
				
				mode = SERVER_MODE;

				m_data.setNameColumnEditable(true);
				macroTable.setModel(m_data);

				DisplayServerTable(macroTable);

				serverMacroList.clear();
				m_data.setDataSource(serverMacroList);
				macroTable.setModel(m_data);
				LoadServerBtn();

				ClientFrame.m_rfb.sendRequestSystemMacro();
			}
		}else if(e.getActionCommand().equalsIgnoreCase("MoveUp")){
			 MoveRowTo(MOVE_UP);
		}else if(e.getActionCommand().equalsIgnoreCase("MoveDown")){
			 MoveRowTo(MOVE_DOWN);
		}else if(e.getActionCommand().equalsIgnoreCase("PLAY_DIRECT")) {	//play no wait
			this.playSelected(0);
		}else if(e.getActionCommand().equalsIgnoreCase("PLAY_WITH_TIME")) {
			this.playSelected(1);												//play with timer
		}else if(e.getActionCommand().equalsIgnoreCase("PLAY_WITH_KBMS_TIME")){
			this.playSelected(2);
		}else if(e.getActionCommand().equalsIgnoreCase("Exit")) {
			// Exit runs the same shutdown as closing the window, but without first cancelling the
			// current state.
			closeFrame();
		}else if(e.getActionCommand().equalsIgnoreCase("HideWin")) {
			// The toolbar button reads "Record" when idle and "Pause" otherwise, so
			// toolbarListener's text check toggles to the right action.
			if(toolbar == null)
				toolbar =  new MacroToolbar(owner, toolbarListener);
			if(state ==0) toolbar.PauseBtn.setText(ResourceManager.getInstance().getString("Record"));
			else toolbar.PauseBtn.setText(ResourceManager.getInstance().getString("Pause"));
            
			toolbar.setVisible(true);
			
			this.setVisible(false);   
		}else if(e.getActionCommand().equalsIgnoreCase("Cancel")) {
			// Ends hotkey capture by putting the backed-up hotkey back with setHotkey, restoring
			// the mode's buttons and refreshing the row.
			if(mode == HOTKEY_MODE) SetConfigHotkey();
			else if(mode == MACRO_MODE) LoadDefaultBtn();
			else if(mode == SERVER_MODE) LoadServerBtn();
			
			currentKeys = currentMacro.getHotkey();
			currentMacro.setHotkey(keyBackup); 
			state = 0;
			int i = macroTable.getSelectedRow();
			if(i >= 0) {
				m_data.fireTableRowsUpdated(i, i);
			}
		}else if(e.getActionCommand().equalsIgnoreCase("Save")) { 
			// On a conflict the captured keys are cleared and state stays 3, so the user can press
			// another combination. Otherwise the mode's buttons come back and all hotkeys are
			// saved.
			if(hotkeyManager.checkHotkeyConflict(currentMacro)) {
				showSetFailDialog(this, currentMacro);
				// clear this hot key, and redo.
				currentKeys.clear(); 
				macroTable.requestFocus();
				return;
			}
			
			if(mode == HOTKEY_MODE) SetConfigHotkey();
			else if(mode == MACRO_MODE) LoadDefaultBtn();
			else if(mode == SERVER_MODE) LoadServerBtn();
			state = 0;
			hotkeyManager.saveHotkeys();
		}else if(e.getActionCommand().equalsIgnoreCase("Clear")){	
			// Empties whatever currentKeys holds. During hotkey capture that is the hotkey being
			// set.
			currentKeys.clear();  
			int i = macroTable.getSelectedRow();
			if(i >= 0) {
				m_data.fireTableRowsUpdated(i, i);
			}
			macroTable.requestFocus();
		}else if(e.getActionCommand().equalsIgnoreCase("Reset")){	
			// Reloads the default hotkeys, refreshes the table and saves. The Reset button is
			// visible only in the hotkey layout.
			hotkeyManager.loadDefaultHotkeys();
			m_data.fireTableDataChanged();
			hotkeyManager.saveHotkeys();
            
		}else if(e.getActionCommand().equalsIgnoreCase("Edit_Cancel")){
			// Puts the saved steps back into the macro when a backup exists, then returns to the
			// list model and the mode's columns and buttons.
			currentKeys = currentMacro.getHotkey();
			if(keyBackup != null) currentMacro.setMackey(keyBackup);
			state = 0;
			macroTable.setModel(m_data);
			if(mode == MACRO_MODE){
				LoadDefaultBtn();
				DisplayTable(macroTable,2,6);
			}else if(mode == SERVER_MODE){
				LoadServerBtn();
				DisplayServerTable(macroTable);
			} 
		}else if(e.getActionCommand().equalsIgnoreCase("Edit_Save")){
			state = 0;
			macroTable.setModel(m_data);
			if(mode == MACRO_MODE){
				hotkeyManager.markMacrosChanged();
				LoadDefaultBtn();
				DisplayTable(macroTable,2,6);
			}else if(mode == SERVER_MODE){
				LoadServerBtn();
				DisplayServerTable(macroTable);
			}
		}else if(e.getActionCommand().equalsIgnoreCase("Edit_Record")){ 
			 state = 1; 
			 RecordingBtn();
			 recordStartTime = System.currentTimeMillis();
			 ClientFrame.getInstance().requestInputFocus();
		}else if(e.getActionCommand().equalsIgnoreCase("Edit_Pause")){ 
			PausedBtn();
			state = 2;
		}
		ClientFrame.translater.translateContainer(this);
	}

	/**
	 * Uploads the server macro list when it changed. The buffer is 4 bytes for an empty list and
	 * 4096 bytes per macro otherwise (size << 12). For example, 3 macros give 12288 bytes, of
	 * which only the length saveSystemMacro returns is sent.
	 */
	private void saveServerMacros()
	{
		if ((mode == SERVER_MODE && m_data.isChanged()) || serverDirty) {
			final Vector serverList = hotkeyManager.getServerMacroDataList();
			final int bufSize = (serverList.size() == 0 ? 4 : serverList.size() << 12);
			byte[] macroBytes = new byte[bufSize];
			final int len = hotkeyManager.saveSystemMacro(macroBytes);
			ClientFrame.m_rfb.sendSaveSystemMacro(macroBytes, 0, len);
			serverDirty = false;
			m_data.resetChanged();
		}
	}
    /**
     * Used by Exit, Escape and the close box. It resets state, turns hotkey detection back on,
     * uploads pending server changes, hides the dialog and returns input focus to the client
     * window.
     */
    final void closeFrame()
    {
		state = 0;

		hotkeyManager.setHotkeyDetectEnable(true);

		saveServerMacros();
		this.setVisible(false);

		ClientFrame.getInstance().requestInputFocus();
    }

	/**
	 * Removes every column from the last to the first, then adds one column per
	 * MacEditTableModel.m_columns entry, with model index i and default renderers. The table's
	 * parent is re-registered with the translator so the new headers get translated.
	 */
	public void DisplayEditTable()
	{
		TableColumn col;
		int i;
		for(int t=macroTable.getColumnModel().getColumnCount(); t>0; t--)
			macroTable.removeColumn(macroTable.getColumnModel().getColumn(t-1));

		i=0;
		while(i < MacEditTableModel.m_columns.length){
			col = new TableColumn(i, MacEditTableModel.m_columns[i].title);
			macroTable.addColumn(col);
			i++;
		}
		
		ClientFrame.translater.removeContainer(macroTable.getParent());
		ClientFrame.translater.addContainer(macroTable.getParent());
		ClientFrame.translater.translateContainer(macroTable.getParent());
	}

	public void initUI()
	{
		setFocusable(true);
		// A null layout makes the setBounds calls in the constructor decide every position. All
		// components are added here, and the layout methods only change their visibility.
		getContentPane().setLayout(null);
	
		getContentPane().add(playButton);
		getContentPane().add(playOptButton);
		getContentPane().add(saveButton);
		getContentPane().add(cancelButton);
		getContentPane().add(moveUpButton);
		getContentPane().add(moveDownButton);
		getContentPane().add(continueButton);
		getContentPane().add(insertButton);
		getContentPane().add(removeButton);
		getContentPane().add(recordButton);
		getContentPane().add(addButton);
		getContentPane().add(deleteButton);
		getContentPane().add(resetButton);
		getContentPane().add(editButton);
		getContentPane().add(setHotkeyButton);
		getContentPane().add(importButton);
		getContentPane().add(exportButton);
		getContentPane().add(stopButton);
		getContentPane().add(pauseButton);
		getContentPane().add(hideWindowButton);
		getContentPane().add(clearButton);
		getContentPane().add(statusLabel);
		getContentPane().add(searchLabel);
		getContentPane().add(hotkeysRadio);
		getContentPane().add(userMacrosRadio);
		getContentPane().add(systemMacrosRadio);
		getContentPane().add(byNameRadio);
		getContentPane().add(byKeyRadio);
		getContentPane().add(searchField);
		getContentPane().add(searchButton);
		getContentPane().add(exitButton);
	}

	/**
	 * Reads a .mcr file of big-endian ints: version 1, a fixed magic value and a record count.
	 * Each record holds flags, then a name, a hotkey and macro steps, each with a length first,
	 * then a delay count and that many delays. A checksum comes last. A wrong version, magic value
	 * or checksum, or any exception, shows a format error and imports nothing. Otherwise the
	 * decoded macros are passed to MacroImportDialog.
	 */
	public void runImportBtn() {
		final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(ResourceManager.getInstance().getString("Import Macro"));
        
		fc.addChoosableFileFilter(new MyFileFilter(".mcr","Macro Files (*.mcr)"));
		int returnVal = fc.showOpenDialog(owner);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			
			int calcCheckSum = 0;
			int readCheckSum = 0;
			// The buffer starts at 10240 bytes and is replaced with one of length+1 whenever a
			// field is longer.
			byte[] b = new byte[1024*10]; // 10K
			
			try (FileInputStream in = new FileInputStream(file)) {
				int version = readInt(in);
				if(version != 1){
					CTools.showMessageDialog(owner, "File format error!", "Error", JOptionPane.ERROR_MESSAGE);
					in.close();
					return ;
				}
				int magicNumber = readInt(in);
				if(magicNumber != 1129205057){
					CTools.showMessageDialog(owner, "File format error!", "Error", JOptionPane.ERROR_MESSAGE);
					in.close();
					return ;
				}
			
				Vector newMacros = new Vector();
				
				// Every record field, but none of the three header ints, is added to calcCheckSum
				// in the order runExportBtn adds it.
				int totalRecords = readInt(in);
				for (int rec=0; rec<totalRecords; rec++) {
					int flags = readInt(in);
					calcCheckSum = checksumStep(flags, calcCheckSum);
					int nameLen = readInt(in);
					calcCheckSum = checksumStep(nameLen, calcCheckSum);
					if (nameLen > b.length) {
						b = new byte[nameLen+1];
					}
					
					in.read(b, 0, nameLen);
					calcCheckSum = checksumBytes(b, 0, nameLen, calcCheckSum);
					// Java's "UTF-16" charset writes a byte-order mark when encoding and honours
					// one when decoding, so names written by runExportBtn come back unchanged.
					String rname =  new String(b, 0, nameLen,"UTF-16");
					
					MacroData md = new MacroData(rname);
					
					final int hotkeyLen = readInt(in);
					calcCheckSum = checksumStep(hotkeyLen, calcCheckSum);
					if (hotkeyLen > b.length) {
						b = new byte[hotkeyLen+1];
					}
					in.read(b, 0, hotkeyLen);
					calcCheckSum = checksumBytes(b, 0, hotkeyLen, calcCheckSum);
					HotkeyManager.convertPS2ToKbMsData(md.getHotkey(), b, 0, hotkeyLen);
					md.flags = flags;
					
					final int macroLen = readInt(in);
					calcCheckSum = checksumStep(macroLen, calcCheckSum);
					if (macroLen > b.length) {
						b = new byte[macroLen+1];
					}
					in.read(b, 0, macroLen);
					calcCheckSum = checksumBytes(b, 0, macroLen, calcCheckSum);
					Vector macroKey = md.getMacrokey();
					HotkeyManager.convertPS2ToKbMsData(macroKey, b, 0, macroLen);
					
					int delayCount = readInt(in);
					calcCheckSum = checksumStep(delayCount, calcCheckSum);
					// Delays are applied to the first delayCount decoded steps. A count larger
					// than the number of steps makes get throw, which ends in the format-error
					// message.
					for (int t=0; t<delayCount; t++) {
						final KbMsData ne = (KbMsData)macroKey.get(t);
						final int delay = readInt(in);

						ne.delay = delay;
						calcCheckSum = checksumStep(delay, calcCheckSum);
					}

					newMacros.add(md);
				}
				
				// The checksum is read after all records and compared before anything is shown, so
				// a mismatch discards every record.
				readCheckSum = readInt(in);
				if (readCheckSum != calcCheckSum) {              
					CTools.showMessageDialog(owner, ResourceManager.getInstance().getString("File format error!"), "error", JOptionPane.ERROR_MESSAGE);                           
					in.close();
					return ;
				}

				final MacroImportDialog dlg = new MacroImportDialog(this);
				dlg.setTitle(ResourceManager.getInstance().getString("Import Macro"));
				dlg.setDataSource(newMacros);
				dlg.setSize(this.getSize());
				dlg.setLocationRelativeTo(owner);
				dlg.setVisible(true);

				// After the import dialog the list model's column 1 is renamed and the table
				// refreshed.
				m_data.setColumnName(1, "Enable");
				m_data.fireTableDataChanged();
			} catch (Exception err) {
				err.printStackTrace();
				CTools.showMessageDialog(owner, "File format error!", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Adds the four bytes of val as unsigned values. For example, 0x01020304 adds 4+3+2+1 = 10,
	 * and -1 adds 255*4 = 1020. Overflow of the int sum wraps, the same way on import and export.
	 */
	private static int checksumStep(int val, int checksum)
    {
            checksum += val & 0xff;
            checksum += (val >> 8) & 0xff;
            checksum += (val >> 16) & 0xff;
            checksum += (val >>> 24);
            return checksum;
    }

    /**
     * Adds each byte as unsigned, so byte -1 counts as 255.
     */
    private static int checksumBytes(byte[] bytes, int ofs, int len, int checksum)
    {
            for (int i=0; i<len; i++) {
                    checksum += ((int)bytes[i + ofs]) & 0xff;
            }
            return checksum;
    }

    /**
     * Writes val big-endian. FileOutputStream.write(int) keeps only the low 8 bits, so val 1 gives
     * 00 00 00 01.
     */
    private static void writeInt(FileOutputStream out, int val) throws IOException{
        out.write(val >>> 24);
        out.write((val >> 16) & 0xff);
        out.write((val >> 8) & 0xff);
        out.write(val & 0xff);
    }

    /**
     * Reverses writeInt. At end of stream read() returns -1, which the mask turns into 0xff
     * instead of an exception.
     */
    private static int readInt(FileInputStream in) throws IOException{
        int val = ((in.read() & 0xff) << 24)
                    | ((in.read() & 0xff) << 16)
                    | ((in.read() & 0xff) << 8)
                    | (in.read() & 0xff);
        return val;
    }
	
	/**
	 * Writes every user macro from macroList, whatever the current mode, in the format
	 * runImportBtn reads, adding the same checksum terms in the same order. IO errors are only
	 * printed.
	 */
	public void runExportBtn() { 
		final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(ResourceManager.getInstance().getString("Export Macro"));
        
		fc.addChoosableFileFilter(new MyFileFilter(".mcr","Macro Files (*.mcr)"));
		int returnVal = fc.showSaveDialog(owner);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// Adds ".mcr" when the chosen name lacks it.
			if(!file.getName().endsWith(".mcr")){
				file = new File(file + ".mcr");
			}
			
			// nResult starts as 0, which equals JOptionPane.YES_OPTION, so a new file is written
			// without asking. An existing file is written only if the user picks "Yes".
			int nResult = 0;
			if(file.exists()){	
					Object options[]= {"Yes", "No"};  
					nResult= JOptionPane.showOptionDialog(this,file.toString()+" "+ResourceManager.getInstance().getString("already exits")+","+ "\n"+ ResourceManager.getInstance().getString("Do you want to replace it?") , 
							"Confirm", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[1]);
			}
			if (nResult == JOptionPane.YES_OPTION){
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				int calcCheckSum = 0;
				try {
					FileOutputStream out = new FileOutputStream(file);
					int version = 1;
					int magicNumber = 1129205057;
					writeInt(out, version);
					writeInt(out, magicNumber);
					int count = macroList.size();
					writeInt(out, count);
					byte[] b = new byte[1024*10]; // 10K
					for(int i=0; i<count; i++){
						MacroData md = (MacroData)macroList.get(i);
						writeInt(out, md.flags);
						calcCheckSum = checksumStep(md.flags, calcCheckSum);
						
						byte[] nameBytes = md.getName().getBytes("UTF-16");
						int size = nameBytes.length;
						writeInt(out, size);
						calcCheckSum = checksumStep(size, calcCheckSum);
						out.write(nameBytes);
						calcCheckSum = checksumBytes(nameBytes, 0, size, calcCheckSum);
						
						Vector vector = md.getHotkey();
						// The buffer is sized at 5 bytes per key event, so the 10240-byte start
						// covers up to 2048 events before it is replaced.
						if (vector.size()*5 > b.length) {
							b = new byte[vector.size()*5+1];
						}
						int n = HotkeyManager.convertKbMsDataToPS2(vector, b, 0);
						writeInt(out, n);
						calcCheckSum = checksumStep(n, calcCheckSum);
						out.write(b, 0, n);
						calcCheckSum = checksumBytes(b, 0, n, calcCheckSum);
						
						vector = md.getMacrokey();
						if (vector.size()*5 > b.length) {
							b = new byte[vector.size()*5+1];
						}
						n = HotkeyManager.convertKbMsDataToPS2(vector, b, 0);
						writeInt(out, n);
						calcCheckSum = checksumStep(n, calcCheckSum);
						out.write(b, 0, n);
						calcCheckSum = checksumBytes(b, 0, n, calcCheckSum);
						
						// One delay is written for each macro step, and import applies them in the
						// same order.
						n = vector.size();
						writeInt(out, n);
						calcCheckSum = checksumStep(n, calcCheckSum);
						for (int j=0; j<n; j++) {
							final KbMsData ne = (KbMsData)vector.get(j);
							final int v = ne.delay;
							writeInt(out, v);
							calcCheckSum = checksumStep(v, calcCheckSum);
						}
					}
					writeInt(out, calcCheckSum);
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} 
		}
	}

//Buttons mode =======================================================================
	public void LoadingHotkeyBtn() {
		// Shows the list buttons with only Set Hotkey and Exit enabled.
		layoutFlag = 0;
		playButton.setVisible(true);
		playOptButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		resetButton.setVisible(false);
		exitButton.setEnabled(true);
	}

	/**
	 * Layout for hotkey capture. Save, Cancel and Clear are moved to their own positions because
	 * their default positions are shared with other buttons. Exit is disabled until capture ends.
	 */
	public void SettingHKBtn() {
		layoutFlag = 0;
		playButton.setVisible(true);
		playOptButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		resetButton.setVisible(false);
		saveButton.setLocation(470,205);
		cancelButton.setLocation(470,237);
		clearButton.setLocation(470,269);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		clearButton.setVisible(true);
		exitButton.setEnabled(false);
		statusLabel.setText(ResourceManager.getInstance().getString("Set Hotkey......"));
		statusText = "Set Hotkey......";
	}

	/**
	 * Layout for the hotkey view, with single selection. It restores the default Save, Cancel and
	 * Record commands, which showEditLayout rewrites to Edit_* commands.
	 */
	public void SetConfigHotkey() {
		macroTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layoutFlag = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");
		playButton.setVisible(true);
		playOptButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		insertButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		resetButton.setVisible(true);
		clearButton.setVisible(false);
		exitButton.setEnabled(true);
		statusLabel.setText("");
		statusText = "";				
	}

	/**
	 * Layout for the user macro view. Multiple selection lets DeleteRow remove several rows at
	 * once. The default button commands are restored as in SetConfigHotkey.
	 */
	public void LoadDefaultBtn() {
		macroTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		layoutFlag = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");
		cancelButton.setLocation(470,155);
		statusLabel.setText("");
		statusText = "";
		playButton.setVisible(true);
		playOptButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);
		playButton.setEnabled(true);
		playOptButton.setEnabled(true);
		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(true);
		exportButton.setEnabled(true);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		resetButton.setVisible(false);
		exitButton.setEnabled(true);
	}

	/**
	 * Applies the macro layout, then hides Play, Set Hotkey, Import and Export, which the server
	 * view does not offer.
	 */
	public void LoadServerBtn() {
		LoadDefaultBtn();
		playButton.setVisible(false);
		playOptButton.setVisible(false);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		resetButton.setVisible(false);
	}

	/**
	 * Layout while recording inside the dialog. Stop and Pause take the places of Record and Add,
	 * and Cancel moves to the Delete position.
	 */
	public void RecordingBtn() {
		layoutFlag = 0;
		cancelButton.setLocation(470,146);
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(true);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		insertButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		exitButton.setEnabled(false);
		statusLabel.setText(ResourceManager.getInstance().getString("Recording......"));
		statusText = "Recording......";
	}

	/**
	 * Points Save, Cancel and Record at the Edit_Save, Edit_Cancel and Edit_Record commands, so
	 * the shared buttons act on the step editor. It shows the step buttons (move, insert, remove)
	 * and disables Exit.
	 */
	private void showEditLayout() {
		saveButton.setActionCommand("Edit_Save");
		cancelButton.setActionCommand("Edit_Cancel");
		recordButton.setActionCommand("Edit_Record");
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setVisible(true);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		saveButton.setLocation(470,173);
		cancelButton.setLocation(470,205);
		editButton.setVisible(false);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		resetButton.setVisible(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(true);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		moveUpButton.setVisible(true);
		moveDownButton.setVisible(true);
		removeButton.setVisible(true);
		insertButton.setVisible(true);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		saveButton.setVisible(true);
		exitButton.setEnabled(false);  
	}

	/**
	 * Layout while paused. It sets state to 0, so callers that need state 2 must set it
	 * afterwards. Continue appears where Pause was.
	 */
	public void PausedBtn() {
		layoutFlag = 0;
		statusLabel.setText(ResourceManager.getInstance().getString("Recording Paused......"));
		statusText = "Recording Paused......";
		state = 0;
		cancelButton.setLocation(470,178);
		playButton.setEnabled(true);
		playOptButton.setEnabled(true);
		playButton.setEnabled(false);
		playOptButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(true);
		clearButton.setVisible(false);
		exitButton.setEnabled(false);
	}

	/**
	 * Swaps the selected step with its neighbour, then keeps the swap only if every non-press step
	 * still follows an unmatched press with the same key code and location. Each press can match
	 * only one later step. For example, moving the release in [press A, release A] up gives
	 * [release A, press A], which has no earlier press, so the swap is undone.
	 */
	public void MoveRowTo(int d) 
	{
		int r = macroTable.getSelectedRow(); 
		// The step is not moved past the first or last row.
		if(r < 0 || (r+d)<0 || (r+d)>= macroTable.getRowCount())
		return;
		KbMsData oldk, currentk;
		oldk = (KbMsData)currentKeys.get(r+d);
		currentk = (KbMsData)currentKeys.get(r);
		currentKeys.set(r+d,currentk);
		currentKeys.set(r, oldk);
		
		// every non-press event must follow a matching key press (type 32769)
		Vector pressedKeys = new Vector();
		KbMsData key, pressed;
		boolean orderOk = true, okUp , matched ;
		
		for(int i=0; i<macroTable.getRowCount(); i++){
			key = (KbMsData)currentKeys.get(i);
			if(key.type != KbMsData.KEY_PRESS){
				matched = false;
				for(int j=0; j<pressedKeys.size(); j++){
					pressed = (KbMsData)pressedKeys.get(j);
					if(pressed.type == KbMsData.KEY_PRESS){
						if((key.keyCode == pressed.keyCode) && (key.keyLocation == pressed.keyLocation)){
							matched = true;
							pressedKeys.remove(pressed);
							break;
						}
					}
				}
				if(matched == false){
					orderOk = false;
				}
			}else{
				pressedKeys.add(key);
			}		
		}
		// The swap is already in place when the check passes. These sets repeat it, then the table
		// is refreshed and the selection follows the moved step.
		if(orderOk == false){
			currentKeys.set(r+d, oldk);
			currentKeys.set(r, currentk);
			return;
		}else{
			currentKeys.set(r+d, currentk);
			currentKeys.set(r, oldk);
			m_editdata.fireTableDataChanged();
			macroTable.setRowSelectionInterval(r+d, r+d);
		}
	}


    /**
     * Passes search mode 0 (by name) or 1 (by key) and the typed text to the list model.
     */
    public void SearchTable() {
		String text = searchField.getText();
		int searchFrom = 0;
		if (byKeyRadio.isSelected()) {
			searchFrom = 1;
		}

		m_data.search(searchFrom, text);
    }

    /**
     * Appends one press or release step to currentKeys, with its delay in milliseconds since the
     * previous recorded event. The timer is reset before the repeat check, so after a dropped
     * repeat the next step's delay is measured from that repeat. Nothing is recorded while
     * currentKeys is null.
     */
    final void recordKey(KeyEvent e) {
		if(currentKeys != null)
		{
			currentMacro.getHotkey();
	
			KbMsData curkd = new KbMsData();
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				curkd.type = KbMsData.KEY_PRESS;
			} else {
				curkd.type = KbMsData.KEY_RELEASE;
			}
			curkd.keyCode = e.getKeyCode();
			curkd.keyLocation = e.getKeyLocation();
			curkd.delay = (int)(System.currentTimeMillis() - recordStartTime);
			recordStartTime = System.currentTimeMillis();
	
			KbMsData lastkd = null;
			if (currentKeys.size()>0) {
				lastkd = (KbMsData)currentKeys.get(currentKeys.size()-1);
			}

			// skip a repeat of the last keyboard event
			if((lastkd != null) && ((lastkd.type & 0x8000) != 0) && ((curkd.type & 0x8000) != 0)
					&& (lastkd.keyCode == curkd.keyCode) && (lastkd.keyLocation == curkd.keyLocation) && (lastkd.type == curkd.type)){
				return;
			}
			currentKeys.add(curkd);
			m_editdata.fireTableDataChanged();		
		}
    }
    
    /**
     * State is 2 during playback, so neither key listener records the played keys. It returns to 0
     * when playMacro returns. The selected row is turned into a data index, and nothing plays with
     * no selection.
     */
    private void playSelected(int PlayType) {
		this.state = 2;
		int r = macroTable.getSelectedRow();
		r = m_data.getDataIndex(r);
		if(r >=0){
			hotkeyManager.playMacro(this,PlayType,r);
		}
		this.state = 0;
    }


    /**
     * Server view: only model columns 2 and 4.
     */
    public static void DisplayServerTable(JTable table)
	{
		for(int i=0; i<columnMask.length; i++){
			columnMask[i] = false;
		}
		columnMask[2] = true;
		columnMask[4] = true;
		DisplayTable(table, columnMask);
	}
    
	/**
	 * Rebuilds the table's columns from the mask. Column 1 gets a checkbox renderer, editor and
	 * header, column 5 a combo of translated macro modes, and the rest text editors, with the name
	 * column 2 limited to 64 characters. Each view column keeps model index i, so edits reach the
	 * right model column.
	 */
	public static void DisplayTable(JTable table, boolean[] columns)
	{
		TableColumn col;
		int i;
		final int cnum =  table.getColumnModel().getColumnCount();
		if(cnum > 0)
		{
			for(int t=table.getColumnModel().getColumnCount(); t>0; t--)
				table.removeColumn(table.getColumnModel().getColumn(t-1));
		}
		for(i=0; i<columns.length; i++){
			if(columns[i]==true){
				TableCellRenderer rn;
				if(i == 1){
					rn = new CheckCellRenderer();
				}else{
					DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
					renderer.setHorizontalAlignment(MacTableModel.columnInfo[i].alignment);
					rn = renderer;
				}
				
				TableCellEditor edit;
				if(i == 5){
					String[] macroModes = {ResourceManager.getInstance().getString(MacTableModel.macroModes[0]),ResourceManager.getInstance().getString(MacTableModel.macroModes[1])};
					edit = new DefaultCellEditor(new JComboBox(macroModes));
				}else if(i == 1){
					edit = new DefaultCellEditor(new JCheckBox());
				}else{
					JTextField textField = new JTextField();
                    if(i == 2){
                        textField.setDocument(new DocumentSizeFilter(64, 0));        
                    }
					edit = new DefaultCellEditor(textField);
				}
				
				TableColumn tbc;
				if(i == 1){
					CheckCellRenderer checkBoxRenderer = new CheckCellRenderer();
					tbc = new TableColumn(1, MacTableModel.columnInfo[1].title, checkBoxRenderer, edit);
					tbc.setHeaderRenderer(new DataTableHeaderRenderer());
				}else{
					tbc = new TableColumn(i, MacTableModel.columnInfo[i].title, rn, edit);
				}		
				table.addColumn(tbc);
			}
		}

		// Skips the translator only on the first call ever made.
		if(firstDisplay)
		{
			firstDisplay = false;
			return;
		}
		
		ClientFrame.translater.removeContainer(table.getParent());
		ClientFrame.translater.addContainer(table.getParent());
		ClientFrame.translater.translateContainer(table.getParent());
	}
	
    /**
     * Marks model columns PosStart to PosEnd-1, with PosEnd clamped to 6. For example, (2,6) shows
     * 2, 3, 4 and 5, and (1,4) shows 1, 2 and 3.
     */
    public static void DisplayTable(JTable table, int PosStart, int PosEnd){
		int i;
		if(PosEnd > columnMask.length){
			PosEnd = columnMask.length;
		}
		for(i=0; i<columnMask.length; i++){
			columnMask[i] = false;
		}
		for(i=PosStart; i<PosEnd; i++){
			columnMask[i] = true;
		}
		DisplayTable(table, columnMask);
    }    
    
    /**
     * Only the leftmost column reacts, and only if it has a header renderer. In the code shown
     * only column 1 gets one, and it is leftmost in the hotkey view. The toggled value is written
     * to column 1 of every row.
     */
    static void onHeaderClick(JTable table, MouseEvent e){
        int col = table.getColumnModel().getColumnIndexAtX(e.getX());

        if (col == 0) {
            TableColumn tc = table.getColumnModel().getColumn(col);
            DataTableHeaderRenderer c = (DataTableHeaderRenderer) tc.getHeaderRenderer();
            if (c == null) {
                return;
            }
            Boolean b = new Boolean(c.toggleSelection());
            MacTableModel m = (MacTableModel) table.getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                m.setValueAt(b, i, 1);
            }
            m.fireTableDataChanged();
        }
        table.getTableHeader().resizeAndRepaint();
    }


	/**
	 * Reports that a captured hotkey clashes with others. Save calls it before clearing the keys
	 * for another try.
	 */
	static void showSetFailDialog(JDialog owner, MacroData md) {
		final ResourceManager res = ResourceManager.getInstance();
		JOptionPane.showMessageDialog( owner,
				md.getHotkeyString()+" "+res.getString("conflict with others."),
				res.getString("Hotkey Set Fail"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Like showSetFailDialog, but also names the macro whose hotkey clashes.
	 */
	static void showConflictDialog(JDialog owner, MacroData md) {
		final ResourceManager res = ResourceManager.getInstance();
		JOptionPane.showMessageDialog(owner, 
				res.getString("Macro")+"\""+md.name+"\","+
				res.getString("Hotkey")+md.getHotkeyString()+
				res.getString("conflict with others."), 
				res.getString("Hotkey Conflict"),
				JOptionPane.ERROR_MESSAGE);
	}	
	
	final void showError(String msg) {
	    ResourceManager res = ResourceManager.getInstance();
	    JOptionPane.showMessageDialog(this, msg, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
	}	
	
	/**
	 * Refreshes the list model after its Vector has been changed elsewhere.
	 */
	public void reloadTableData() {
		m_data.fireTableDataChanged();
	}
	
	/**
	 * JTable's default cell editor will not translate double byte languages. 
	 * Therefore rebuild every combo box cell editor with translated items.
	 */
	public void updateTableCellEditor(JTable table){
		
		TableColumn col;
		DefaultCellEditor defaultEdit;
		// Only columns whose DefaultCellEditor wraps a JComboBox get a new editor. Text and
		// checkbox editors are left as they are.
		int column = table.getColumnModel().getColumnCount();
		for(int i=0; i< column; i++){
			col = table.getColumnModel().getColumn(i);
			defaultEdit = (DefaultCellEditor)col.getCellEditor();
			if(defaultEdit != null){
				Component editor = defaultEdit.getComponent();
				if(editor != null){
					if(editor.getClass() == JComboBox.class){
						String[] macroModes = {ResourceManager.getInstance().getString(MacTableModel.macroModes[0]),ResourceManager.getInstance().getString(MacTableModel.macroModes[1])};
						col.setCellEditor(new DefaultCellEditor(new JComboBox(macroModes)));
					}
				}
			}
		}
	}
	
	/**
	 * Translates the stored status key again, along with the table headers and the combo editors,
	 * after a language change.
	 */
	public void translateMacroFrameTableHeader(){
		if(!statusText.equals("")){
			statusLabel.setText(ResourceManager.getInstance().getString(statusText));
		}
		ClientFrame.translater.translateContainer(macroTable.getParent());
		updateTableCellEditor(macroTable);
	}
}
