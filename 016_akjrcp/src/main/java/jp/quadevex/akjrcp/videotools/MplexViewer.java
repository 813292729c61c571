/*
 * An Eclipse view that lets the user pick a video stream, up to two audio streams and an output
 * file, then muxes them either with an external mplex program or, for format "10", with ffmpeg
 * into an MPEG-TS stream. createPartControl builds the widgets and registers them with an
 * MplexExecute controller, and file-change listeners call updateControlSwitch so that the
 * controller can re-check canExecute. When a run starts, beforeExecute copies the widget values
 * into fields. inExecute builds the command from those copies, echoes it to the plugin's process
 * printer and runs it. Output goes through MplexProcessPrinter, whose result is then shown on the
 * status bar.
 */
package jp.quadevex.akjrcp.videotools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.ffmpeg.SimpleCommandExecuter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.ParamBoolean;
import jp.quadevex.akjrcp.ui.param.ParamRadioGroup;
import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.ui.param.ParamTextArea;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.ProcessPrinter;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class MplexViewer extends ViewPart {
    public static Log log = LogFactory.getLog(MplexViewer.class);
    public final static String ID = MplexViewer.class.getName();
    /**
     * チェックボックスなど
     */
    private ParamBoolean vbr;
    private ParamRadioGroup format;

    /**
     * 入力ボックスなど テキストボックス系Composite テキストボックス関連 テキストボックス系入力
     */
    private FileDirChoicer inputVideoFileChooser;

    private FileDirChoicer inputAudioFile1Chooser;
    private FileDirChoicer inputAudioFile2Chooser;
    private FileDirChoicer outputFileChooser;

    /**
     * Created at the start of createPartControl, before any listener or control that refers to it
     * is registered.
     */
    private MplexExecute mplexExecute;

    /**
     * Run controller for the mux; inExecute works only from the snapshot fields below, never from
     * the widgets.
     */
    public class MplexExecute extends ExecutingControler {
        /**
         * Snapshot of the absolute paths; an empty string means the chooser has no file, which
         * canExecute and inExecute both test for.
         */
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
            // Copies every widget value at start, so the command in inExecute is built from one
            // consistent set of values.
            vbr_value = vbr.getBoolean();
            format_value = format.getValue();
            inputVideoFileChooser_value = inputVideoFileChooser
                    .getAbsoluteFilePath();
            outputFileChooser_value = outputFileChooser.getAbsoluteFilePath();
            inputAudioFile1Chooser_value = inputAudioFile1Chooser
                    .getAbsoluteFilePath();
            inputAudioFile2Chooser_value = inputAudioFile2Chooser
                    .getAbsoluteFilePath();
        }

        @Override
        public boolean canExecute() {
            // Requires a video file, an output file and at least one audio file; for example,
            // video and audio 2 set with audio 1 empty still returns true.
            if (inputVideoFileChooser.getAbsoluteFilePath().equals("")) {
                return false;
            }
            if (outputFileChooser.getAbsoluteFilePath().equals("")) {
                return false;
            }
            if (inputAudioFile1Chooser.getAbsoluteFilePath().equals("")
                    && inputAudioFile2Chooser.getAbsoluteFilePath().equals("")) {
                return false;
            }
            return true;
        }

        @Override
        public void cancelExecuting() {

        }

        @Override
        public void inExecute() {
            // The mplex path comes from the plugin preferences; when it is empty the run stops
            // here with a status message, and because this check comes first it also applies to
            // format "10", which does not call mplex.
            String mplexPath = Akj_betasPlugin.getDefault()
                    .getPreferenceStore()
                    .getString("videotools.path_mplex");

            if (mplexPath.equals("")) {
                StatusBarUtils
                        .showStatusBar("mplex.exe is not setted in VideoTools setting");
                return;
            }

            // "10" is the last radio value, which routes the job to ffmpeg with the "mpegts"
            // format instead of mplex; the vbr flag is not used on this path.
            if (format_value.equals("10")) {
                String ffmpegExe = FFMpegUI.getFFmpegOrPureFFMpeg();
                List<String> inputList = new ArrayList<String>();
                // Inputs are ordered video, audio 1, audio 2, and empty audio paths are left out,
                // so one or two audio inputs are passed.
                inputList.add(inputVideoFileChooser_value);
                if (!inputAudioFile1Chooser_value.equals("")) {
                    inputList.add(inputAudioFile1Chooser_value);
                }
                if (!inputAudioFile2Chooser_value.equals("")) {
                    inputList.add(inputAudioFile2Chooser_value);
                }

                String[] commands = FFMpegCommandUtil.copyInputsCommand(
                        ffmpegExe, inputList.toArray(new String[inputList
                                .size()]), "mpegts", outputFileChooser_value);

                FFMpegUtils.toPrintCommand(commands);
                // A "####" line separates this run from earlier output in the shared process
                // printer, followed by the printable form of the command.
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
                        "####\n");
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
                        FFMpegUtils.toPrintCommand(commands) + "\n");
                SimpleCommandExecuter executer = new SimpleCommandExecuter(
                        commands);

                // A fresh printer for each run, so its result starts empty and only this run's
                // output can set it.
                MplexProcessPrinter mplexPrinter = new MplexProcessPrinter();
                executer.setPrinter(mplexPrinter);

                StatusBarUtils.showStatusBar(
                        Messages.getString("mplexviewer.ffmpeg_start"));

                // After execute, the status bar gets the printer's result, which is empty unless
                // the known mplex error text was seen in the output.
                executer.execute();
                StatusBarUtils
                        .showStatusBar(mplexPrinter.getResult());

            } else {

                // Builds the mplex argument list; for example, format "8" with vbr on, output
                // out.vob, video a.m2v and audio a.ac3 gives mplexPath -f 8 -V -o out.vob a.m2v
                // a.ac3.
                List<String> list = new ArrayList<String>();
                list.add(mplexPath);
                list.add("-f");
                list.add(format_value);
                if (vbr_value) {
                    list.add("-V");
                }
                list.add("-o");
                list.add(outputFileChooser_value);
                list.add(inputVideoFileChooser_value);
                if (!inputAudioFile1Chooser_value.equals("")) {
                    list.add(inputAudioFile1Chooser_value);
                }
                if (!inputAudioFile2Chooser_value.equals("")) {
                    list.add(inputAudioFile2Chooser_value);
                }

                String[] commands = list.toArray(new String[list.size()]);

                FFMpegUtils.toPrintCommand(commands);
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
                        "####\n");
                Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
                        FFMpegUtils.toPrintCommand(commands) + "\n");
                SimpleCommandExecuter executer = new SimpleCommandExecuter(
                        commands);

                MplexProcessPrinter mplexPrinter = new MplexProcessPrinter();
                executer.setPrinter(mplexPrinter);

                StatusBarUtils.showStatusBar(
                        Messages.getString("mplexviewer.mplex_start"));

                executer.execute();
                StatusBarUtils
                        .showStatusBar(mplexPrinter.getResult());

            }
        }

        private String result_message = "";
    }

    @Override
    public void createPartControl(Composite parent) {
        mplexExecute = new MplexExecute();
        // メインレイアウト 1列
        parent.setLayout(new GridLayout(1, false));

        // ファイル選択用リスナー.
        FileSelected listener = new FileSelected();
        // 入力ファイル選択
        inputVideoFileChooser = new FileDirChoicer(parent, SWT.BORDER,
                0, "video");
        inputVideoFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputVideoFileChooser.addFileListChangeListener(listener);
        inputVideoFileChooser
                .setFilterExtensions(new String[] { "*.m2v;*.m1v" });

        // A second listener, only on the video chooser, fills in the audio 1 and output paths from
        // the chosen video name.
        inputVideoFileChooser.addFileListChangeListener(new AudoFileSet());

        inputAudioFile1Chooser = new FileDirChoicer(parent, SWT.BORDER,
                0, "audio 1", true);
        inputAudioFile1Chooser.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        inputAudioFile1Chooser.addFileListChangeListener(listener);
        inputAudioFile1Chooser
                .setFilterExtensions(new String[] { "*.mp2;*.m2a;*.ac3;*.lpcm" });

        inputAudioFile2Chooser = new FileDirChoicer(parent, SWT.BORDER,
                0, "audio 2", true);

        inputAudioFile2Chooser.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        inputAudioFile2Chooser.addFileListChangeListener(listener);
        inputAudioFile2Chooser
                .setFilterExtensions(new String[] { "*.mp2;*.m2a;*.ac3;*.lpcm" });

        // One-column group that holds the format radios, the vbr checkbox and the MPEG-TS info
        // label.
        Composite group3 = createSplitComposite(parent, 1, false, new GridData(
                GridData.FILL_HORIZONTAL));
        // default 8
        format = new ParamRadioGroup(group3, SWT.NONE, "f", "format",
                new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8",
                        "9", "10" }, new String[] { "Generic MPEG1(0)",
                        "VCD(1)", "user-rate VCD(2)", "Generic MPEG2(3)",
                        "SVCD(4)", "user-rate SVCD(5)", "CD Stills(6)",
                        "SVCD Stills(7)", "DVD with NAV sectors(8)",
                        " DVD(9)", Messages.getString("mpexviewr.mpeg_ts10") }, 5);
        // Starts on "DVD with NAV sectors", matching the output filter of *.vob.
        format.setValue("8");

        vbr = new ParamBoolean(group3, SWT.NONE, "V", "vbr");

        WidgetBuilder
                .createLabel(group3, Messages.getString("mpexviewr.mpeg_ts_info"));
        // 出力ファイル
        outputFileChooser = new FileDirChoicer(parent, SWT.BORDER,
                2, "output");
        outputFileChooser.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));
        outputFileChooser.setFilterExtensions(new String[] { "*.vob" });
        outputFileChooser.addFileListChangeListener(listener);

        // ControlSwitchを適用
        mplexExecute.addControl(inputVideoFileChooser);
        mplexExecute.addControl(outputFileChooser);
        mplexExecute.addControl(inputAudioFile1Chooser);
        mplexExecute.addControl(inputAudioFile2Chooser);
        mplexExecute.addControl(format);
        mplexExecute.addControl(vbr);
        // The button ties start and cancel to mplexExecute; "&&" is written so that SWT shows a
        // single literal ampersand rather than a mnemonic.
        new ExecutingControler.ExecutingControlButton(
                parent, SWT.NONE, mplexExecute, "Mux Video && Aduio", "Cancel");

    }

    /** Fileファイルが選択された際に呼び出されるリスナー */
    public class FileSelected implements FileDirChoicer.FileStatusChangeListener {
        /**
         * Both adding and removing a file re-check the run state, because canExecute depends on
         * which paths are empty.
         */
        public void addList(FileDirChoicer.FileStatusChangeEvent event) {
            mplexExecute.updateControlSwitch();
        }

        public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
            mplexExecute.updateControlSwitch();
        }
    }

    public void setFocus() {

    }

    /**
     * row is the number of grid columns and averageDivide makes them equal width; a null
     * layoutData leaves the composite's layout data unset.
     */
    private Composite createSplitComposite(Composite parent, int row,
            boolean averageDivide, Object layoutData) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(row, averageDivide));
        if (layoutData != null) {
            composite.setLayoutData(layoutData);
        }
        return composite;
    }

    /**
     * Builds a labelled text area and always sets the given layout data, even when it is null.
     */
    private ParamTextArea createGridTextAreaGroup(Composite group,
            String key, String label, Object valueObj) {
        ParamTextArea paramTF = new ParamTextArea(group, SWT.NONE, key, label,
                -1);

        paramTF.setLayoutData(valueObj);
        return paramTF;
    }

    /**
     * Builds a labelled single-line text field; layout data is applied only when obj is not null.
     */
    private ParamText createLabeldText(Composite group, String key,
            String label, Object obj) {
        ParamText param = new ParamText(group, SWT.NONE, key, label, SWT.NONE);
        if (obj != null) {
            param.setLayoutData(obj);
        }
        return param;
    }

    /** 映像ファイルと同名の音声ファイルと、未存在の出力ファイル名を自動で設定するリスナー */
    public class AudoFileSet implements FileDirChoicer.FileStatusChangeListener
    {

        /**
         * For a non-empty video path, tries the same base name with the extensions ac3, mp2, m2a
         * and lpcm in that order and puts the first existing file into audio 1. For example, for
         * movie.m2v with movie.mp2 and movie.lpcm present and no movie.ac3, it picks movie.mp2.
         * Audio 2 is never filled in here.
         */
        public void addList(FileDirChoicer.FileStatusChangeEvent event) {

            String inputFile = event.getFilePath();

            if(!inputFile.equals(""))
            {
                String[] aExt = {"ac3","mp2","m2a","lpcm"};
                for (int i = 0; i < aExt.length; i++)
                {
                    String audioFileTmp = FileNameUtils.getChangedExtensionName(new File(inputFile), aExt[i], true);
                    File audioFile = new File(audioFileTmp);
                    if(audioFile.exists())
                    {
                        inputAudioFile1Chooser.setFilePath(audioFileTmp);
                        break;
                    }
                }

                // The output path is proposed as the video name with a vob extension only when no
                // such file exists yet, so an existing file is never suggested as the output.
                String outFileTemp = FileNameUtils.getChangedExtensionName(new File(inputFile), "vob");
                File ofile = new File(outFileTemp);
                if(!ofile.exists())
                {
                    outputFileChooser.setFilePath(outFileTemp);
                }
            }
            // Re-checks the run state after the setFilePath calls above; this also runs when the
            // event path is empty.
            mplexExecute.updateControlSwitch();
        }

        public void removeList(FileDirChoicer.FileStatusChangeEvent event) {
        }
    }

    /**
     * Forwards every stdout and stderr message to the plugin's process printer while watching for
     * one mplex failure message.
     */
    public class MplexProcessPrinter implements ProcessPrinter
    {
        private String result = "";
        public void printError(String error) throws IOException {
            print(error);
        }

        public void print(String message)
        {
            Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(message);
            // A substring match, so the message is recognised even when it is embedded in a longer
            // chunk of output; once set, the failure result stays for the rest of the run.
            if (message.indexOf("**ERROR: [???] Too many frame drops -exiting") != -1)
            {
                result = Messages.getString("mplexviewer.faild");
            }
        }

        public void printOutput(String message) throws IOException {
            print(message);
        }

        public String getResult()
        {
            return result;
        }

        public void setResult(String result)
        {
            this.result = result;
        }
    }
}
