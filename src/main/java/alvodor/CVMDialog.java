/*
 * Dialog that mounts virtual media. The constructor fills the type combo with the volume types the
 * user's flags allow, and each selection change re-runs setControlsEnabled to enable the matching
 * inputs. mount() checks the inputs and builds a VolumeInformation. It then runs
 * FileSystemProxy.createFS on a new thread, with this dialog as the ProgressObserver; setProgress
 * queues each update onto the EDT. The result comes back to the EDT in mounted(). That method
 * either reports the failure and re-enables the controls, or hands the volume to CVMManager and
 * closes the dialog.
 */
package alvodor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Mount dialog of virtual media: what to mount (a folder or an image), how, and the volume size.
 */
public class CVMDialog extends JDialog implements ProgressObserver {
	// by volume type (FileSystemProxy.createFS)
	private static final String[] typeNames = {"",
		"Folder, copied into a new image", "Image made from a folder", "Folder, with a new partial image",
		"Partial image made from a folder", "Folder, writable", "Folder, read-only", "CD/DVD image"};
	// the volume type of each combo entry
	private Vector<Integer> types = new Vector<Integer>();
	/**
	 * The entry at index i stands for volume type types.get(i), not for type i.
	 */
	private JComboBox<String> typeCombo = new JComboBox<String>();
	private JTextField folderField = new JTextField(24);
	private JTextField imageField = new JTextField(24);
	private JButton folderButton = new JButton("Browse...");
	private JButton imageButton = new JButton("Browse...");
	/**
	 * Volume size in MB: starts at 64, from 4 to 2047.
	 */
	private JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(64, 4, 2047, 1));
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private JButton mountButton = new JButton("Mount");
	private JButton cancelButton = new JButton("Cancel");

	public CVMDialog(Frame parent, boolean modal) {
		super(parent, modal);
		setTitle("Virtual Media");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// read-only volumes need the virtual-media right, the others also the write right
		int flags = ClientFrame.m_rfb.m_dwFlag;
		// The loop runs only when the VD flag is set; otherwise the combo stays empty and only
		// Cancel stays enabled. For example, VD without VD_WRITE gives just types 6 and 7.
		for (int type = 1; type <= 7 && (flags & CRfbClient.SYS_USER_FLAG_VD) != 0; type++) {
			if (type >= 6 || (flags & CRfbClient.SYS_USER_FLAG_VD_WRITE) != 0) {
				types.add(type);
				typeCombo.addItem(ResourceManager.getInstance().getString(typeNames[type]));
			}
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 6, 4, 6);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		addRow(panel, c, 0, "Type:", typeCombo, null);
		addRow(panel, c, 1, "Folder:", folderField, folderButton);
		addRow(panel, c, 2, "Image file:", imageField, imageButton);
		addRow(panel, c, 3, "Size (MB):", sizeSpinner, null);
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 3;
		panel.add(progressBar, c);
		JPanel buttons = new JPanel();
		buttons.add(mountButton);
		buttons.add(cancelButton);
		c.gridy = 5;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(buttons, c);
		getContentPane().add(panel);
		// Translates after the whole panel is built, so every row label and button is covered.
		ClientFrame.translater.translateContainer(this);

		// Any type change recomputes which fields, buttons and the size spinner are enabled.
		typeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setControlsEnabled(true);
			}
		});
		folderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = ClientFrame.chooseFile2(CVMDialog.this, 2, 2);
				if (name != null) {
					folderField.setText(name);
				}
			}
		});
		imageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = ClientFrame.chooseFile2(CVMDialog.this, 2, selectedType() == 7 ? 1 : 0);
				if (name != null) {
					imageField.setText(name);
				}
			}
		});
		mountButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mount();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// The combo has already selected its first added entry, so the controls start out matching
		// that type.
		setControlsEnabled(true);
		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
		CTools.setDefaultButtons(getRootPane(), mountButton, cancelButton);
	}

	private static void addRow(JPanel panel, GridBagConstraints c, int row, String label, Component field, JButton button) {
		c.gridy = row;
		c.gridx = 0;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		panel.add(field, c);
		if (button != null) {
			c.gridx = 2;
			panel.add(button, c);
		}
	}

	private int selectedType() {
		int index = typeCombo.getSelectedIndex();
		// An empty combo gives index -1, which maps to type 0 and disables everything except
		// Cancel.
		return index < 0 ? 0 : types.get(index);
	}

	// a folder for types 1-6; an image for 1-4 and 7; a size when the volume is built (1, 3, 5, 6)
	private void setControlsEnabled(boolean enabled) {
		int type = selectedType();
		typeCombo.setEnabled(enabled && type != 0);
		folderField.setEnabled(enabled && type >= 1 && type <= 6);
		folderButton.setEnabled(folderField.isEnabled());
		imageField.setEnabled(enabled && (type >= 1 && type <= 4 || type == 7));
		imageButton.setEnabled(imageField.isEnabled());
		sizeSpinner.setEnabled(enabled && (type == 1 || type == 3 || type == 5 || type == 6));
		mountButton.setEnabled(enabled && type != 0);
		cancelButton.setEnabled(enabled);
		// While a volume is being built, closing the window is ignored, so the dialog stays alive
		// for mounted().
		setDefaultCloseOperation(enabled ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Builds the volume on another thread, then hands it to CVMManager.
	 */
	private void mount() {
		int type = selectedType();
		String folder = folderField.getText().trim();
		String image = imageField.getText().trim();
		// The folder is checked only for the types that use one (1 to 6), and it must be an
		// existing directory.
		if (folderField.isEnabled() && !new File(folder).isDirectory()) {
			CTools.showMessageDialog(this, "Please choose a folder.", "Virtual Media", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Types 1 and 3 create the image, so it needs a name that is not a directory. Types 2, 4
		// and 7 need an existing file.
		boolean newImage = type == 1 || type == 3;
		if (imageField.isEnabled() && (newImage ? image.length() == 0 || new File(image).isDirectory() : !new File(image).isFile())) {
			CTools.showMessageDialog(this, "Please choose an image file.", "Virtual Media", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Replacing an existing file for a new image needs an explicit Yes; any other answer stops
		// the mount.
		if (newImage && new File(image).exists() && JOptionPane.showConfirmDialog(this,
				ResourceManager.getInstance().getString("The image file exists. Replace it?"),
				ResourceManager.getInstance().getString("Virtual Media"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}

		try {
			sizeSpinner.commitEdit(); // the size being typed counts
		} catch (ParseException e) {
			// the field keeps its last valid size
		}

		final VolumeInformation info = new VolumeInformation();
		info.setVolumeType(type);
		info.setPath(folder);
		info.setImgName(image);
		// MB to bytes as a long: 64 gives 67,108,864.
		info.setVolumeSize((Integer) sizeSpinner.getValue() * 1024L * 1024L);
		// Disabled before the thread starts, so a second mount or a close cannot happen while the
		// volume is built.
		setControlsEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				// Built off the EDT so the dialog can still repaint and show progress.
				final FileSystemProxy fsp = FileSystemProxy.createFS(info, CVMDialog.this);
				// mounted() touches Swing components, so it is queued on the EDT.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						mounted(fsp);
					}
				});
			}
		}).start();
	}

	private void mounted(FileSystemProxy fsp) {
		// A missing sector data manager means the build failed. A NOROOM result gets the
		// size-specific message.
		if (fsp.getGenFileSys().getSectorDataManagerInterface() == null) {
			CTools.showMessageDialog(this, fsp.getResult() == FileSys16.NOROOM
					? "The folder does not fit in a volume of this size." : "The volume could not be mounted.",
					"Virtual Media", JOptionPane.ERROR_MESSAGE);
			// Resets the bar and re-enables the inputs so the user can change them and try again.
			progressBar.setValue(0);
			setControlsEnabled(true);
			return;
		}

		// The volume is handed over before the dialog goes away.
		CVMManager.getInstance().mount(fsp);
		dispose();
	}

	/**
	 * Called from the build thread, so the bar is updated on the EDT.
	 */
	public void setProgress(final int percent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(percent);
			}
		});
	}
}
