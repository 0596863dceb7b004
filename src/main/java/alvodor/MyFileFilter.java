package alvodor;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for directories and files with one extension.
 */
public class MyFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	/** extension with its dot, e.g. ".mcr" (matched ignoring case) */
	public MyFileFilter(String extension, String description) {
		this.extension = extension.toLowerCase(Locale.ROOT);
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(extension);
	}

	public String getDescription() {
		return description;
	}
}
