/*
 * Runs a long task on a background thread while a two-state switch, such as
 * ExecutingControlButton, flips between execute and cancel. execute sets the flags, bumps
 * runCount, puts the switch in cancel mode, disables the registered controls, calls beforeExecute
 * and starts InExecute. InExecute runs inExecute, then runs afterExecute and finishExecute on the
 * UI thread via syncExec. A cancel runs cancelExecuting and restores the UI at once. The switch
 * must be set before execute, updateControlSwitch or either finish path runs, because each calls
 * it without a null check.
 */
package jp.quadevex.akjrcp.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public abstract class ExecutingControler {
	private boolean executing;
	private boolean canceling;
	/**
	 * Run generation: each execute adds one, and an InExecute thread finishes the UI only if the
	 * count is still the one it captured. Example: run 1 is cancelled and run 2 started, so
	 * runCount is 2; when run 1's thread returns it sees 1 ≠ 2 and does nothing.
	 */
	private volatile int runCount;
	private ExecutingControlSwitch executingControlSwitch;
	/**
	 * Controls disabled during a run and re-enabled by both finish and cancel.
	 */
	private List controls = new ArrayList();

	/**
	 * Empty hook; the finish path calls finishExecute, not this.
	 */
	public void finishedExecute() {
		// do nothing
	}

	/**
	 * 処理の実行
	 */
	public void execute() {
		executing = true; //実行状態
		// Cleared so a cancel from an earlier run does not suppress this run's finish.
		canceling = false; //キャンセルフラグ
		runCount++;
		executingControlSwitch.updateCancelMode();
		disableControls();
		beforeExecute();
		// 処理実行スレッドを起動
		new InExecute(this).start();
	}

	/**
	 * 処理実行スレッド
	 */
	public static class InExecute extends Thread {
		final ExecutingControler controler;
		/**
		 * Captured at construction, on the thread calling execute, right after the increment.
		 */
		final int run;
		public InExecute(ExecutingControler controler) {
			super();
			this.controler = controler;
			this.run = controler.runCount;
		}
		public void run() {
			controler.inExecute();
			// syncExec blocks this thread until afterExecute and finishExecute have run on the UI
			// thread; here FinishExecute serves as a Runnable and is not started.
			if (!controler.canceling && run == controler.runCount) {
				PlatformUI.getWorkbench().getDisplay().syncExec(new FinishExecute(controler));

			}
		}
	}

	/**
	 * 実行中キャンセル用スレッド
	 */
	public static class CancelExecute extends Thread {
		final ExecutingControler controler;
		public CancelExecute(ExecutingControler controler) {
			super();
			this.controler = controler;
		}
		public void run() {
			controler.canceldExecute();
		}
	}

	/**
	 * 実行終了用スレッド
	 */
	public static class FinishExecute extends Thread {
		final ExecutingControler controler;
		public FinishExecute(ExecutingControler controler) {
			super();
			this.controler = controler;
		}
		public void run() {
			controler.afterExecute();
			controler.finishExecute();
		}
	}

	/**
	 * 実行開始可能かに応じてスイッチの有効無効を更新するスレッド
	 */
	public static class UpdateControlSwitch extends Thread {
		final ExecutingControler controler;
		public UpdateControlSwitch(ExecutingControler controler) {
			super();
			this.controler = controler;
		}
		public void run() {
			controler.updateControlSwitch();
		}
	}

	/**
	 * 実行・実行キャンセルのUIを切り替え可能状態にするインターフェース 切替とボタンモードの切替を行う
	 */
	public interface ExecutingControlSwitch {

		/**
		 * UIコントロールを有効化 canExecuteからの処理
		 * 
		 * @param canExecute
		 */
		public void setEnabled(boolean canExecute);

		/**
		 * UIを実行モードにする finishExecute・canceldExecuteからの処理
		 */
		public void updateExecuteMode();

		/**
		 * UIをキャンセルモードにする
		 */
		public void updateCancelMode();

	}

	/**
	 * 実行開始可能かの状態を変更 canExecuteにより、ボタンの有効無効を切り替え
	 */
	public void updateControlSwitch() {
		if (canExecute()) {
			executingControlSwitch.setEnabled(true);
		} else {
			executingControlSwitch.setEnabled(false);
		}
	}

	/**
	 * 実行開始可能かの状態
	 * @return
	 */
	public abstract boolean canExecute();

	/**
	 * 実行完了後の処理(必須)
	 */
	public abstract void afterExecute();

	/**
	 * 実行開始前の処理(必須)
	 */
	public abstract void beforeExecute();

	/**
	 * メインの処理(必須)
	 */
	public abstract void inExecute();

	/**
	 * 実行中途中キャンセルの処理(必須)
	 */
	public abstract void cancelExecuting();

	/**
	 * 実行終了時の処理
	 */
	public void finishExecute() {
		executing = false;
		executingControlSwitch.updateExecuteMode();
		enableControls();
	}

	/**
	 * 実行中途中キャンセルの処理
	 */
	public void canceldExecute() {
		// canceling is set before cancelExecuting so the running InExecute thread, once inExecute
		// returns, skips the finish sequence.
		canceling = true;
		cancelExecuting();
		executing = false;
		executingControlSwitch.updateExecuteMode();
		enableControls();
	}

	/**
	 * 実行中かのチェック用状態取得
	 */
	public boolean isExecuting() {
		return executing;
	}

	public void setExecuting(boolean executing) {
		this.executing = executing;
	}

	/**
	 * ここ以下、コントロール関連のメゾット
	 */

	/**
	 * 処理実行中に使用不可にするコントロールのリストに追加する
	 * @param control
	 */
	public void addControl(Control control) {
		controls.add(control);
	}

	/**
	 * リストにある、コントロールをenabledにする
	 */
	public void enableControls() {
		Iterator iter = controls.iterator();
		while (iter.hasNext()) {
			Control control = (Control) iter.next();
			control.setEnabled(true);
		}
	}

	/**
	 * リストにある、コントロールをdisabledにする
	 */
	public void disableControls() {
		Iterator iter = controls.iterator();
		while (iter.hasNext()) {
			Control control = (Control) iter.next();
			control.setEnabled(false);
		}
	}

	public boolean isCanceling() {
		return canceling;
	}

	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}

	/**
	 * 実行とキャンセルを切り替えるボタン
	 * 
	 */
	public static class ExecutingControlButton extends Composite implements
			ExecutingControlSwitch {
		/**
		 * controler 処理点オブジェクト
		 */
		private ExecutingControler controler;
		private String executeLabel;
		private String cancelLabel;
		private Button button;

		public ExecutingControlButton(Composite parent, int style,
				ExecutingControler controler, String executeLabel, String cancelLabel) {
			super(parent, style);
			this.setLayout(new FillLayout());
			button = new Button(this, SWT.NONE);
			this.cancelLabel = cancelLabel;
			this.executeLabel = executeLabel;
			this.controler = controler;
			button.setText(executeLabel);
			// Starts disabled; updateControlSwitch enables it once canExecute is true.
			this.setEnabled(false);

			// Registers itself as the controler's switch, meeting the precondition of execute.
			controler.setExecutingControlSwitch(this);
			button.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					// One button serves both actions: during a run a click cancels it on the UI
					// thread, otherwise it starts a new run.
					if (getControler().isExecuting()) {
						//実行キャンセルボタンの処理
						getControler().canceldExecute();
					} else {
						getControler().execute();
					}
				}
			});
		}

		/* (非 Javadoc)
		 * @see org.eclipse.swt.widgets.Composite#setEnabled(boolean)
		 */
		public void setEnabled(boolean enabled) {
			// Also enables the inner button so updateControlSwitch changes what the user can
			// click.
			super.setEnabled(enabled);
			button.setEnabled(enabled);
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

		/**
		 * ボタンをキャンセル表示にする
		 */
		public void updateCancelMode() {
			button.setText(cancelLabel);
		}

		/**
		 * ボタンを実行表示にする
		 */
		public void updateExecuteMode() {
			button.setText(executeLabel);

		}

	}

	public ExecutingControlSwitch getExecutingControlSwitch() {
		return executingControlSwitch;
	}

	public void setExecutingControlSwitch(
			ExecutingControlSwitch executingControlSwitch) {
		this.executingControlSwitch = executingControlSwitch;
	}

}
