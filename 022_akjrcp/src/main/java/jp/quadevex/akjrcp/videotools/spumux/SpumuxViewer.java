/*
 * Provides a view that adds subtitles from an .srt file to a VOB/MPG by running the external
 * spumux tool. Inherited hooks drive the flow in this order: `doCanExecute` gates the run button,
 * `doBeforeExecute` snapshots widget values into fields, and `doInExecute` copies the subtitle
 * into the temp directory, writes a spumux XML description built from a `TextSub`, and launches
 * spumux. `doCancelExecute` stops the running spumux process. The temp directory chooser is kept
 * in sync with the `PATH_TMPDIR` preference, so the choice persists across sessions.
 */
package jp.quadevex.akjrcp.videotools.spumux;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamCombo;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.ExecutingControlerView;
import jp.quadevex.akjrcp.util.StatusBarUtils;
import jp.quadevex.akjrcp.videotools.VideoToolsSettingPage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;

public class SpumuxViewer extends ExecutingControlerView{
    public static Log log = LogFactory.getLog(SpumuxViewer.class);
    public static final String ID = SpumuxViewer.class.getName();

    private ParamCombo fontName;
    private FileDirChoicer tmpDirChooser;
    private FileDirChoicer inputFileChooser;
    private FileDirChoicer outputFileChooser;
    private FileDirChoicer subtitleFileChooser;
    private String fontName_value;
    private String tmpDirChooser_value;
    private String inputFileChooser_value;
    private String outputFileChooser_value;
    private String subtitleFileChooser_value;

