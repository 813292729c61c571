/*
 * Preference page that stores the search settings in the plugin's preference store. One checkbox
 * saves whether Firefox is used, under USE_FIREFOX. A radio group saves the chosen sort value
 * under MODE_SORT. SearchView reads both keys when it builds a search URL and when it picks the
 * row icon.
 */
package jp.quadevex.akjrcp.flvtools.search;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SearchPage
	extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public final static String USE_FIREFOX = "search.use_firefox";
	public final static String MODE_SORT = "search.search_mode";
	
	/**
	 * These values are saved unchanged and then sent by SearchView.search as the search_sort query
	 * parameter, except relevance, which adds no parameter.
	 */
	public final static String SORT_DATE = "video_date_uploaded";
	public final static String SORT_TITLE = "title_sort";
	public final static String SORT_VIEWCOUNT = "video_view_count";
	public final static String SORT_RATE = "rating_sort";
	public final static String SORT_RELAVANCE = "relevance";
	
	public SearchPage() {
		// GRID lays each field editor out in a grid and lets the page place its label and control.
		super(GRID);
		setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("search_setting"));
		this.initializeDefaults();
	}

	private void initializeDefaults() {
	}

	protected void createFieldEditors() {
		BooleanFieldEditor useFirefox = new BooleanFieldEditor(USE_FIREFOX, "Firefox", getFieldEditorParent());
		addField(useFirefox);
		
		// The four choices are spread over three columns. SORT_TITLE has a constant but no entry
		// here, so this page can't select it.
		RadioGroupFieldEditor sortfield = new RadioGroupFieldEditor(MODE_SORT, 
				Messages.getString("sort_mode"),
				3, new String[][]{{Messages.getString("sort_date"),SORT_DATE},{Messages.getString("sort_relevance"), SORT_RELAVANCE},
				{Messages.getString("sort_viewcount"),SORT_VIEWCOUNT}, {Messages.getString("sort_rate"), SORT_RATE}}, getFieldEditorParent());
		addField(sortfield);
	}

	public void init(IWorkbench workbench) {
		
	}

}
