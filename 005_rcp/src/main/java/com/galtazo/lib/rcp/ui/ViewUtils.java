/*
 * Finds and opens workbench views through the active window's active page, and reads the id of the
 * focused part. showView needs an active window, which is null off the UI thread, so syncShowView
 * runs it through Display.syncExec and blocks until it finishes.
 */
package com.galtazo.lib.rcp.ui;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ViewUtils {
	public static String getCurrentActiveId(){
		String currentViewId=null;
		try{
		currentViewId=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite().getId();
		}catch(Exception e){
			// no active window, page or part: return null
		}
		return currentViewId;
		
	}
	public static IViewPart findView(String viewId){
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(viewId);
	}
	
	public static IViewPart showView(String viewId) throws PartInitException {
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow()==null){
			throw new PartInitException("maybe have should call syncShowView in thread");
		}
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
	}
	public static void syncShowView(String viewId) {
		// ShowView serves only as a Runnable here: syncExec calls run on the UI thread, and the
		// Thread is never started.
		PlatformUI.getWorkbench().getDisplay().syncExec(new ShowView(viewId));
	}
	public static class ShowView extends Thread{
		private String id;
		
		public ShowView(String id) {
			super();
			this.id = id;
		}

		@Override
		public void run() {
			try {
				showView(id);
			} catch (PartInitException e) {
				// Errors are only printed, so syncShowView's caller gets no sign that the view
				// failed to open.
				e.printStackTrace();
			}
		}
		
	}
	
}
