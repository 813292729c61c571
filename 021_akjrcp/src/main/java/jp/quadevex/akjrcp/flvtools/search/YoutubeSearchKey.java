/*
 * One saved search keyword with an optional display label and an int type. toFormat and setFormat
 * turn it into a single NUL-separated line and back, which is how SearchView stores its list.
 * toString supplies the table label.
 */
package jp.quadevex.akjrcp.flvtools.search;

public class YoutubeSearchKey  {
	
	private String keyword;
	private String label;
	private int type;
	
	public YoutubeSearchKey(String keyword_, String labelstr) {
		keyword = keyword_;
		label   = labelstr;
	}
	
	public YoutubeSearchKey() {
		
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public void setKeyword(String keyword_) {
		keyword = keyword_;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String labelstr) {
		label = labelstr;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type_) {
		type = type_;
	}
	
	public String toFormat() {
		String labelString = "";
		if(label != null) { labelString = label; }
		// For example, keyword "cat" with no label and type 0 becomes "cat", NUL, NUL, "0". A
		// blank label is written as an empty field.
		return keyword + '\0' + labelString + '\0' + type;
	}
	
	public void setFormat(String value) {
		// Splitting "cat", NUL, NUL, "0" gives "cat", "" and "0", so the empty field becomes a
		// null label and the type is parsed back to 0. Missing fields keep their current values.
		String[] ls = value.split("\0");
		this.setKeyword(ls[0]);
		if(ls.length > 1) { if(!ls[1].equals("")) { this.setLabel(ls[1]); } else { this.setLabel(null);} }
		if(ls.length > 2) { this.setType(Integer.parseInt(ls[2])); }
	}
	
	public String toString() {
		// With a label the table shows, for example, "music (cat )"; without one it shows just the
		// keyword.
		if(label == null) {
			return this.keyword;
		} else {
			return label + " (" + keyword + " )";
		}
	}
	
}
