package alvodor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/** Canvas for the remote screen: draws the picture and sends the mouse to the device. */
@SuppressWarnings("serial")
public class CVideoPane extends JPanel {

	public CVideoPane() {
		setBackground(Color.BLACK);
		setFocusable(true);

		// Key events are taken by KeyProcessor, which registers itself on this pane. The wheel is
		// left to the scroll pane: the pointer message has no wheel field.
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				sendPointer(e);
			}

			public void mouseReleased(MouseEvent e) {
				sendPointer(e);
			}

			public void mouseDragged(MouseEvent e) {
				sendPointer(e);
			}

			public void mouseMoved(MouseEvent e) {
				sendPointer(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void sendPointer(MouseEvent e) {
		try {
			ClientFrame.m_rfb.writePointerEvent(e);
		} catch (IOException ex) {
			Logger.getLogger(CVideoPane.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		ClientFrame.m_rfb.drawImage(g, getSize());
	}
}
