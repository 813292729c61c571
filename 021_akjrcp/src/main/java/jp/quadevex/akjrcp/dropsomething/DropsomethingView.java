/*
 * Fills a tab folder with one tab for each IDropSomething registered on the plugin's extension
 * point. findDropSomethings creates each registered class, then sorts them by the fixed order
 * list; createPartControl asks each one to build its tab in that order and selects the first. The
 * part site is kept in a static field for other code, and selectSomething picks a tab by its
 * title.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

/**
 * Dropsomethingのビュー
 */
public class DropsomethingView extends ViewPart{
	/**	log instance */
	public static Log log = LogFactory.getLog(DropsomethingView.class);

	/**	このViewのID */
	public static final String ID = DropsomethingView.class.getName();

	private CTabFolder tab;

	/**
	 * Static, and set on each createPartControl, so it holds the site of the last view created.
	 */
	public static IWorkbenchPartSite viewSite;

	/**
	 * タブの並び順
	 */
	private static final Class[] orders ={
		FLVConvertTabBuilder.class,
		MP3ConvertTabBuilder.class,
		MPEGConvertTabBuilder.class
	};
	
	/* (非 Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite root) {
		viewSite = getSite();
		tab = new CTabFolder(root,SWT.NONE);
		IDropSomething[] something = findDropSomethings();
		for(int i=0;i<something.length;i++)
			something[i].createTab(this,tab);
		// else no tab is shown until one is clicked
		tab.setSelection(0);
	}

	/**
	 * 拡張ポイントに登録されたIDropSomethingを並び順に整列して返す
	 */
	public IDropSomething[] findDropSomethings(){
		String extensionName ="somethings";
		ArrayList somethings = new ArrayList();

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor("jp.quadevex.akjrcp.akj_betas.Dropsomething");
		for(int j=0;j<elements.length;j++){
			// Only elements named "somethings" are used; others are skipped.
			if( extensionName.equals(elements[j].getName()) ){
				try {
					// Creates the class named by the element's "class" attribute; on a
					// CoreException the trace is printed and that element is left out.
					Object o = elements[j].createExecutableExtension("class");
					IDropSomething some = (IDropSomething)o;
					somethings.add(some);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		IDropSomething[] result = new IDropSomething[somethings.size()];
		somethings.toArray(result);
		sort(result);
		return result;
	}
	
	
	/**
	 * selects the tab with this title.
	 */
	public void selectSomething(String tabTitle) {
		CTabItem[] items = tab.getItems();
		for (int i = 0; i < items.length; i++) {
			// There is no break, so if two tabs share a title the last of them ends up selected.
			if (items[i].getText().equals(tabTitle)) tab.setSelection(items[i]);
		}
	}

	/* (#Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		// Each tab's control takes focus in turn, then the folder itself is given focus, so the
		// folder ends up holding it.
		for(int i=0;i<tab.getItemCount();i++){
			CTabItem item = tab.getItem(i);
			if(item.getControl() != null) item.getControl().setFocus();
		}
		tab.forceFocus();
	}

	
	/**
	 * 固定整列です(^^)
	 * @param somethings
	 */
	public static void sort(IDropSomething[] somethings) {
		// Exchange sort into descending rank order. With three orders, FLVConvertTabBuilder gets
		// 3, MP3ConvertTabBuilder gets 2, MPEGConvertTabBuilder gets 1, and unlisted classes get -1, so
		// they go last in no fixed order among themselves.
		for(int i=0;i<somethings.length-1;i++){
			for(int j=i+1;j<somethings.length;j++){
				int c1 = countSortNumber(somethings[i]);
				int c2 = countSortNumber(somethings[j]);
				if(c1<c2){
					IDropSomething tmp = somethings[i];
					somethings[i]=somethings[j];
					somethings[j]=tmp;
				}
			}
		}
	}
	private static int countSortNumber(IDropSomething something){
		// Listed classes get at least 1, so an unlisted class's -1 ranks below all of them.
		int v = -1;
		for(int i=0;i<orders.length;i++){
			if(something.getClass().equals(orders[i])){
				v = orders.length - i;
				break;
			}
		}
		return v;
	}
}
