/*
 * Shared base for option editors that build their own controls through createControls. It tracks a
 * list of parameter items and tells registered listeners whether any of them is modified.
 * createDirectoryInfo adds a standard group: a same-folder check box, an export folder chooser and
 * a backup check box. If a preference store was set before that call, the group loads its starting
 * state from keys built from the preference key and writes each later change back under those
 * keys. Subclasses supply updateStatus, which runs whenever the same-folder choice or the chosen
 * folder changes.
 */
package jp.quadevex.akjrcp.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.commons.ui.widget.LayoutBuilder;
import jp.quadevex.akjrcp.ui.param.ParamBoolean;
import jp.quadevex.akjrcp.ui.param.ParamFile2;
import jp.quadevex.akjrcp.ui.param.ParamItem;
import jp.quadevex.akjrcp.ui.param.ParamItemActionListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractGenericParametersOptionEditor implements GenericParametersOptionUIEditor {
    /**
     * Listeners told by fireModified whether any tracked item is currently modified.
     */
    public List<GenericParametersEventListener> eventList = new ArrayList<GenericParametersEventListener>();
    /**
     * Items whose modified state is checked on every change; addParamList fills it.
     */
    protected List<ParamItem> paramList = new ArrayList();
    ItemModifyCheck itemModifyCheck = new ItemModifyCheck();

    /**
     * Runs on any item's change and rescans the whole list, so the result is true if at least one
     * item is modified, not only the one that changed.
     */
    public class ItemModifyCheck implements ParamItemActionListener {
        public void paramItemModified(ParamItem item) {
            boolean b = false;
            for (int i = 0; i < paramList.size(); i++) {
                ParamItem paramItem = (ParamItem) paramList.get(i);
                if (paramItem.isModified()) {
                    b = true;
                    break;
                }
            }
            fireModified(b);
        }
    }

    /**
     * Besides storing the item, this hooks it to the shared checker; an item added straight to
     * paramList would never trigger fireModified.
     */
    public void addParamList(ParamItem item) {
        paramList.add(item);
        item.setParamItemActionListener(itemModifyCheck);
    }

    public void addListener(GenericParametersEventListener listener) {
        eventList.add(listener);
    }

    public void removeListener(GenericParametersEventListener listener) {
        eventList.remove(listener);
    }

    /**
     * The listener list is copied into an array before the loop, so a listener that adds or
     * removes listeners while being notified doesn't change the iteration in progress.
     */
    private void fireModified(boolean bool) {
        GenericParametersEventListener[] l = null;
        synchronized (this) {
            l = (GenericParametersEventListener[]) eventList.toArray(new GenericParametersEventListener[eventList.size()]);
        }
        for (int i = 0; i < l.length; i++) {
            l[i].updateModified(bool);
        }
    }

    public abstract Composite createControls(Composite composite);

    protected ParamBoolean samefolder;
    protected ParamBoolean backup;
    protected ParamBoolean avisynth;
    protected ParamFile2 directoryChooser;
    protected IPreferenceStore preferenceStore;
    protected String preferenceKey;

    protected Composite directoryInfoComposite;

    /**
     * Must run before isBackup, isSameFolder or getChoosedPath, since those read fields created
     * here. setPreferenceStore and setPreferenceKey must be called first for the saved state to
     * load.
     */
    public void createDirectoryInfo(Composite parent) {
        directoryInfoComposite = new Composite(parent, SWT.NONE);
        GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
        directoryInfoComposite.setLayoutData(gdata);
        GridLayout layout = new GridLayout(3, false);
        // The composite takes its three-column layout from LayoutBuilder.
        directoryInfoComposite.setLayout(LayoutBuilder.makeGridLayoutNoMargin(3, false));

        samefolder = new ParamBoolean(directoryInfoComposite, SWT.CHECK, "drop_same_directory", Messages.getString("textinsert.samefolder"), false);
        // This listener keeps the folder chooser's enabled state and the subclass status in step
        // with the check box.
        samefolder.getButton().addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                sameFolderSelected();
            }
        });
        addParamList(samefolder);

        directoryChooser = new ParamFile2(directoryInfoComposite, SWT.NONE, "drop_export_dir", Messages.getString("textinsert.exportfolder"), 1,
                false);
        directoryChooser.getFileDirChoicer().addFileListChangeListener(new FolderChoosed());
        directoryChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addParamList(directoryChooser);

        backup = new ParamBoolean(directoryInfoComposite, SWT.CHECK, "drop_backup", Messages.getString("textinsert.backup"), false);
        addParamList(backup);

        // Called once here so that updateStatus runs while the controls hold their initial values.
        // Subclasses must therefore handle updateStatus being called from inside
        // createDirectoryInfo.
        sameFolderSelected();
        if (preferenceStore != null) {
            // Keys are the preference key plus a fixed suffix; for a key "enc" the backup flag
            // lives at "enc.directoryinfo.backup". A null key gives "null.directoryinfo.backup"
            // through string concatenation.
            preferenceStore.setDefault(getPreferenceKey() + ".directoryinfo.samefolder", true);
            preferenceStore.setDefault(getPreferenceKey() + ".directoryinfo.backup", true);
            preferenceStore.setDefault(getPreferenceKey() + ".directoryinfo.directory", "");

            String p = preferenceStore.getString(getPreferenceKey() + ".directoryinfo.directory");
            File f = new File(p);
            // A stored folder that no longer exists is shown as empty. An empty stored string also
            // lands here, because new File("") does not exist.
            if (!f.exists()) {
                p = "";
            }
            directoryChooser.setValue(p);
            backup.setBoolean(preferenceStore.getBoolean(getPreferenceKey() + ".directoryinfo.backup"));
            samefolder.setBoolean(preferenceStore.getBoolean(getPreferenceKey() + ".directoryinfo.samefolder"));
            // Called again so that the restored same-folder value sets the chooser's enabled
            // state.
            sameFolderSelected();

            // The saving listener is registered only after the stored values have been applied to
            // the controls.
            SaveDirectoryInfoPreferenceStore p2 = new SaveDirectoryInfoPreferenceStore();
            directoryChooser.getFileDirChoicer().addFileListChangeListener(p2);
            backup.getButton().addSelectionListener(p2);
            samefolder.getButton().addSelectionListener(p2);
        }
    }

    /**
     * Writes each control's current value to the store under the same keys createDirectoryInfo
     * reads. It is created only when a store is present.
     */
    public class SaveDirectoryInfoPreferenceStore implements SelectionListener, FileStatusChangeListener {

        public void widgetDefaultSelected(SelectionEvent e) {
        }

        public void widgetSelected(SelectionEvent e) {
            // One listener serves both check boxes, so the event source is compared with each
            // button to pick the key.
            Control c = (Control) e.getSource();
            if (c == backup.getButton()) {
                preferenceStore.setValue(getPreferenceKey() + ".directoryinfo.backup", backup.getBoolean());
            } else if (c == samefolder.getButton()) {
                preferenceStore.setValue(getPreferenceKey() + ".directoryinfo.samefolder", samefolder.getBoolean());
            }
        }

        /**
         * Adding or removing a folder both store the chooser's current value, whatever it is after
         * the change.
         */
        public void addList(FileStatusChangeEvent e) {
            preferenceStore.setValue(getPreferenceKey() + ".directoryinfo.directory", directoryChooser.getValue());
        }

        public void removeList(FileStatusChangeEvent e) {
            preferenceStore.setValue(getPreferenceKey() + ".directoryinfo.directory", directoryChooser.getValue());
        }

    }

    public boolean isBackup() {
        return backup.getBoolean();
    }

    public boolean isSameFolder() {
        return samefolder.getBoolean();
    }

    public String getChoosedPath() {
        return directoryChooser.getValue();
    }

    /**
     * A checked same-folder box disables the export folder chooser. updateStatus follows in either
     * case.
     */
    public void sameFolderSelected() {
        if (samefolder.getBoolean()) {
            directoryChooser.setEnabled(false);
        } else {
            directoryChooser.setEnabled(true);
        }
        updateStatus();
    }

    public IPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public void setPreferenceStore(IPreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    public abstract void updateStatus();

    /**
     * Re-runs the subclass's status check whenever the chosen folder is added or removed.
     */
    public class FolderChoosed implements FileStatusChangeListener {

        public void removeList(FileStatusChangeEvent e) {
            updateStatus();
        }

        public void addList(FileStatusChangeEvent e) {
            updateStatus();
        }

    }
}
