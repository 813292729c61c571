/*
 * Provides a view that multiplexes one MPEG video stream with up to two audio streams into a
 * single output file by running the external mplex tool. `createPartControl` builds file choosers,
 * a format radio group and a VBR checkbox, and registers them with an `MplexExecute` controller.
 * `FileSelected` and `AudoFileSet` listen to chooser changes and ask that controller to refresh
 * its state. `canExecute` checks the live widgets. `beforeExecute` copies the widget values into
 * fields, and `inExecute` builds the mplex command line from those copies alone and runs it,
 * echoing the command and process output to the plugin's process printer.
 */
package jp.quadevex.akjrcp.videotools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.ParamBoolean;
import jp.quadevex.akjrcp.ui.ParamRadioGroup;
import jp.quadevex.akjrcp.ui.ParamText;
import jp.quadevex.akjrcp.ui.ParamTextArea;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class MplexViewer extends ViewPart{
    public static Log log = LogFactory.getLog(MplexViewer.class);
    public static final String ID = MplexViewer.class.getName();

    private ParamBoolean vbr;
    private ParamRadioGroup format;

    private FileDirChoicer inputVideoFileChooser;
    private FileDirChoicer inputAudioFile1Chooser;
    private FileDirChoicer inputAudioFile2Chooser;
    private FileDirChoicer outputFileChooser;
    private MplexExecute mplexExecute;
    @Override
    public void createPartControl(Composite _parent) {
        // The controller is created before any chooser because every listener added below calls
        // `mplexExecute.updateControlSwitch()`, which would hit a null field if a chooser event
        // fired before this assignment.
        mplexExecute = new MplexExecute();

        _parent.setLayout(new GridLayout(1, false));
        FileSelected fileSELECTED = new FileSelected();
        inputVideoFileChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER,
                0,
                "video");
        inputVideoFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputVideoFileChooser.addFileListChangeListener(fileSELECTED);
        inputVideoFileChooser.setFilterExtensions(new String[] { "*.m2v;*.m1v", });
        // The video chooser gets a second listener, so picking a video both refreshes the
        // controller and tries to prefill the audio and output choosers from the video's name.
        inputVideoFileChooser.addFileListChangeListener(new AudoFileSet());
        inputAudioFile1Chooser= new FileDirChoicer(
                _parent,
                SWT.BORDER,
                0,
                "audio 1", true);
        inputAudioFile1Chooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputAudioFile1Chooser.addFileListChangeListener(fileSELECTED);
        inputAudioFile1Chooser.setFilterExtensions(new String[] { "*.mp2;*.m2a;*.ac3;*.lpcm", });

        inputAudioFile2Chooser= new FileDirChoicer(
                _parent,
                SWT.BORDER,
                0,
                "audio 2", true);
        inputAudioFile2Chooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputAudioFile2Chooser.addFileListChangeListener(fileSELECTED);
        inputAudioFile2Chooser.setFilterExtensions(new String[] { "*.mp2;*.m2a;*.ac3;*.lpcm", });

        Composite formatSet = createComosite(_parent, 1, false, new GridData(GridData.FILL_HORIZONTAL));
        format = new ParamRadioGroup(
                formatSet,
                SWT.NONE,
                "f",
                "format",
                new String[] { "0", "1", "2", "3",
                        "4", "5", "6", "7", "8", "9", },
                        new String[] { "Generic MPEG1(0)", "VCD(1)", "user-rate VCD(2)", "Generic MPEG2(3)",
                                "SVCD(4)", "user-rate SVCD(5)", "CD Stills(6)", "SVCD Stills(7)", "DVD with NAV sectors(8)", " DVD(9)" },
                                5
        );
        // Each radio value is handed unchanged to mplex as the `-f` argument, and "8" selects the
        // entry labelled DVD with NAV sectors as the starting choice.
        format.setValue("8");
        vbr = new ParamBoolean(formatSet, SWT.NONE, "V", "vbr");

        outputFileChooser = new FileDirChoicer(
                _parent,
                SWT.BORDER,
                2,
        "output");
        outputFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        outputFileChooser.setFilterExtensions(new String[] { "*.vob", });
        outputFileChooser.addFileListChangeListener(fileSELECTED);

        mplexExecute.addControl(inputVideoFileChooser);
        mplexExecute.addControl(outputFileChooser);
        mplexExecute.addControl(inputAudioFile1Chooser);
        mplexExecute.addControl(inputAudioFile2Chooser);
        mplexExecute.addControl(format);
        mplexExecute.addControl(vbr);

        new ExecutingControler.ExecutingControlButton(_parent,
                SWT.NONE,
                mplexExecute,
                "Mux Video && Aduio",
                "Cancel");

    }

    @Override
    public void setFocus() {
    }
    private Composite createComosite(Composite _parent, int num, boolean equal,
            Object layoutData) {
        Composite composite = new Composite(_parent, SWT.NONE);
        GridLayout layout = new GridLayout(num, equal);
        composite.setLayout(layout);
        if (layoutData != null)
            composite.setLayoutData(layoutData);
        return composite;
    }

    private ParamTextArea createGridTextAreaGroup(Composite parent,
            String key, String name, Object layoutData) {
        ParamTextArea text = new ParamTextArea(parent, SWT.NONE, key,
                name, -1);
        text.setLayoutData(layoutData);
        return text;
    }
    private ParamText createLabeldText(Composite parent, String key,
            String name, Object layoutData) {
        ParamText text = new ParamText(parent, SWT.NONE, key,
                name, 0);
        if (layoutData != null)
            text.setLayoutData(layoutData);
        return text;
    }
    /**
     * Holds the run's inputs as plain strings, so that a run uses the values captured at start
     * rather than whatever the widgets show later.
     */
    public class MplexExecute extends ExecutingControler{
        private String inputVideoFileChooser_value;
        private String inputAudioFile1Chooser_value;
        private String inputAudioFile2Chooser_value;
        private String outputFileChooser_value;
        private boolean vbr_value;
        private String format_value;
        @Override
        public void afterExecute() {
        }
        @Override
        public void beforeExecute() {
            // These snapshot fields are the only source `inExecute` reads for its arguments, so
            // this method must run before `inExecute` or the command would be built from nulls.
            vbr_value = vbr.getBoolean();
            format_value = format.getValue();
            inputVideoFileChooser_value = inputVideoFileChooser.getAbsoluteFilePath();
            outputFileChooser_value = outputFileChooser.getAbsoluteFilePath();
            inputAudioFile1Chooser_value = inputAudioFile1Chooser.getAbsoluteFilePath();
            inputAudioFile2Chooser_value = inputAudioFile2Chooser.getAbsoluteFilePath();
        }
        @Override
        public boolean canExecute() {
            // Requires a video and an output path plus at least one audio file. For example, an
            // empty audio 1 with a set audio 2 still passes, but both empty fails.
            if (inputVideoFileChooser.getAbsoluteFilePath().equals("")) return false;
            if (outputFileChooser.getAbsoluteFilePath().equals("")) return false;
            if (inputAudioFile1Chooser.getAbsoluteFilePath().equals("")
                    && inputAudioFile2Chooser.getAbsoluteFilePath().equals("")) return false;
            return true;
        }

        @Override
        public void cancelExecuting() {
        }

        @Override
        public void inExecute() {
            // An unset mplex path ends the run with a status-bar message instead of launching
            // anything.
            String mplex = Akj_betasPlugin.getDefault().getPreferenceStore().getString(VideoToolsSettingPage.PATH_MPLEX);
            if (mplex.equals("")) {
                StatusBarUtils.showStatusBar("mplex.exe is not setted in VideoTools setting");
                return ;
            }
            // Builds `mplex -f <format> [-V] -o <output> <video> [audio1] [audio2]`. With format
            // 8, VBR on and only audio 1 set, this gives `[mplex, -f, 8, -V, -o, out.vob, in.m2v,
            // in.ac3]`. Empty audio paths are left out, so mplex never receives a blank argument.
            List<String> list = new ArrayList<String>();
            list.add(mplex);

            list.add("-f");
            list.add(format_value);

            if (vbr_value)list.add("-V");

            list.add("-o");
            list.add(outputFileChooser_value);
            list.add(inputVideoFileChooser_value);
            if (!inputAudioFile1Chooser_value.equals(""))list.add(inputAudioFile1Chooser_value);
            if (!inputAudioFile2Chooser_value.equals(""))list.add(inputAudioFile2Chooser_value);

            String[] commands = list.toArray(new String[list.size()]);

            FFMpegUtils.toPrintCommand(commands);
            Akj_betasPlugin.getDefault().getProcessPrinter()
                    .printOutput("####\n");
            Akj_betasPlugin.getDefault().getProcessPrinter()
                    .printOutput(FFMpegUtils.toPrintCommand(commands) + "\n");
            // The executer's output is routed to the same process printer as the echoed command,
            // so both appear together in one log.
            SimpleCommandExecuter executer = new SimpleCommandExecuter(commands);
            executer.setPrinter(Akj_betasPlugin.getDefault().getProcessPrinter());
            executer.execute();
        }

    }
    /**
     * Shared by the video, both audio and output choosers, so adding or removing a file in any of
     * them makes the controller re-evaluate `canExecute`.
     */
    public class FileSelected implements FileDirChoicer.FileStatusChangeListener{
        public void addList(FileDirChoicer.FileStatusChangeEvent _event) {
            mplexExecute.updateControlSwitch();
        }

        public void removeList(FileDirChoicer.FileStatusChangeEvent _event) {
            mplexExecute.updateControlSwitch();
        }
    }

    /**
     * Fills in a matching audio file and a .vob output path next to the chosen video.
     */
    public class AudoFileSet implements FileDirChoicer.FileStatusChangeListener{
        public void addList(FileDirChoicer.FileStatusChangeEvent _event) {
            String filePath = _event.getFilePath();
            // An empty path, such as a cleared chooser, skips both lookups but still refreshes the
            // controller below.
            if (!filePath.equals("")){
                String[] exts = new String[]{"ac3","mp2","m2a","lpcm",};
                // Extensions are tried in the order ac3, mp2, m2a, lpcm, and the first derived
                // path that exists on disk wins. If neither an ac3 nor an mp2 file is found, an
                // m2a file is chosen next, and when none exists audio 1 is left unchanged.
                for (int i = 0; i < exts.length; i++) {
                    String path =FileNameUtils.getChangedExtensionName(new File(filePath), exts[i], true);
                    if (new File(path).exists()){
                        inputAudioFile1Chooser.setFilePath(path);
                        break;
                    }
                }
                {
                    String changedExtensionName = FileNameUtils.getChangedExtensionName(new File(filePath), "vob");
                    // The output is only prefilled when no .vob of that name exists yet, so an
                    // existing file is never suggested as the output.
                    if (!new File(changedExtensionName).exists())
                        outputFileChooser.setFilePath(changedExtensionName);
                }

            }


            mplexExecute.updateControlSwitch();
        }

        public void removeList(FileDirChoicer.FileStatusChangeEvent _event) {
        }

    }
}
