/*
 * Builds a toolbar of remote-console buttons and a right-click menu that mirrors it, and keeps
 * icons and menu selections in step with cursor, mouse-sync, zoom, grayscale, lock-key and
 * virtual-media state. initWnd wires up the button table, loads the icons, lays out the visible
 * buttons from the OSD options and builds the shared popup menu. The other methods that touch
 * button fields need initWnd to have run first. Every button and menu click goes through
 * dealButtonClicked, which handles cursor, mouse-sync and zoom here and then forwards the event to
 * the constructor's listener. Mouse-sync changes share a busy flag, a replied flag and a timer on
 * ClientFrame.m_rfb, and containers are registered with ClientFrame.translater so their text can
 * be retranslated.
 */
package alvodor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class COsdPanel extends COsdPanelTemplate{
	/**
	 * Table order matters in three ways. dealOsdConfigChanged maps the configurable entries in
	 * order onto the visibility bytes. buildPopupMenu stops after the Exit entry. Entry 0 has no
	 * JButton of its own and gets userCountButton in initWnd.
	 */
	CPanelButtonInfo[] buttonInfos = new CPanelButtonInfo[]{
		new CPanelButtonInfo(0,true),
		new CPanelButtonInfo(1,true,false,new JButton(),"/res/tb_macro.gif","Macro","Macro"),
		new CPanelButtonInfo(2,true,true,new JButton(),"/res/tb_settings.gif","Video Settings","Settings"),
		new CPanelButtonInfo(3,true,false,new JButton(),"/res/tb_autosync.gif","Video Auto-Sync","AUTO_SYNC"),
		new CPanelButtonInfo(4,true,false,new JButton(),"/res/tb_window.gif","Screen Mode","scale"),
		new CPanelButtonInfo(5,true,false,new JButton(),"/res/tb_snapshot.gif","Snapshot","Snapshot"),
		new CPanelButtonInfo(6,true,false,new JButton(),"/res/tb_msgboard.gif","Message Board","MessageCenter"),
		new CPanelButtonInfo(7,true,false,new JButton(),"/res/tb_kb_cad.gif","Ctrl+Alt+Del","CADCmd"),
		new CPanelButtonInfo(8,true,false,new JButton(),"/res/tb_grayscale.gif","Set To Grayscale","Gray"),
		new CPanelButtonInfo(9,true,false,new JButton(),"/res/tb_zoom.gif","Zoom","Zoom"),
		new CPanelButtonInfo(10,true,false,new JButton(),"/res/tb_softkey.gif","On-screen Keyboard","SoftkeyCmd"),
		new CPanelButtonInfo(11,true,false,new JButton(),"/res/tb_ms_cursor.gif","Mouse Pointer","MSCursor"),
		new CPanelButtonInfo(12,true,false,new JButton(),"/res/tb_ms_adj1.gif","Mouse Sync Mode","AdjMouse"),
		new CPanelButtonInfo(13,true,false,new JButton(),"/res/tb_macro_list.gif","Macro List","PlayMacro"),
		new CPanelButtonInfo(14,true,false,new JButton(),"/res/tb_config.gif","Customize Control Panel","Configuration"),
		new CPanelButtonInfo(15,false,false,new JButton(),"/res/tb_vm.gif","Virtual Media","VMEDIA"),
		new CPanelButtonInfo(16,false,false,new JButton(),"/res/tb_exit.gif","Exit","Exit"),
		new CPanelButtonInfo(17,false,false,new JButton(),"/res/tb_empty.gif",null,""),
		new CPanelButtonInfo(18,false,false,new JButton(),"/res/tb_led_num_off.gif","NumLock","NumLock"),
		new CPanelButtonInfo(19,false,false,new JButton(),"/res/tb_led_cap_off.gif","CapsLock","CapsLock"),
		new CPanelButtonInfo(20,false,false,new JButton(),"/res/tb_led_scrl_off.gif","ScrLock","ScrlLock"),
		new CPanelButtonInfo(21,true,false,new JButton(),"/res/help.PNG","About","About"),
	};
	
	/**
	 * The index of each command is the cursor mode it selects (0 to 2); setCursorMode and
	 * updateMenuSelection rely on that mapping.
	 */
	public static final String[] cmds_cursor = {"cursor1","cursor2","cursor3"};	
	/**
	 * The index of each command is the mouse sync mode value, so cmds_adjmouse[mouseSyncMode]
	 * finds the menu item for the current mode.
	 */
	public static final String[] cmds_adjmouse = {"AutomaticMS","ManualMS","AutomaticMac2","AS3.0","PS2Mouse"};
	private ImageIcon arrowCursorIcon,crossCursorIcon,singleCursorIcon;
	private ImageIcon mouseSyncIcon0,mouseSyncIcon1,mouseSyncIcon2,mouseSyncIcon3,mouseSyncLinuxIcon;
	private JButton cursorButton;
	private JButton adjMouseButton;
	private JButton zoomButton;
	private JButton grayButton;
	private JButton settingsButton;
	private JButton numLockButton;
	private JButton capsLockButton;
	private JButton scrlLockButton;
	private JButton vmButton;
	public JButton playMacroButton;
	private int mouseSyncMode = 1;//default is manual
	/**
	 * The three lock flags record the last LED state, so translate3ButtonsTooltips can reapply
	 * tooltips in a new language without being told the state again.
	 */
	private boolean numLockOn = false;
	private boolean capsLockOn = false;
	private boolean scrlLockOn = false;
	private ImageIcon numLockOnIcon;
	private ImageIcon numLockOffIcon;
	private ImageIcon capsLockOnIcon;
	private ImageIcon capsLockOffIcon;
	private ImageIcon scrlLockOnIcon;
	private ImageIcon scrlLockOffIcon;
	private ImageIcon vmIcon, vmMountedIcon;
	
	/**
	 * The outer handler that receives every event after this panel has handled it, plus the
	 * right-click AUTO_SYNC event.
	 */
	private ActionListener listener;
	/**
	 * Every toolbar button and menu item created here reports to this listener, so all clicks
	 * reach dealButtonClicked before the outer listener.
	 */
	private ActionListener menuListener;
	/**
	 * Built once by buildPopupMenu and reused for every context-menu request; updateMenuSelection
	 * refreshes its check marks before each display.
	 */
	private JPopupMenu popupMenu = new JPopupMenu();

	public COsdPanel(ActionListener listener)
	{
		super();
		this.listener = listener;			
		menuListener = new ActionListener(){
			private COsdPanel panel = COsdPanel.this;
			public void actionPerformed(ActionEvent e) {
				panel.dealButtonClicked(e);
			}						
		};
		
	}
	
	/**
	 * Removes the registration that initWnd adds with addContainer.
	 */
	public void close(){
		ClientFrame.translater.removeContainer(this);
	}
	
	/**
	 * Grayscale can only be chosen while the card reports it off. Any nonzero Grayscale value
	 * disables the button.
	 */
	public void dealGrayScaleChange(){
		if (ClientFrame.m_rfb.m_iCard.Grayscale != 0){
			grayButton.setEnabled(false);
		}
		else{
			grayButton.setEnabled(true);
		}
	}
	
	/**
	 * A vm_status of 1 shows the mounted icon; any other value shows the plain icon.
	 */
	public void dealUserConfigChange(UserConfig userConfig){
		if (ClientFrame.m_rfb.m_iCard.Grayscale != 0){
			grayButton.setEnabled(false);
		}
		else{
			grayButton.setEnabled(true);
		}
		vmButton.setIcon(userConfig.vm_status == 1 ? vmMountedIcon : vmIcon);
	}
	
	@Override
	public void initWnd(){
		// userCountButton is read right after this call, so the superclass setup must come first.
		super.initWnd();
		
		buttonInfos[0].button = userCountButton;
		// Starts at 1 because entry 0 already has its button.
		for (int i=1;i<buttonInfos.length;i++){
			setButtonAttributes(buttonInfos[i]);
			// Entries with a null or empty command (index 17) get no listener and no field, but
			// still receive their attributes.
			if (buttonInfos[i].command == null || buttonInfos[i].command.equals("")) continue;
			
			// Clicks go through menuListener, so dealButtonClicked sees them before the outer
			// listener does.
			buttonInfos[i].button.addActionListener(menuListener);
			
			// The command strings are matched case-insensitively, so "MSCursor" in the table
			// matches "MsCursor" here.
			if (buttonInfos[i].command.equalsIgnoreCase("MsCursor")){
				cursorButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("AdjMouse")){
				adjMouseButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("Zoom")){
				zoomButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("Gray")){
				grayButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("Settings")){
				settingsButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("VMEDIA")){
				vmButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("NumLock")){
				
				numLockButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("CapsLock")){
				
				capsLockButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("ScrlLock")){
				
				scrlLockButton = buttonInfos[i].button;
			}else if (buttonInfos[i].command.equalsIgnoreCase("PlayMacro")){
				
				playMacroButton = buttonInfos[i].button;
			}	
		}

		//led lock
		numLockOnIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_num_on.gif"));
		numLockOffIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_num_off.gif"));
		capsLockOnIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_cap_on.gif"));
		capsLockOffIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_cap_off.gif"));
		scrlLockOnIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_scrl_on.gif"));
		scrlLockOffIcon = new ImageIcon(this.getClass().getResource("/res/tb_led_scrl_off.gif"));		
		singleCursorIcon = new ImageIcon(this.getClass().getResource("/res/tb_ms_cursor.gif"));
		arrowCursorIcon = new ImageIcon(this.getClass().getResource("/res/tb_ms_cursor1.gif"));
		crossCursorIcon = new ImageIcon(this.getClass().getResource("/res/tb_ms_cursor2.gif"));
		
		//mouse sync icons
		mouseSyncIcon0 = new ImageIcon(this.getClass().getResource("/res/tb_ms_adj0.gif"));
		mouseSyncIcon1 = new ImageIcon(this.getClass().getResource("/res/tb_ms_adj1.gif"));
		mouseSyncIcon2 = new ImageIcon(this.getClass().getResource("/res/tb_ms_adj2.gif"));
		mouseSyncIcon3 = new ImageIcon(this.getClass().getResource("/res/tb_ms_adj3.gif"));
		mouseSyncLinuxIcon = new ImageIcon(this.getClass().getResource("/res/tb_ms_linux.gif"));
		
		//vm icons
		vmIcon = new ImageIcon(this.getClass().getResource("/res/tb_vm.gif"));
		
		vmMountedIcon = new ImageIcon(this.getClass().getResource("/res/tb_vm2.gif"));
		
		// The icon fields must be loaded before this point. dealOsdConfigChanged lays out the
		// buttons, and buildPopupMenu reads cursorButton, zoomButton and mouseSyncIcon0.
		dealOsdConfigChanged();

		buildPopupMenu();
		// Registering before translating lets later language changes reach this panel; close
		// undoes the registration.
		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);
	}
	
	public void dealOsdConfigChanged()
	{
		setIconMode(ClientFrame.m_opt.getIconMode());
		setUserCountVisible(ClientFrame.m_opt.isShowUserInfo());
		
		// The layout is rebuilt from scratch each time, so a button hidden by the new options does
		// not stay from an earlier layout.
		clearButtons();
		
		byte[] visibles = ClientFrame.m_opt.getOsdPanelVisibles();					
		// i walks every entry, while j advances only for configurable ones. With the current
		// table, 16 entries are configurable, so visibles needs at least 16 bytes. "About" (i=21)
		// reads visibles[15]. Non-configurable entries (15 to 20) are always shown.
		for (int i=0,j=0;i<buttonInfos.length;i++)
		{
			if (!buttonInfos[i].configurable){
				addButton(buttonInfos[i].button);				
				continue;
			}
			
			if (visibles[j]!=0)addButton(buttonInfos[i].button);				
			j++;			
		}
		
		// Runs after all buttons are added so the position reflects the final set.
		rePositionOSD();
	}
	
	/**
	 * The icon, tooltip and stored flag change together for each key, so the tooltip matches the
	 * icon shown and can be re-translated later.
	 */
	public void setLedStatus(boolean bNumLock,boolean bCapsLock,boolean bScrollLock)
	{
		if(bNumLock) {
			ResourceManager.getInstance().getString("NumLock On");
			numLockButton.setIcon(numLockOnIcon);
			numLockButton.setToolTipText(ResourceManager.getInstance().getString("NumLock On"));
			numLockOn = true;
		}else {
			ResourceManager.getInstance().getString("NumLock On");			
			numLockButton.setIcon(numLockOffIcon);
			numLockButton.setToolTipText(ResourceManager.getInstance().getString("NumLock Off"));
			numLockOn = false;
		}
			
		if(bCapsLock) {
			capsLockButton.setIcon(capsLockOnIcon);
			capsLockButton.setToolTipText(ResourceManager.getInstance().getString("CapsLock On"));
			capsLockOn = true;
		}else {
			capsLockButton.setIcon(capsLockOffIcon);
			capsLockButton.setToolTipText(ResourceManager.getInstance().getString("CapsLock Off"));
			capsLockOn = false;
		}
		
		if(bScrollLock) {
			scrlLockButton.setIcon(scrlLockOnIcon);
			scrlLockButton.setToolTipText(ResourceManager.getInstance().getString("ScrLock On"));
			scrlLockOn = true;
		}else {
			scrlLockButton.setIcon(scrlLockOffIcon);	
			scrlLockButton.setToolTipText(ResourceManager.getInstance().getString("ScrLock Off"));
			scrlLockOn = false;
		}
	}
	
	/**
	 * Picks the On or Off text from the flags stored by setLedStatus.
	 */
	public void translate3ButtonsTooltips(){
		if (numLockOn){
			numLockButton.setToolTipText(ResourceManager.getInstance().getString("NumLock On"));
		}
		else{
			numLockButton.setToolTipText(ResourceManager.getInstance().getString("NumLock Off"));
		}
		
		if (capsLockOn){
			capsLockButton.setToolTipText(ResourceManager.getInstance().getString("CapsLock On"));
		}
		else{
			capsLockButton.setToolTipText(ResourceManager.getInstance().getString("CapsLock Off"));
		}
		
		if (scrlLockOn){
			scrlLockButton.setToolTipText(ResourceManager.getInstance().getString("ScrLock On"));
		}
		else{
			scrlLockButton.setToolTipText(ResourceManager.getInstance().getString("ScrLock Off"));
		}
	}
	
	public void setVideoSettingEnable(boolean enable){
		settingsButton.setEnabled(enable);
	}
	
	/**
	 * Translating just before showing also covers menus built fresh for one use, which are not
	 * kept registered.
	 */
	public void showPopupMenu(JPopupMenu popupMenu,Component component,int x,int y)
	{
		ClientFrame.translater.translateContainer(popupMenu);
		popupMenu.show(component,x,y);

	}
	
	@Override
	final void showContextMenu(MouseEvent evt)
	{
		int x = evt.getX();
		int y = evt.getY();
		// The shared menu is reused, so its radio and check states are brought up to date before
		// each display.
		updateMenuSelection(popupMenu);
		
		showPopupMenu(popupMenu,evt.getComponent(),x,y);
	}

	@Override
	public void dealRightClickButton(JButton button)
	{
		// A right-click on the Settings button sends an AUTO_SYNC action straight to the outer
		// listener, without going through dealButtonClicked. Right-clicks on other buttons do
		// nothing.
		if (button.getActionCommand().equalsIgnoreCase("Settings"))
		{
			ActionEvent evt = new ActionEvent(button,ActionEvent.ACTION_PERFORMED,"AUTO_SYNC");
			listener.actionPerformed(evt);
			
			return;
		}
	}
	
	public void dealButtonClicked(ActionEvent evt)
	{
		JButton btn = null;
		
		if (evt.getSource() instanceof JButton){
			btn = (JButton)evt.getSource();
		}
		
		// The cursor and zoom menus open beside the button. x is the button's x plus its width, so
		// a button at x=10 that is 24 wide gives a menu at x=34, level with the button's top.
		if (evt.getActionCommand().equalsIgnoreCase("MSCursor")){
			JMenu menu;
			
			int x = btn.getX()+btn.getWidth();
			int y = btn.getY();
			
			// A new cursor menu is built for each click. createCursorMenu registers it with the
			// translator, so it is unregistered here to keep these throwaway menus from piling up
			// there.
			menu = createCursorMenu();
			ClientFrame.translater.removeContainer(menu);
			JPopupMenu popupMenu = menu.getPopupMenu();
			updateMenuSelection(popupMenu);
			
			showPopupMenu(popupMenu,this,x,y);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_cursor[0])){
			ClientFrame.m_opt.setCursorMode(0);
			setCursorMode(0);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_cursor[1])){
			ClientFrame.m_opt.setCursorMode(1);
			setCursorMode(1);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_cursor[2])){
			ClientFrame.m_opt.setCursorMode(2);
			setCursorMode(2);
		}
		else if (evt.getActionCommand().equalsIgnoreCase("AdjMouse"))
		{
			// -1 asks changeMouseSyncMode to toggle between automatic and manual rather than set a
			// given mode.
			changeMouseSyncMode(-1);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_adjmouse[0]))
		{
			changeMouseSyncMode(0);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_adjmouse[1]))
		{
			changeMouseSyncMode(1);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_adjmouse[2]))
		{
			changeMouseSyncMode(2);
		}
		else if (evt.getActionCommand().equalsIgnoreCase(cmds_adjmouse[3]))
		{
			changeMouseSyncMode(3);
		}
		else if (evt.getActionCommand().equalsIgnoreCase("Zoom") && ScaleConfig.supportZoom())
		{
			JMenu menu;
			
			int x = btn.getX()+btn.getWidth();
			int y = btn.getY();
			
			menu = createZoomMenu();
			JPopupMenu popupMenu = menu.getPopupMenu();
			updateMenuSelection(popupMenu);
			
			showPopupMenu(popupMenu,this,x,y);
		}

		// Every event is forwarded, including zoom and the other commands this class does not act
		// on itself, so the outer listener does the actual work.
		if (listener != null)listener.actionPerformed(evt);			
	}
	
	private void buildPopupMenu()
	{					
		// Index 0, the user-count entry, gets no menu item.
		for(int i = 1;i<buttonInfos.length;i++)
		{
			JMenuItem item;		

			if (buttonInfos[i].command.equalsIgnoreCase("MSCursor")){
				JMenu menu;
										
				menu = createCursorMenu();
				menu.setText("Mouse Pointer");
				menu.setIcon(cursorButton.getIcon());
				item = menu;
				
				popupMenu.add(item);
			}
			else if (buttonInfos[i].command.equalsIgnoreCase("AdjMouse")){
				ButtonGroup group = new ButtonGroup();
				JMenu menu;
				
				// Only the Automatic and Manual modes get menu items, while dealSetMouseMode and
				// updateMenuSelection look items up by command and skip any that are absent.
				menu = new JMenu("Mouse Sync Mode");
				menu.setIcon(mouseSyncIcon0);
				item = menu;
				
				JMenuItem syncItem;
				
				syncItem = new JRadioButtonMenuItem("Automatic",mouseSyncIcon1);
				syncItem.setActionCommand(cmds_adjmouse[0]);
				syncItem.addActionListener(menuListener);
				menu.add(syncItem);
				group.add(syncItem);
				
				
				syncItem = new JRadioButtonMenuItem("Manual",mouseSyncIcon2);
				syncItem.setActionCommand(cmds_adjmouse[1]);
				syncItem.addActionListener(menuListener);
				menu.add(syncItem);
				group.add(syncItem);
				
				

				popupMenu.add(item);
				ClientFrame.translater.addContainer(menu);
				ClientFrame.translater.translateContainer(menu);
			}
			else if (buttonInfos[i].command.equalsIgnoreCase("Zoom")){
				JMenu menu;
								
				menu = createZoomMenu();
				menu.setText("Zoom");
				menu.setIcon(buttonInfos[i].button.getIcon());
				item = menu;
				
				popupMenu.add(item);
			}
			else if (buttonInfos[i].command.equalsIgnoreCase("VMEDIA")){
				// The virtual-media item appears only when the user config's vm_mode is nonzero;
				// otherwise that entry is skipped.
				if(ClientFrame.getInstance().userconfig.vm_mode != 0){
					item = new JMenuItem(buttonInfos[i].text,buttonInfos[i].button.getIcon());
					item.setActionCommand(buttonInfos[i].button.getActionCommand());	
					item.addActionListener(menuListener);
					popupMenu.add(item);	
				}
				
			}
			else{			
				item = new JMenuItem(buttonInfos[i].text,buttonInfos[i].button.getIcon());
				item.setActionCommand(buttonInfos[i].button.getActionCommand());	
				item.addActionListener(menuListener);
				popupMenu.add(item);
			}
			
			// Stopping after Exit leaves the spacer, LED, lock-key and About entries out of the
			// menu.
			if (buttonInfos[i].command.equalsIgnoreCase("Exit"))break;
		}
		
		ClientFrame.translater.addContainer(popupMenu);
		ClientFrame.translater.translateContainer(popupMenu);
	}
	
	/**
	 * The three items share a ButtonGroup, so selecting one clears the others. The menu is
	 * registered with the translator; callers that discard it must remove it again.
	 */
	private JMenu createCursorMenu()
	{
		ButtonGroup group = new ButtonGroup();
		JMenu menu;
		
		menu = new JMenu();
		JMenuItem item;
		
		item = new JRadioButtonMenuItem("Arrow",arrowCursorIcon);
		item.setActionCommand(cmds_cursor[0]);
		item.addActionListener(menuListener);
		group.add(item);
		menu.add(item);
		
		
		item = new JRadioButtonMenuItem("Cross",crossCursorIcon);
		item.setActionCommand(cmds_cursor[1]);
		item.addActionListener(menuListener);
		group.add(item);
		menu.add(item);
		
		item = new JRadioButtonMenuItem("Single",singleCursorIcon);
		item.setActionCommand(cmds_cursor[2]);
		item.addActionListener(menuListener);
		group.add(item);
		menu.add(item);
		
		ClientFrame.translater.addContainer(menu);
		ClientFrame.translater.translateContainer(menu);
		
		return menu;
	}
	
	/**
	 * The four scale items form one radio group, and the Fix 1:1 checkbox toggles on its own.
	 * Unlike the cursor menu, this menu is translated once but never registered, so it needs no
	 * removal. It reads zoomButton's icon, so initWnd must have run.
	 */
	private JMenu createZoomMenu()
	{
		ButtonGroup group = new ButtonGroup();
		JMenu menu;
		
		menu = new JMenu("Zoom");
		JMenuItem item;
		
		menu.setIcon(zoomButton.getIcon());
		
		item = new JRadioButtonMenuItem("100%");
		item.setActionCommand("Zoom100");
		item.addActionListener(menuListener);
		menu.add(item);
		group.add(item);
		
		item = new JRadioButtonMenuItem("75%");
		item.setActionCommand("Zoom75");
		item.addActionListener(menuListener);
		menu.add(item);
		group.add(item);
		
		item = new JRadioButtonMenuItem("50%");
		item.setActionCommand("Zoom50");
		item.addActionListener(menuListener);
		menu.add(item);
		group.add(item);
		
		item = new JRadioButtonMenuItem("25%");
		item.setActionCommand("Zoom25");
		item.addActionListener(menuListener);
		menu.add(item);
		group.add(item);
		
		JCheckBoxMenuItem checkBoxItem;
		
		checkBoxItem = new JCheckBoxMenuItem("Fix 1:1");
		checkBoxItem.setActionCommand("Zoomfix");
		checkBoxItem.addActionListener(menuListener);
		menu.add(checkBoxItem);
				
		ClientFrame.translater.translateContainer(menu);
		return menu;
	}

	
	/**
	 * A mode outside 0 to 2 leaves the icon unchanged but is still passed on to setLocalCursor.
	 */
	public void setCursorMode(int mode)
	{
		switch (mode)
		{
			case 0:
				cursorButton.setIcon(arrowCursorIcon);				
				break;
			case 1:
				cursorButton.setIcon(crossCursorIcon);
				break;
			case 2:
				cursorButton.setIcon(singleCursorIcon);
				break;
		}
		
		ClientFrame.getInstance().setLocalCursor(mode);
	}

	private void changeMouseSyncMode(int mode)
	{
		//skip while a mouse sync mode change is still pending
		ClientFrame.getInstance();
		// Ignore requests while an earlier mode change is pending. The flag is set before the
		// change is sent, and the timer clears it if no reply comes.
		if(ClientFrame.m_rfb.mouseSyncBusy){
			return;
		}

		// Toggling maps 0, 2 and 3 to manual (1), and manual to automatic (0). For example, mode 2
		// becomes 1. In mode 4 the method returns without sending or starting the timer.
		if (mode<0)//toggle between automatic and manual
		{
			switch (mouseSyncMode)
			{
				case 0:
				case 2:
				case 3:
					mouseSyncMode=1;
					break;
				case 1:
					mouseSyncMode=0;
					break;
				case 4:
					return;
			}
		}
		else
		{
			mouseSyncMode = mode;
		}
	
		// Mark busy before sending, so a reply that comes at once clears the flag; the next
		// request waits for that reply or the timer.
		ClientFrame.m_rfb.mouseSyncBusy = true;
		ClientFrame.m_rfb.mouseSyncReplied = false;
		ClientFrame.m_rfb.sendMouseSyncMode(mouseSyncMode);
		// The toolbar and menu update at once with the requested mode, without waiting for the
		// reply.
		dealSetMouseMode(mouseSyncMode);
		ClientFrame.m_rfb.mouseSyncTimer.start();
		
	}
	public void dealSetMouseMode(int mode){		
		// Stores the mode both on m_rfb and locally, so getMouseSyncMode and the toggle logic in
		// changeMouseSyncMode see the same value.
		ClientFrame.m_rfb.mouseMode = (byte)mode;
		mouseSyncMode = mode;
		// The icon index is offset from the mode: 0 uses icon 1, 1 uses icon 2, 2 uses icon 3, 3
		// uses the Linux icon and 4 uses icon 0. Any other value leaves the icon unchanged.
		switch(mouseSyncMode)
		{				
				case 0:					
					adjMouseButton.setIcon(mouseSyncIcon1);
					adjMouseButton.setEnabled(true);
					break;
				case 1:
					adjMouseButton.setIcon(mouseSyncIcon2);
					adjMouseButton.setEnabled(true);
					break;
				case 2:
					adjMouseButton.setIcon(mouseSyncIcon3);
					adjMouseButton.setEnabled(true);
					break;
				case 3:
					adjMouseButton.setIcon(mouseSyncLinuxIcon);
					adjMouseButton.setEnabled(true);
					break;				
				case 4:
					adjMouseButton.setIcon(mouseSyncIcon0);
					adjMouseButton.setEnabled(true);
					break;
		}
		
		JMenuItem item;
		// Only the first two commands have items in the shared popup. They are disabled in mode 4,
		// so the user cannot switch out of that mode from the menu.
		for (int i=0;i<2;i++)
			if ((item=getMenuItemByCommand(popupMenu,cmds_adjmouse[i]))!=null)
			{
				if (mouseSyncMode == 4)
				{
					item.setEnabled(false);
				}
				else
				{
					item.setEnabled(true);
				}
			}
	}
	/**
	 * Works on the shared popup or on a freshly built submenu. Each lookup may return null when an
	 * item is absent, and that step is then skipped.
	 */
	private void updateMenuSelection(JComponent component)
	{
		JMenuItem item;
		
		int mode = ClientFrame.m_opt.getCursorMode();
		
		// The stored cursor mode is used directly as an index, so it must lie between 0 and 2.
		if ((item = getMenuItemByCommand(component,cmds_cursor[mode]))!=null)
			item.setSelected(true);
		
		if (mouseSyncMode >= 0)
			if ((item = getMenuItemByCommand(component,cmds_adjmouse[mouseSyncMode]))!=null)
				item.setSelected(true);
		
		//clear all zoom items
		
		int zoomTag;
		boolean stretch;
		JMenuItem Zoom100,Zoom75,Zoom50,Zoom25,Zoomfix;
		// All scale items are cleared first, so at most one is selected afterward and none is
		// selected for an unknown scale mode.
		if ((Zoom100 = getMenuItemByCommand(component,"Zoom100"))!=null) Zoom100.setSelected(false);
		if ((Zoom75 = getMenuItemByCommand(component,"Zoom75"))!=null) Zoom75.setSelected(false);
		if ((Zoom50 = getMenuItemByCommand(component,"Zoom50"))!=null) Zoom50.setSelected(false);
		if ((Zoom25 = getMenuItemByCommand(component,"Zoom25"))!=null) Zoom25.setSelected(false);
		if ((Zoomfix = getMenuItemByCommand(component,"Zoomfix"))!=null) Zoomfix.setSelected(false);
		
		//set selected zoom item
		zoomTag = ScaleConfig.getScaleMode();
		// Scale modes 1 to 4 map to 100%, 75%, 50% and 25%; any other value leaves every scale
		// item unselected.
		switch (zoomTag)
		{
			case 1:			
				if (Zoom100!=null)
					Zoom100.setSelected(true);				
				break;
			case 2:
				if (Zoom75!= null)
					Zoom75.setSelected(true);
				break;
			case 3:
				if (Zoom50!=null)
					Zoom50.setSelected(true);
				break;
			case 4:
				if (Zoom25!=null)
					Zoom25.setSelected(true);
				break;
			default:
				break;
		}
		
		stretch = ScaleConfig.isStretch();
		// Fix 1:1 is shown checked whenever stretching is off.
		if (!stretch && Zoomfix != null)Zoomfix.setSelected(true);
				
		//set zoom
		if((item=getMenuItemByCommand(component,"Zoom")) != null)
		{
			// The item is enabled only while ScaleConfig reports zoom support, matching the check
			// in dealButtonClicked.
			if(ScaleConfig.supportZoom()) {
				item.setEnabled(true);
			}else {
				item.setEnabled(false);	
			}
		}
	}
	
	/**
	 * Returns the mode last set by changeMouseSyncMode or dealSetMouseMode, starting at 1.
	 */
	public int getMouseSyncMode(){
		return mouseSyncMode;
	}
}
