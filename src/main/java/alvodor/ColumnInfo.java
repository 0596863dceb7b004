package alvodor;

/** Header, width and alignment of one macro table column. */
public class ColumnInfo {

	/** header text (English, translated for display) */
	public String name;
	/** column width */
	public int title;
	/** SwingConstants alignment of the cells */
	public int alignment;

	public ColumnInfo(String name, int title, int alignment) {
		this.name = name;
		this.title = title;
		this.alignment = alignment;
	}
}
