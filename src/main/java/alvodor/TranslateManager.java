/*
 * Walks registered Swing containers and replaces window titles, button and label texts, tool tips,
 * titled borders, tab titles and table headers with ResourceManager translations. translate
 * remembers, for each object and kind of text, the English original and the last translation.
 * Later runs therefore translate from the English original, not from the previous language.
 * translateAll runs on the event thread over a copy of the registered list, and translateContainer
 * recurses into children.
 */
package alvodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

/**
 * Translates the texts of registered containers through ResourceManager, keeping the English originals.
 */
public class TranslateManager {

	/**
	 * Kept in registration order; addContainer skips null and duplicates.
	 */
	private ArrayList<Container> containers = new ArrayList<Container>();

	/**
	 * English original and last translated text per object (component, border, table column) and
	 * kind of text. A text that no longer equals the last translation was set anew by the code and
	 * becomes the new original.
	 */
	private Map<Object, Map<String, String[]>> originals = new WeakHashMap<Object, Map<String, String[]>>();

	public TranslateManager() {
	}

	public synchronized void addContainer(Container c) {
		if (c != null && !containers.contains(c))
			containers.add(c);
	}

	public synchronized void removeContainer(Container c) {
		containers.remove(c);
	}

	/** translateContainer on every registered container, on the event thread. */
	public void translateAll() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					translateAll();
				}
			});
			return;
		}

		ArrayList<Container> list;
		synchronized (this) {
			// Copied under the lock, so adding or removing containers during the walk does not
			// disturb the loop.
			list = new ArrayList<Container>(containers);
		}
		for (Container c : list)
			translateContainer(c);
	}

	public synchronized void translateContainer(Container c) {
		if (c == null)
			return;

		if (c instanceof Dialog) {
			Dialog d = (Dialog) c;
			d.setTitle(translate(d, "title", d.getTitle()));
		} else if (c instanceof Frame) {
			Frame f = (Frame) c;
			f.setTitle(translate(f, "title", f.getTitle()));
		}

		if (c instanceof JComponent)
			translateComponent((JComponent) c);

		// A JMenu keeps its items in its popup menu, so getComponents would not reach them;
		// getMenuComponents does.
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			// renderer panes hold the cell renderers of tables, lists and combo boxes
			if (child instanceof Container && !(child instanceof CellRendererPane))
				translateContainer((Container) child);
		}
	}

	private void translateComponent(JComponent jc) {
		if (jc instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) jc;
			b.setText(translate(b, "text", b.getText()));
		} else if (jc instanceof JLabel) {
			JLabel l = (JLabel) jc;
			l.setText(translate(l, "text", l.getText()));
		}

		String tip = jc.getToolTipText();
		if (tip != null)
			jc.setToolTipText(translate(jc, "tip", tip));

		Border border = jc.getBorder();
		if (translateBorder(border))
			jc.repaint();

		if (jc instanceof JTabbedPane) {
			JTabbedPane tabs = (JTabbedPane) jc;
			for (int i = 0; i < tabs.getTabCount(); i++) {
				// A tab without a component uses the pane itself as the key, and the kind carries
				// the index, so each tab keeps its own entry.
				Object tab = tabs.getComponentAt(i) != null ? tabs.getComponentAt(i) : tabs;
				tabs.setTitleAt(i, translate(tab, "tab" + i, tabs.getTitleAt(i)));
				String tabTip = tabs.getToolTipTextAt(i);
				if (tabTip != null)
					tabs.setToolTipTextAt(i, translate(tab, "tabtip" + i, tabTip));
			}
		}

		if (jc instanceof JTable) {
			JTable table = (JTable) jc;
			Enumeration<TableColumn> cols = table.getColumnModel().getColumns();
			while (cols.hasMoreElements()) {
				TableColumn col = cols.nextElement();
				// Only String header values are translated; header values of any other type are
				// left unchanged.
				if (col.getHeaderValue() instanceof String)
					col.setHeaderValue(translate(col, "header", (String) col.getHeaderValue()));
			}
			if (table.getTableHeader() != null)
				table.getTableHeader().repaint();
		}
	}

	/** Translates the titles of a TitledBorder, also inside compound borders; true when one was found. */
	private boolean translateBorder(Border border) {
		if (border instanceof TitledBorder) {
			TitledBorder tb = (TitledBorder) border;
			tb.setTitle(translate(tb, "title", tb.getTitle()));
			// A titled border can wrap another border, which may carry a title of its own.
			translateBorder(tb.getBorder());
			return true;
		}
		if (border instanceof CompoundBorder) {
			CompoundBorder cb = (CompoundBorder) border;
			boolean outside = translateBorder(cb.getOutsideBorder());
			boolean inside = translateBorder(cb.getInsideBorder());
			return outside || inside;
		}
		return false;
	}

	private String translate(Object owner, String kind, String current) {
		// Null and empty texts are returned unchanged and are never recorded.
		if (current == null || current.length() == 0)
			return current;

		Map<String, String[]> texts = originals.get(owner);
		if (texts == null) {
			texts = new HashMap<String, String[]>();
			originals.put(owner, texts);
		}

		String[] last = texts.get(kind);
		// Example: "Online" was translated to "En ligne". On the next run, current "En ligne"
		// equals last[1], so "Online" is translated again. If the code has since set "Offline",
		// that text differs from last[1] and becomes the new original.
		String english = (last != null && current.equals(last[1])) ? last[0] : current;
		String text = ResourceManager.getInstance().getString(english);
		texts.put(kind, new String[] { english, text });
		return text;
	}
}
