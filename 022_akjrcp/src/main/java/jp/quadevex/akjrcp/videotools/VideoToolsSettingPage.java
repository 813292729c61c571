/*
 * Declares the preference keys for the external video tools and a preference page that edits the
 * mplayer, mplex and spumux executable paths in the plugin's preference store. The muxing views
 * read these keys back from the same store when they build command lines. `PATH_TMPDIR` has no
 * field editor here; the spumux view reads and writes it directly.
 */
package jp.quadevex.akjrcp.videotools;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class VideoToolsSettingPage extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage{

    public static final String PATH_MPLAYER = "videotools.path_mplayer";
    public static final String PATH_MPLEX = "videotools.path_mplex";
    public static final String PATH_SPUMUX = "videotools.path_spumux";
    public static final String PATH_TMPDIR = "videotools.tmpdir";

    public VideoToolsSettingPage() {
        super(GRID);
        setPreferenceStore(Akj_betasPlugin.getDefault().getPreferenceStore());
        setDescription(Messages.getString("videotools.description"));
       initializeDefaults();
    }

    private void initializeDefaults() {
    }
    @Override
    protected void createFieldEditors() {

        // Each pattern such as "mplayer*" filters the file dialog to names starting with the tool
        // name, so executables with any suffix can be picked.
        FileFieldEditor filefield = new FileFieldEditor(PATH_MPLAYER, Messages.getString("videotools.mplayer_path"), getFieldEditorParent());
        filefield.setFileExtensions(new String[] {"mplayer*"});
        addField(filefield);

        filefield = new FileFieldEditor(PATH_MPLEX, Messages.getString("videotools.mplex_path"), getFieldEditorParent());
        filefield.setFileExtensions(new String[] {"mplex*",});
        addField(filefield);

        filefield = new FileFieldEditor(PATH_SPUMUX, Messages.getString("videotools.spumux_path"), getFieldEditorParent());
        filefield.setFileExtensions(new String[] {"spumux*",});
        addField(filefield);
    }

    public void init(IWorkbench workbench) {
    }

}
