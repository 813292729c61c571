/*
 * A JFace dialog for editing a named parameter set: a single-line name field, a multi-line comment
 * field and, if set, an option editor below them. Name, comment, title, size, parameters and
 * option editor are read when the dialog builds its shell and contents, so they must be set before
 * open. Modify listeners copy each edit straight back into the name and comment fields, so getName
 * and getComment still give the last typed text after the dialog has closed and its widgets are
 * gone.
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

public class GenericParametersEditorDialog extends Dialog {

    /**
     * Default to "" because createDialogArea passes them to Text.setText, and SWT rejects null
     * text.
     */
    private String name = "";
    private String comment = "";
    private String command = "";
    private String windowTitle = "";
    /**
     * Initial size in pixels, used only by getInitialSize.
     */
    private int dialogWidth = 450;
    private int dialogHeight = 350;
    /**
     * Passed as-is to the option editor, and only when it is not null.
     */
    private Map parameters;
    /**
     * Optional. When null, the dialog shows only the name and comment fields.
     */
    private GenericParametersOptionEditor optionEditor;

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

    public GenericParametersEditorDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title is read only here, so changing it after the shell exists has no effect.
        newShell.setText(windowTitle);
    }

    /**
     * False before open, when there is no shell yet, and after close, once the shell is disposed.
     */
    public boolean isOpened() {
        if (getShell() != null && !getShell().isDisposed()) {
            return true;
        }
        return false;
    }

    @Override
    /**
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    protected Point getInitialSize() {
        // Replaces the size JFace would compute from the contents, so a large option editor may
        // need the size raised through the setters.
        return new Point(dialogWidth, dialogHeight);
    }

    public void closeWindow() {
        close();
    }

    /** 
     * Creates the dialog's contents
     * 
     * @param parent the parent composite
     * @return Control
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // Create the composite
        Composite composite = (Composite) super.createDialogArea(parent);
        // Create a one column grid
        composite.setLayout(new GridLayout(1, false));

        Group label = new Group(composite, SWT.NONE);
        label.setText(Messages.getString("genericparameters.name"));
        label.setLayout(new GridLayout(1, false));
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Text text = new Text(label, SWT.NONE);
        text.setText(name);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Copies every edit back into the name field, so the value survives after the Text widget
        // is disposed.
        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                setName(((Text) e.getSource()).getText());
            }
        });

        Group label2 = new Group(composite, SWT.NONE);
        label2.setText(Messages.getString("genericparameters.comment"));
        label2.setLayout(new GridLayout(1, false));
        label2.setLayoutData(new GridData(GridData.FILL_BOTH));

        Text text2 = new Text(label2, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        text2.setText(comment);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Sets the comment box's starting height to 48 pixels, even though its group fills the
        // remaining space.
        data.heightHint = 48;
        text2.setLayoutData(data);
        text2.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                setComment(((Text) e.getSource()).getText());
            }
        });

        // option editor
        if (optionEditor != null) {
            // Controls are created before parameters are applied, so the option editor has widgets
            // to fill in. With null parameters the editor keeps its own initial values.
            optionEditor.createControls(composite);
            if (parameters != null) {
                optionEditor.setParameters(parameters);
            }
        }

        // Return the composite
        return composite;
    }

    /**
     * Create the button bar
     * 
     * @param parent the parent composite
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Create OK and Cancel buttons
        createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, false);
        // The last argument makes Cancel, not OK, the default button.
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, true);
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public GenericParametersOptionEditor getOptionEditor() {
        return optionEditor;
    }

    /**
     * Must be called before open, since createDialogArea checks it only once.
     */
    public void setOptionEditor(GenericParametersOptionEditor optionEditor) {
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
     * The map is kept by reference, not copied.
     */
    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }


}