    /**
     * `commandExecuter` is kept as a field so that `doCancelExecute` can reach the process started
     * by the latest run.
     */
    private Process process;
    private SimpleCommandExecuter commandExecuter;
    @Override
    public void createPartControl(Composite _parent) {
        _parent.setLayout(new GridLayout(1, false));
        // The entries are font names spumux finds through fontconfig. An empty value leaves
        // TextSub's font unset.
        fontName = new ParamCombo(_parent, SWT.NONE, "font_name", Messages.getString("spumux.font_name"),
                new String[] { "IPAGothic", "IPAMincho"});

        ExecutingControlerView.FileSelected fileSelectedListener = new ExecutingControlerView.FileSelected();

        tmpDirChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER,
                1,
                Messages.getString("spumux.tmp_dir"));
        tmpDirChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tmpDirChooser.addFileListChangeListener(fileSelectedListener);
        // The stored directory is loaded before the syncing listener below is attached, so
        // restoring it does not immediately write the same value back to the store.
        tmpDirChooser.setFilePath(Akj_betasPlugin.getDefault().getPreferenceStore()
                .getString(VideoToolsSettingPage.PATH_TMPDIR));
        tmpDirChooser.addFileListChangeListener(new FileDirChoicer.FileStatusChangeListener(){

            // Both adding and removing a directory save the chooser's current path, so the
            // preference always mirrors what the chooser shows.
            public void addList(FileDirChoicer.FileStatusChangeEvent _event) {
               Akj_betasPlugin.getDefault().getPreferenceStore()
                       .setValue(VideoToolsSettingPage.PATH_TMPDIR, tmpDirChooser.getAbsoluteFilePath());
            }
            public void removeList(FileDirChoicer.FileStatusChangeEvent _event) {
                Akj_betasPlugin.getDefault().getPreferenceStore()
                        .setValue(VideoToolsSettingPage.PATH_TMPDIR, tmpDirChooser.getAbsoluteFilePath());
            }

        });
        inputFileChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER,
                0,
                Messages.getString("spumux.input_vob"));
        inputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputFileChooser.addFileListChangeListener(fileSelectedListener);
        inputFileChooser.setFilterExtensions(new String[] { "*.vob;*.mpg", });

        subtitleFileChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER,
                2,
                Messages.getString("spumux.input_srt"));
        subtitleFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        subtitleFileChooser.setFilterExtensions(new String[] { "*.srt", });
        subtitleFileChooser.addFileListChangeListener(fileSelectedListener);

        outputFileChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER, 2,
                Messages.getString("spumux.output_vob"));
        outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        outputFileChooser.setFilterExtensions(new String[] { "*.vob;*.mpg", });
        outputFileChooser
                .addFileListChangeListener(fileSelectedListener);
        // The four choosers are the same ones `doCanExecute` requires; the font combo is not
        // registered here.
        executer.addControl(this.inputFileChooser);
        executer.addControl(this.outputFileChooser);
        executer.addControl(this.subtitleFileChooser);
        executer.addControl(this.tmpDirChooser);

        new ExecutingControler.ExecutingControlButton(_parent,
                SWT.NONE,
                executer,
                Messages.getString("spumux.exec"),
                Messages.getString("cancel"));
    }

    @Override
    public void setFocus() {

    }

    @Override
    public void doAfterExecute() {

        }

    @Override
    public void doBeforeExecute() {
        fontName_value = fontName.getValue();
        tmpDirChooser_value =tmpDirChooser.getAbsoluteFilePath();
        inputFileChooser_value = inputFileChooser.getAbsoluteFilePath();
        subtitleFileChooser_value = subtitleFileChooser.getAbsoluteFilePath();
        outputFileChooser_value = outputFileChooser.getAbsoluteFilePath();
    }

    @Override
    public boolean doCanExecute() {
        // The spumux path is checked here only. `doInExecute` reads it again without checking, so
        // an empty path is kept out of a run solely by this gate.
        String spumuxExePath = Akj_betasPlugin.getDefault().getPreferenceStore()
                .getString(VideoToolsSettingPage.PATH_SPUMUX);
        if (spumuxExePath.equals("")) return false;

        if (inputFileChooser.getFile() == null) return false;
        if (outputFileChooser.getFile() == null) return false;
        if (subtitleFileChooser.getFile() == null) return false;
        if (tmpDirChooser.getFile() == null) return false;
        // The temp directory must also pass `SpumuxUtils.isAsciiFileName`, because the copied
        // subtitle and the generated XML are both placed inside it.
        if (!SpumuxUtils.isAsciiFileName(tmpDirChooser.getAbsoluteFilePath()))
            return false;
        return true;
    }
    @Override
    public void doCancelExecute() {
        // Before the first run `commandExecuter` is null, so a cancel then does nothing.
        if (commandExecuter != null) commandExecuter.cancel();
    }
    @Override
    public void doInExecute() {
        String spumuxExePath = Akj_betasPlugin.getDefault().getPreferenceStore()
                .getString(VideoToolsSettingPage.PATH_SPUMUX);
        File tmpF = new File(tmpDirChooser_value);
        // `mkdir` creates only the last directory level and its result is ignored. A missing
        // parent makes the subtitle copy below fail, which ends the run with a status-bar message.
        tmpF.mkdir();
        // Fixed file names mean every run reuses the same two files. With a temp directory of
        // C:\tmp they are C:\tmp\tmp_spumux.srt and C:\tmp\tmp_spumux.xml. `FileUtils.copyFile`
        // overwrites an existing copy, and the XML is deleted before it is rewritten.
        File srt = new File(tmpF, "tmp_spumux" + ".srt");
        try {
            FileUtils.copyFile(new File(subtitleFileChooser_value), srt);
        } catch (IOException e) {
            StatusBarUtils.showStatusBar("srt can't copy");
            e.printStackTrace();
            return;
        }

        File spumux = new File(tmpF, "tmp_spumux" + ".xml");

        // The XML points spumux at the copied subtitle, not at the file the user chose.
        TextSub textSub = new TextSub(srt.getAbsolutePath());
        if (!fontName_value.equals("")) textSub.setFont(fontName_value);
        if (spumux.exists()) spumux.delete();
        Document spumuxXml = SpumuxUtils.toDocument(textSub);
        SpumuxUtils.writeXML(spumuxXml, spumux.getAbsolutePath());
        String[] spumuxcommand = SpumuxUtils.toSpumuxCommand(spumuxExePath,
                inputFileChooser_value, outputFileChooser_value, 0,
                spumux.getAbsolutePath());
        // `ArrayUtils.toString` prints the command in braces with comma-separated elements, such
        // as "{spumux,...}", so this log line shows the argument split rather than a runnable
        // shell command.
        Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
                ArrayUtils.toString(spumuxcommand) + "\r\n");

        commandExecuter = new SimpleCommandExecuter(
                spumuxcommand);
        commandExecuter.setPrinter(
                Akj_betasPlugin.getDefault().getProcessPrinter());
        commandExecuter.execute();
    }
}
