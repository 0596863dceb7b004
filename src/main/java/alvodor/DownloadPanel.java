/*
 * Builds a fixed-layout panel of four download buttons. Each button sends one extended-protocol
 * request through the shared ClientFrame.m_rfb client, then disables all four. enablebutton turns
 * the buttons back on. The PON button is only usable when the client's m_dwFlag has the
 * SYS_USER_FLAG_POWER bit set, which is checked both at construction and on re-enable.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DownloadPanel
		extends JPanel
	{	
		private JPanel downloadGroupPanel;
		private JButton downloadWindowsButton;
		private JButton downloadJavaButton;
		private JButton downloadLogButton;
		private JButton downloadPonButton;
		
		public IcardDialog m_icardOSD;
			
		public DownloadPanel(IcardDialog icardOSD)
		{
			m_icardOSD = icardOSD;
			initComponents();
		}

		/**
		 * Disables all four buttons; every handler calls this after its request, so no second
		 * download can be started until enablebutton runs.
		 */
		public void Disablebutton(int index)
		{

			downloadWindowsButton.setEnabled(false);
			downloadJavaButton.setEnabled(false);
			downloadLogButton.setEnabled(false);
			downloadPonButton.setEnabled(false);
		}

		/**
		 * The PON button follows the SYS_USER_FLAG_POWER bit of m_dwFlag as it stands at call
		 * time, so a change in that flag takes effect here.
		 */
		public void enablebutton(int index)
		{
			downloadWindowsButton.setEnabled(true);
			downloadJavaButton.setEnabled(true);
			downloadLogButton.setEnabled(true);
			if((ClientFrame.m_rfb.m_dwFlag & CRfbClient.SYS_USER_FLAG_POWER) ==0)
				downloadPonButton.setEnabled(false);
			else
				downloadPonButton.setEnabled(true);
		}
		
		private void initComponents()
		{
			downloadGroupPanel = new JPanel();
			downloadWindowsButton = new JButton();
			downloadJavaButton = new JButton();
			downloadLogButton = new JButton();
			downloadPonButton = new JButton();
			//======== this ========
			setPreferredSize(new Dimension(650, 590));
			// Null layout: each child is placed only by its setBounds call, so any added control
			// needs explicit bounds or it is not shown.
			setLayout(null);

			//======== downloadGroupPanel ========
			{
				downloadGroupPanel.setBorder(BorderFactory.createTitledBorder("Download"));
				downloadGroupPanel.setLayout(null);
				//---- downloadWindowsButton ----
				downloadWindowsButton.setText("Download Windows Client AP");
				downloadWindowsButton.setIconTextGap(1);
				downloadWindowsButton.setMargin(new Insets(2, 1, 2, 1));
				downloadWindowsButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Each handler sends a single zero byte with its own request code;
							// only the code differs between the four buttons.
							byte[] buf = new byte[1];
							try{
							//Request Windows AP
							ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_Download_WinClient, buf, 0,1,false); 
							}catch(Exception ex){ ex.printStackTrace();}
							// Reached even when the send throws, because the exception is only
							// printed, so the buttons end up disabled although no request went
							// out.
							Disablebutton(0);
						}
					});
				downloadGroupPanel.add(downloadWindowsButton);
				// Buttons are stacked 90 pixels apart (y = 90, 180, 270, 360) inside the group
				// panel.
				downloadWindowsButton.setBounds(100, 90, 360, 23);

				//---- downloadJavaButton ----
				downloadJavaButton.setText("Download Java Client AP");
				downloadJavaButton.setIconTextGap(1);
				downloadJavaButton.setMargin(new Insets(2, 4, 2, 4));
				downloadJavaButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							
							byte[] buf = new byte[1];
							try{
								ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_Download_JavaClient, buf, 0,1,false);//Download Java AP
							}catch(Exception ex){ ex.printStackTrace();}
							Disablebutton(1);
						}
					});
				downloadGroupPanel.add(downloadJavaButton);
				downloadJavaButton.setBounds(100, 180, 360, 23);

				//---- downloadLogButton ----
				downloadLogButton.setText("Download Log Server AP");
				downloadLogButton.setIconTextGap(1);
				downloadLogButton.setMargin(new Insets(2, 4, 2, 4));
				downloadLogButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							byte[] buf = new byte[1];
							try{
								ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_Download_LogServer, buf, 0,1,false);//Download Log Server AP
							}catch(Exception ex){ ex.printStackTrace();}
							Disablebutton(2);
						}
					});
				downloadGroupPanel.add(downloadLogButton);
				downloadLogButton.setBounds(100, 270, 360, 23);
				
				downloadPonButton.setText("Download PON AP");
				downloadPonButton.setIconTextGap(1);
				downloadPonButton.setMargin(new Insets(2, 4, 2, 4));
				downloadPonButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							byte[] buf = new byte[1];
							try{
								ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_Download_PONServer, buf, 0,1,false);//Download PON AP
							}catch(Exception ex){ ex.printStackTrace();}
							Disablebutton(3);
						}
					});
				downloadGroupPanel.add(downloadPonButton);
				downloadPonButton.setBounds(100, 360, 360, 23);

				add(downloadGroupPanel);
				downloadGroupPanel.setBounds(10, 10, 690, 460);			
			}
			// The initial PON state uses the same flag test as enablebutton; the other three
			// buttons start enabled.
			if((ClientFrame.m_rfb.m_dwFlag & CRfbClient.SYS_USER_FLAG_POWER) == 0)
				downloadPonButton.setEnabled(false);		
		}	
	}
