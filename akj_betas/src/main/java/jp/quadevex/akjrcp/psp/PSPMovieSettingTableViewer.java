/*
 * Shows saved PSP movie settings as a nine-column table and turns the stored preference text into
 * setting objects. loadList splits the text into lines and hands each non-blank line to
 * PSPMovieSettingEditor. setMovieSettingList both keeps the list and makes it the viewer's input,
 * and SettingLabelProvider formats one setting per column.
 */
package jp.quadevex.akjrcp.psp;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The table of saved PSP movie settings the PSP tab converts with.
 */
public class PSPMovieSettingTableViewer extends TableViewer {
	/**
	 * Parallel to WIDTHS and to the cases of getColumnText; reordering one without the others
	 * mislabels the columns.
	 */
	private static final String[] COLUMNS = { "codec", "video_size", "video_bitrate", "video_rate", "audio_rate", "audio_bitrate",
			"audio_channel", "highquality", "comment" };
	private static final int[] WIDTHS = { 60, 80, 80, 70, 70, 80, 50, 50, 200 };

	private List movieSettingList = new ArrayList();

	public PSPMovieSettingTableViewer(Composite parent) {
		// SINGLE allows only one setting to be selected at a time.
		super(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		getTable().setHeaderVisible(true);
		getTable().setLinesVisible(true);
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(getTable(), SWT.LEFT);
			column.setText(Messages.getString("pspsetting.column_" + COLUMNS[i]));
			column.setWidth(WIDTHS[i]);
		}
		setContentProvider(new ArrayContentProvider());
		setLabelProvider(new SettingLabelProvider());
	}

	public List getMovieSettingList() {
		return movieSettingList;
	}

	public void setMovieSettingList(List movieSettingList) {
		this.movieSettingList = movieSettingList;
		// ArrayContentProvider turns the list into rows; the same list object is kept, so
		// getMovieSettingList returns what the caller passed.
		setInput(movieSettingList);
	}

	/** the stored value (PSPMovieSettingEditor.toStoreString) as a list of PSPMovieSetting */
	public static List loadList(String value) {
		List list = new ArrayList();
		// Empty text gives one blank line and so an empty list; a malformed line throws from
		// toPSPMovieSetting, and nothing is returned.
		String[] lines = value.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				list.add(PSPMovieSettingEditor.toPSPMovieSetting(lines[i]));
			}
		}
		return list;
	}

	public static PSPMovieSetting[] toPSPMovieSettings(String value) {
		List list = loadList(value);
		// Empty text gives an empty array.
		return (PSPMovieSetting[]) list.toArray(new PSPMovieSetting[list.size()]);
	}

	public static class SettingLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			PSPMovieSetting s = (PSPMovieSetting) element;
			switch (columnIndex) {
			case 0:
				// Any codec value other than 1 shows as xvid.
				return s.getVideoCodec() == 1 ? "h264" : "xvid";
			case 1:
				return s.getVideoSize();
			case 2:
				return s.getVideoBitrate() + "k";
			case 3:
				return s.getVideoRate() + "";
			case 4:
				return s.getAudioRate() + "hz";
			case 5:
				return s.getAudioBitrate() + "k";
			case 6:
				return s.getAudioChannel() + "";
			case 7:
				// When the flag is off, the cell is empty.
				return s.isHighQuality() ? "HQ" : "";
			// Column 8, the comment.
			default:
				return s.getComment();
			}
		}
	}
}
