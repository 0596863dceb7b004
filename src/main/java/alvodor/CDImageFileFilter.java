package alvodor;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for directories and CD/DVD image files (.iso).
 */
public class CDImageFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".iso");
	}

	public String getDescription() {
		return "CD/DVD image (*.iso)";
	}
}
