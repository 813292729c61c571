/*
 * Runs IProgressMonitor calls (beginTask, subTask, worked, done) on the workbench display thread
 * by wrapping each call in a small Runnable and passing it to Display.syncExec or asyncExec. Each
 * public method has a shorter overload that defaults to sync=true, which blocks the caller until
 * the monitor call has run. With sync=false the call returns at once and the Display runs the
 * posted calls later, in the order they were posted. Callers are expected to follow the
 * IProgressMonitor order: one beginMonitor, then any subtaskMonitor and workedMonitor calls, then
 * doneMonitor. getProgressMonitor supplies the status-line monitor of the active workbench window
 * for this use.
 */
package jp.quadevex.akjrcp.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class ProgressMonitorUtils {
	
	/**
	 * Casts to the internal WorkbenchWindow class to reach its status line manager;
	 * getActiveWorkbenchWindow gives null when no window is active, for example off the UI thread,
	 * so call this from the UI thread.
	 */
	public static IProgressMonitor getProgressMonitor(){
		WorkbenchWindow workbenchWindow = (WorkbenchWindow) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow();
		return workbenchWindow.getStatusLineManager().getProgressMonitor();
	}
	
	public static void beginMonitor(IProgressMonitor monitor,String text ,int step){
		beginMonitor(monitor,text,step,true);
	}
	
	/**
	 * The step passed here is the total work handed to beginTask; later workedMonitor steps count
	 * toward that total, for example begin with 100 and then ten calls with 10.
	 */
	public static void beginMonitor(IProgressMonitor monitor,String text ,int step,boolean sync){
		if(sync){
			// syncExec makes the caller wait until beginTask has run, so subTask and worked calls
			// posted afterwards cannot arrive before it.
			PlatformUI.getWorkbench().getDisplay().
			syncExec(new ProgressMonitorBegin(monitor,text,step));
		}else{
			PlatformUI.getWorkbench().getDisplay().
			asyncExec(new ProgressMonitorBegin(monitor,text,step));
		}
	}

	
	public static void subtaskMonitor(IProgressMonitor monitor,String text){
		subtaskMonitor(monitor,text,true);
	}
	
	public static void subtaskMonitor(IProgressMonitor monitor,String text,boolean sync){
		if(sync){
			PlatformUI.getWorkbench().getDisplay().
			syncExec(new ProgressMonitorSubtask(monitor,text));
		}else{
			PlatformUI.getWorkbench().getDisplay().
			asyncExec(new ProgressMonitorSubtask(monitor,text));
		}
	}
	
	public static void doneMonitor(IProgressMonitor monitor){
		doneMonitor(monitor,true);
	}
	
	public static void doneMonitor(IProgressMonitor monitor,boolean sync){
		if(sync){
			PlatformUI.getWorkbench().getDisplay().
			syncExec(new ProgressMonitorDone(monitor));
		}else{
			PlatformUI.getWorkbench().getDisplay().
			asyncExec(new ProgressMonitorDone(monitor));
		}
	}
	
	public static void workedMonitor(IProgressMonitor monitor,int step){
		workedMonitor(monitor,step,true);
	}
	
	public static void workedMonitor(IProgressMonitor monitor,int step,boolean sync){
		if(sync){
			PlatformUI.getWorkbench().getDisplay().
			syncExec(new ProgressMonitorWorked(monitor,step));
		}else{
			PlatformUI.getWorkbench().getDisplay().
			asyncExec(new ProgressMonitorWorked(monitor,step));
		}

	}
	/**
	 * Each Runnable keeps the monitor and arguments from the moment it was created, so an
	 * asynchronous call uses the values as they were at that moment, not the values current when
	 * it runs.
	 */
	private static class ProgressMonitorDone implements Runnable {
		IProgressMonitor monitor;
		public ProgressMonitorDone(IProgressMonitor monitor){
			this.monitor = monitor;
		}
		public void run() {
			monitor.done();
		}
		
	}
	private static class ProgressMonitorBegin implements Runnable {
		IProgressMonitor monitor;
		String text;
		int step;
		
		public ProgressMonitorBegin(IProgressMonitor monitor,String text,int step){
			this.monitor = monitor;
			this.text = text;
			this.step = step;
		}
		public void run() {
			monitor.beginTask(text,step);
		}
		
	}
	private static class ProgressMonitorWorked implements Runnable {
		IProgressMonitor monitor;
		int step;
		public ProgressMonitorWorked(IProgressMonitor monitor,int step){
			this.monitor = monitor;
			this.step = step;
		}
		
		public void run() {
			monitor.worked(step);
		}
		
	}
	private static class ProgressMonitorSubtask implements Runnable {
		IProgressMonitor monitor;
		String text;
		public ProgressMonitorSubtask(IProgressMonitor monitor,String text){
			this.monitor = monitor;
			this.text = text;
		}
		public void run() {
			monitor.subTask(text);
		}
		
	}
	
}
