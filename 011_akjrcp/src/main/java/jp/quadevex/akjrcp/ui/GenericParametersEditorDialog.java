/*
 * Dialog that edits a generic command's name and comment and can host an option editor for its
 * parameters. Callers set the title, size, name, comment, option editor and parameters before
 * opening. createDialogArea builds text fields whose modify listeners copy every edit straight
 * back into the fields, so the getters return the edited values after the dialog closes. The
 * option editor, if any, adds its controls below the comment and receives the parameter map.
 */
package jp.quadevex.akjrcp.ui;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 汎用コマンドのパラメータを設定するDialogクラス
 *
 */
public class GenericParametersEditorDialog extends Dialog {
    /**
     * Name, comment and command are kept as empty strings rather than null, because name and
     * comment are passed straight to Text.setText when the dialog area is built.
     */
    private String name = "";
    private String comment = "";
    private String command = "";
    private String windowTitle = "";
    /**
     * Starting size in pixels, read by getInitialSize when the shell opens, so changes after
     * opening have no effect.
     */
    private int dialogWidth = 450;
    private int dialogHeight = 350;
    /**
     * Raw map handed to the option editor as is; it is passed on only when both the map and the
     * editor are set.
     */
    private Map parameters;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * コンストラクタ
     *
     * @param parentShell 親のShell
     */
    public GenericParametersEditorDialog(Shell parentShell) {
        super(parentShell);
    }

    /* (非 Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title is read when the shell is configured, so setWindowTitle must be called before
        // open to be shown.
        newShell.setText(windowTitle);
    }

    /**
     * 現在の状態がOpenかどうかを返す
     *
     * @return true:Open
     */
    public boolean isOpened() {
        // True only while the shell exists and is not disposed: false before open and after close.
        if (this.getShell() != null && !this.getShell().isDisposed()) {
            return true;
        }
        return false;
    }

    protected Point getInitialSize() {
        return new Point(dialogWidth, dialogHeight);
    }

    /**
     * ダイアログを閉じる
     *
     */
    public void closeWindow() {
        this.close();
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, false));

        Group gname = new Group(composite, SWT.NONE);
        gname.setText(Messages.getString("genericparameters.name"));
        gname.setLayout(new GridLayout(1, false));
        gname.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Text text = new Text(gname, SWT.NONE);
        text.setText(name);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Each keystroke updates the name field, so the typed value is kept even when the dialog
        // is cancelled.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                setName(text.getText());
            }
        });

        Group gcomment = new Group(composite, SWT.NONE);
        gcomment.setText(Messages.getString("genericparameters.comment"));
        gcomment.setLayout(new GridLayout(1, false));
        gcomment.setLayoutData(new GridData(GridData.FILL_BOTH));

        Text commentText = new Text(gcomment, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        commentText.setText(comment);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Fixes the comment box at 48 pixels high, while the surrounding group fills the rest of
        // the dialog.
        gd.heightHint = 48;
        commentText.setLayoutData(gd);
        commentText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.getSource();
                setComment(text.getText());
            }
        });

        // The option editor builds its controls in the same one-column composite, below the
        // comment group. setParameters is called after createControls, so the editor's controls
        // exist when the values arrive.
        if (optionEditor != null) {
            optionEditor.createControls(composite);
            if (parameters != null) {
                optionEditor.setParameters(parameters);
            }
        }
        return composite;
    }

    /**
     * buttonのボタンの作成。
     * OKとCancelのボタンのみ作成する
     *
     *
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
        // The last argument makes Cancel the default button, so pressing Enter cancels rather than
        // confirms.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    /**
     * ウィンドウタイトルを取得する
     *
     * @return ウィンドウタイトル
     */
    public String getWindowTitle() {
        return windowTitle;
    }

    /**
     * ウィンドウタイトルをセットする
     *
     * @param windowTitle
     *            ウィンドウタイトル
     */
    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    /**
     * Optional; with no editor set, the dialog shows only the name and comment fields.
     */
    private GenericParametersOptionUIEditor optionEditor;

    /**
     * オプションのエディタを取得する
     *
     * @return オプションエディタ
     */
    public GenericParametersOptionUIEditor getOptionEditor() {
        return optionEditor;
    }

    public void setOptionEditor(GenericParametersOptionUIEditor optionEditor) {
        this.optionEditor = optionEditor;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public void setDialogHeight(int dialogHeight) {
        this.dialogHeight = dialogHeight;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public void setDialogWidth(int dialogWidth) {
        this.dialogWidth = dialogWidth;
    }

    public Map getParameters() {
        return parameters;
    }

    /**
     * Must be set before the dialog opens to reach the option editor, since it is read only in
     * createDialogArea.
     */
    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }
}
