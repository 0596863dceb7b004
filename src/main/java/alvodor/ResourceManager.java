package alvodor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Looks up the text of an English key in the current language.
 * Language data (Extend 12) is: 1 byte language index, 1 byte resource version, then UTF-8 text of
 * "key=value" lines (split at the first '='; empty lines skipped). English needs no data: the key is the text.
 */
public class ResourceManager {

	private static ResourceManager instance = new ResourceManager();

	private int currentLangId = 0;
	/** Language data per language index, each as received from the device. */
	private Map<Integer, byte[]> resources = new TreeMap<Integer, byte[]>();
	/** Texts of the current language. */
	private Map<String, String> table = new HashMap<String, String>();
	private boolean changed = false;

	private ResourceManager() {
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	/** The text for key in the current language, or key itself when there is none. */
	public synchronized String getString(String key) {
		String text = table.get(key);
		return text != null ? text : key;
	}

	public synchronized int getCurrentLangId() {
		return currentLangId;
	}

	public synchronized void setCurrentLangId(int id) {
		currentLangId = id;
		initResources();
	}

	/** Version of the data held for the current language; 0 when there is none. */
	public synchronized int getCurrentResourceVersion() {
		byte[] data = resources.get(currentLangId);
		return data != null ? data[1] & 0xFF : 0;
	}

	/** Builds the table of the current language from its data. */
	public synchronized void initResources() {
		table = new HashMap<String, String>();
		byte[] data = resources.get(currentLangId);
		if (data == null)
			return;

		String text = new String(data, 2, data.length - 2, StandardCharsets.UTF_8);
		for (String line : text.split("\n")) {
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			int eq = line.indexOf('=');
			if (eq > 0)
				table.put(line.substring(0, eq), line.substring(eq + 1));
		}
	}

	public synchronized boolean isChanged() {
		return changed;
	}

	/** Language data sent by the device; kept for its language and applied if that is the current one. */
	public synchronized void loadResourceData(byte[] buf, int off, int len) {
		if (len < 2)
			return;
		byte[] data = new byte[len];
		System.arraycopy(buf, off, data, 0, len);
		int lang = data[0] & 0xFF;
		resources.put(lang, data);
		changed = true;
		if (lang == currentLangId)
			initResources();
	}

	/** Reads the language data written by writeResources. */
	public synchronized void readResources(ObjectInputStream in) throws IOException {
		Map<Integer, byte[]> read = new TreeMap<Integer, byte[]>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (data.length >= 2)
				read.put(data[0] & 0xFF, data);
		}
		resources = read;
		changed = false;
	}

	/** Writes the language data: a count, then each block as its length and bytes. */
	public synchronized void writeResources(ObjectOutputStream out) throws IOException {
		out.writeInt(resources.size());
		for (byte[] data : resources.values()) {
			out.writeInt(data.length);
			out.write(data);
		}
		changed = false;
	}
}
