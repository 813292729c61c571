/*
 * Runs a long task on a background thread while a switch button toggles between execute and
 * cancel. execute marks the run, flips the switch to cancel mode, disables the registered controls
 * and calls beforeExecute on the caller's thread, then starts InExecute, which runs inExecute.
 * Unless it was canceled, the workbench display then runs finishExecute and afterExecute
 * synchronously on the UI thread. canceldExecute sets canceling before calling cancelExecuting, so
 * the worker skips that finish step. A switch must be set before execute, finishExecute or
 * canceldExecute, since they call it without a null check.
 */
package jp.quadevex.akjrcp.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public abstract class ExecutingControler {
	public  static Log log = LogFactory.getLog( ExecutingControler.class );

	/**
	 * True from execute until finishExecute or canceldExecute; the button reads it to choose
	 * between starting and canceling.
	 */
	private boolean executing;
	/**
	 * Reset by each execute; once set by canceldExecute it stops InExecute from running the finish
	 * step.
	 */
	private boolean canceling;
	
	private ExecutingControlSwitch executingControlSwitch;
	/**
	 * Controls disabled during a run and enabled again when it finishes or is canceled.
	 */
	private List controls = new ArrayList();
	
	
	public void finishedExecute(){
		
	}
	
	/**
	 * 実行する
	 */
	public void execute(){
		log.info( "execute" );
		
		// canceling is cleared here so a cancel from the previous run does not suppress this run's
		// finish.
		executing = true;
		canceling = false;
		executingControlSwitch.updateCancelMode();

		disableControls();

		beforeExecute();
		
		// inExecute runs off the UI thread, so the UI stays responsive and the button can cancel.
		InExecute thread = new InExecute();
		thread.start();
	}
	
	public class InExecute extends Thread {
		public void run(){
			inExecute();
			if ( !canceling ){
				// syncExec runs FinishExecute on the UI thread, where the switch and controls may
				// be changed; only its run method is used, not a new thread.
				PlatformUI.getWorkbench().getDisplay().syncExec(
					new FinishExecute()
				);
			}
		}
	}
	
	public class CancelExecute extends Thread {
		public void run(){
			canceldExecute();
		}
	}
	
	/**
	 * Runs the finish step, then afterExecute, so afterExecute sees the controls enabled again.
	 */
	public class FinishExecute extends Thread {
		public void run(){
			finishExecute();
			
			afterExecute();
		}
	}
	
	public class UpdateControlSwitch extends Thread {
		public void run(){
			updateControlSwitch();
		}
	}
	
	
	/**
	 * 実行・キャンセルを切り替える部品。
	 */
	public interface ExecutingControlSwitch {
		void setEnabled( boolean enable );
		void updateExecuteMode();
		void updateCancelMode();
	}
	
	/**
	 * Enables the switch when canExecute holds and disables it otherwise; without a switch it does
	 * nothing.
	 */
	public void updateControlSwitch(){
		if ( executingControlSwitch != null ){
			if ( canExecute() ){
				this.executingControlSwitch.setEnabled( true );
			}else{
				this.executingControlSwitch.setEnabled( false );
			}
		}
	}
	public abstract boolean canExecute();
	
	public abstract void afterExecute();
	public abstract void beforeExecute();
	public abstract void inExecute();
	public abstract void cancelExecuting();
	
	public void finishExecute(){
		log.info( "finishExecute" );
		
		executing = false;
		executingControlSwitch.updateExecuteMode();
		enableControls();
	}
	
	/**
	 * canceling is set first so the worker thread, when inExecute returns, skips finishExecute and
	 * afterExecute is not called.
	 */
	public void canceldExecute(){
		canceling = true;
		cancelExecuting();
		executing = false;
		
		executingControlSwitch.updateExecuteMode();
		enableControls();
	
	}
	
	public boolean isExecuting() {
		return executing;
	}
	public void setExecuting(boolean executing) {
		this.executing = executing;
	}
	
	public void addControl( Control control ){
		controls.add( control );
	}
	public void enableControls(){
		for ( Iterator iter = controls.iterator(); iter.hasNext();  ){
			Control control = (Control)iter.next();
			control.setEnabled( true );
		}
	}
	public void disableControls(){
		for ( Iterator iter = controls.iterator(); iter.hasNext();  ){
			Control control = (Control)iter.next();
			control.setEnabled( false );
		}
	}

	public boolean isCanceling() {
		return canceling;
	}

	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}
	
	public static class ExecutingControlButton extends Composite implements ExecutingControlSwitch{
		private ExecutingControler controler;
		private String executeLabel;
		private String cancelLabel;
		private Button button;
		
		/**
		 * Starts disabled; updateControlSwitch enables it once canExecute is true.
		 */
		public ExecutingControlButton( Composite parent, int style, ExecutingControler controler, String executeLabel, String cancelLabel ){
			super( parent, style );
			setLayout( new FillLayout() );
			button =  new Button( this, SWT.NONE );
			
			this.cancelLabel = cancelLabel;
			this.executeLabel = executeLabel;
			this.controler = controler;

			this.button.setText( executeLabel );
			
			setEnabled(false);
			
			// Registers this button as the controller's switch, which execute, finishExecute and
			// canceldExecute depend on.
			controler.setExecutingControlSwitch(this);
			
			this.button.addSelectionListener( new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					ExecutingControler controler = getControler();
					// One button does both jobs: during a run a click cancels, otherwise it starts
					// a run.
					if ( controler.isExecuting() ){
						controler.canceldExecute();
					}else{
						controler.execute();
					}
				}
			});
		}
		
		/**
		 * Disables both the composite and its inner button, so the button cannot be clicked while
		 * the switch is disabled.
		 */
		public void setEnabled(boolean value){
			super.setEnabled( value );
			this.button.setEnabled( value );
		}

		public String getCancelLabel() {
			return cancelLabel;
		}

		public void setCancelLabel(String cancelLabel) {
			this.cancelLabel = cancelLabel;
		}

		public ExecutingControler getControler() {
			return controler;
		}

		public void setControler(ExecutingControler controler) {
			this.controler = controler;
		}

		public String getExecuteLabel() {
			return executeLabel;
		}

		public void setExecuteLabel(String executeLabel) {
			this.executeLabel = executeLabel;
		}
		
		public void updateCancelMode(){
			this.button.setText( cancelLabel );
		}
		public void updateExecuteMode(){
			this.button.setText( executeLabel );
		}


	}

	public ExecutingControlSwitch getExecutingControlSwitch() {
		return executingControlSwitch;
	}

	public void setExecutingControlSwitch(ExecutingControlSwitch executingControlSwitch) {
		this.executingControlSwitch = executingControlSwitch;
	}
	
}
