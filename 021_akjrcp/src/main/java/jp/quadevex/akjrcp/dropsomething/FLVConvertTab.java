/*
 * Collects dropped media files and converts them one at a time with ffmpeg to FLV or SWF. The
 * constructor stacks a settings panel and a ProgressAndList in a StackLayout. The first drop swaps
 * to the list and calls startConvert, which copies widget values into an FFMpegExecuter and flag
 * fields and then starts a ConvertFile thread. That worker takes the head of the file list, may
 * wrap it in a temporary AviSynth script, runs ffmpeg, then runs the optional flvtool2 and player
 * or HTML steps, pops the file and asks the UI thread to refresh. Cancel sets a flag the worker
 * checks between files, and FinishConvert shows the settings panel again.
 */
package jp.quadevex.akjrcp.dropsomething;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.util.FFMpegExecuter;
import jp.quadevex.akjrcp.util.FLVTool2Executer;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.FlowPlayerHtml;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class FLVConvertTab extends DropsomethingTab {

  private void createLabel(Composite parent, String label) {
    Label l = new Label(parent, SWT.NONE);
    l.setText(label);
  }

  /**
   * Forwards each dropped path to the tab in drop order; it is registered only on the settings
   * panel.
   */
  public static class DropMonitor extends DropTargetAdapter {
    final FLVConvertTab tab;
    public DropMonitor(FLVConvertTab t) {
      tab = t;
    }

    public void dragEnter(DropTargetEvent event) {}
    public void dragOver(DropTargetEvent event) {}

    public void drop(DropTargetEvent event) {
      // With FileTransfer as the only transfer type, event.data for a file drop is an array of
      // path strings.
      String[] files = (String[])event.data;
      for(int i = 0; i < files.length; i++) {
        tab.addDragAndDropFile(files[i]);
      }
    }
  }

  /**
   * Settings panel and first stack child; topControl being this panel is what addDragAndDropFile
   * treats as "no batch running".
   */
  private Composite controler;
  private StackLayout stack;
  private FLVConvertTab self;
  private ProgressAndList plist;
  ViewPart view;
  private CCombo videoSize;
  private FFMpegExecuter executer;
  private CCombo audioRate;
  private CCombo videoRate;
  private CCombo videoBitRate;
  private CCombo audioBitRate;
  private CCombo audioChannel;
  private Button flowplayerHtml;
  private Button flowplayerSWF;
  private Button avisynth;
  private Button flvtool2;
  /**
   * The five booleans below are snapshots of the checkboxes taken in startConvert, so the worker
   * thread reads them instead of widgets.
   */
  private boolean callFLVTool2;
  private boolean copyFlowPlayerSWF;
  private boolean copyFlowPlayerHTML;
  private boolean exportFLVFile;
  private boolean copySWFHTML;
  private Button swfHtml;
  /**
   * Set by the Cancel button on the UI thread, read by the worker between files, and cleared at
   * the start of each batch.
   */
  private boolean cancelling;
  private Button exportSWF;
  private Button exportFLV;

  public FLVConvertTab(final ViewPart view, Composite parent, int style) {
    super(parent, style);
    this.view = view;
    self = this;
    stack = new StackLayout();
    this.setLayout(stack);
    controler = new Composite(this, SWT.NONE);

    // Two equal columns hold a label and its control; further down, checkboxes fill both columns
    // and empty Labels pad the right column so the next row starts on the left.
    controler.setLayout(new GridLayout(2, true));

    IPreferenceStore store = Akj_betasPlugin.getDefault().getPreferenceStore();

    createLabel(controler, Messages.getString("flvconvert.video_size"));
    videoSize = new CCombo(controler, SWT.NONE);
    videoSize.add("320x240");
    videoSize.add("640x480");
    // The combo is editable and preloaded from the preference store, so its text may be a value
    // that is not in the list.
    videoSize.setText(store.getString("flvconvert.video_size"));

    createLabel(controler, Messages.getString("flvconvert.frame_rate"));
    videoRate = new CCombo(controler, SWT.NONE);
    videoRate.add("30");
    videoRate.add("29.7");
    videoRate.add("25");
    videoRate.add("15");
    videoRate.setText(store.getString("flvconvert.video_rate"));

    createLabel(controler, Messages.getString("flvconvert.video_bitrate"));
    videoBitRate = new CCombo(controler, SWT.NONE);
    videoBitRate.add("4000");
    videoBitRate.add("3000");
    videoBitRate.add("2000");
    videoBitRate.add("1500");
    videoBitRate.add("1000");
    videoBitRate.add("500");
    videoBitRate.setText(store.getString("flvconvert.video_bitrate"));

    createLabel(controler, Messages.getString("flvconvert.audio_rate"));
    audioRate = new CCombo(controler, SWT.READ_ONLY);
    audioRate.add("44100");
    audioRate.add("22050");
    audioRate.add("11025");
    audioRate.setText(store.getString("flvconvert.audio_rate"));

    createLabel(controler, Messages.getString("flvconvert.audio_bitrate"));
    audioBitRate = new CCombo(controler, SWT.NONE);
    audioBitRate.add("256");
    audioBitRate.add("192");
    audioBitRate.add("128");
    audioBitRate.add("96");
    audioBitRate.add("64");
    audioBitRate.setText(store.getString("flvconvert.audio_bitrate"));

    createLabel(controler, Messages.getString("flvconvert.audio_channel"));
    audioChannel = new CCombo(controler, SWT.READ_ONLY);
    audioChannel.add("1");
    audioChannel.add("2");
    // Selects by index, so a stored channel count of 1 picks index 0 ("1") and 2 picks index 1
    // ("2").
    audioChannel.select(store.getInt("flvconvert.audio_channel") - 1);
    
    createLabel(controler, Messages.getString("flvconvert.export_file_type"));
    Composite exportTypeComposite = new Composite(controler, SWT.NONE);
    exportTypeComposite.setLayout(new GridLayout(2, true));
    exportFLV = new Button(exportTypeComposite, SWT.RADIO);
    exportFLV.setText(Messages.getString("flvconvert.export_file_type_flv"));
    // FLV is preselected; the two radios share exportTypeComposite, so selecting one clears the
    // other.
    exportFLV.setSelection(true);
    exportFLV.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateExportSettingButtons();
      }});
    
    exportSWF = new Button(exportTypeComposite, SWT.RADIO);
    exportSWF.setText(Messages.getString("flvconvert.export_file_type_swf"));
    exportSWF.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateExportSettingButtons();
      }});
    
    avisynth = new Button(controler, SWT.CHECK);
    avisynth.setText(Messages.getString("flvconvert.use_avisynth"));
    avisynth.setSelection(store.getBoolean("flvconvert.use_avisynth"));
    avisynth.setToolTipText(Messages.getString("flvconvert.use_avisynth_tooltip"));
    new Label(controler, SWT.NONE);
    flowplayerHtml = new Button(controler, SWT.CHECK);
    flowplayerHtml.setText(Messages.getString("flvconvert.copy_html"));
    flowplayerHtml.setSelection(store.getBoolean("flvconvert.flowplayer_html"));
    flowplayerSWF = new Button(controler, SWT.CHECK);
    flowplayerSWF.setText(Messages.getString("flvconvert.copy_swf"));
    flowplayerSWF.setSelection(store.getBoolean("flvconvert.flowplayer_swf"));
    flvtool2 = new Button(controler, SWT.CHECK);
    flvtool2.setText(Messages.getString("flvconvert.use_flvtool2"));
    flvtool2.setToolTipText(Messages.getString("flvconvert.use_flvtool2_tooltip"));
    flvtool2.setSelection(store.getBoolean("flvconvert.use_flvtool2"));
    
    new Label(controler, SWT.NONE);
    swfHtml = new Button(controler, SWT.CHECK);
    swfHtml.setText(Messages.getString("flvconvert.copy_swf_html"));
    
    // Called once here so the enabled states match the default FLV selection before any click.
    updateExportSettingButtons();

    Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
    int operations = DND.DROP_COPY | DND.DROP_MOVE;
    DropTarget target = new DropTarget(controler, operations);
    target.setTransfer(types);
    target.addDropListener(new DropMonitor(this));

    // The list is the second stack child and stays hidden until a drop makes it topControl.
    plist = new ProgressAndList(this, SWT.NONE);
    plist.getSimpleFileList().setInput(view);

    plist.getCancelButton().addSelectionListener(new Cancel());

    stack.topControl = controler;
  }

  /**
   * The FlowPlayer HTML and SWF copies and flvtool2 are enabled only for FLV export, and the SWF
   * HTML page only for SWF. A disabled button keeps its selection, but the worker only uses those
   * flags together with exportFLVFile.
   */
  final void updateExportSettingButtons() {
    if(exportSWF.getSelection()) {
      flowplayerHtml.setEnabled(false);
      flowplayerSWF.setEnabled(false);
      flvtool2.setEnabled(false);
      swfHtml.setEnabled(true);
    }
    else {
      flowplayerHtml.setEnabled(true);
      flowplayerSWF.setEnabled(true);
      flvtool2.setEnabled(true);
      swfHtml.setEnabled(false);
    }
  }

  /**
   * Only sets the flag: the current ffmpeg run finishes, the loop stops before the next file, and
   * the remaining files stay in the list.
   */
  public class Cancel implements SelectionListener {

    public void widgetSelected(SelectionEvent e) {
      cancelling = true;
    }
    public void widgetDefaultSelected(SelectionEvent e) {}
  }

  /**
   * Posted after each file; it refreshes the list and selects the first row, which is the next
   * file to convert.
   */
  public class UpdateTable implements Runnable {
    public void run() {
      plist.getSimpleFileList().refresh(true);
      plist.getSimpleFileList().getTable().select(0);
    }
  }

  /**
   * Runs on the UI thread after the worker loop ends, making the settings panel topControl so the
   * next drop starts a new batch.
   */
  public class FinishConvert implements Runnable {

    public void run() {
      stack.topControl = controler;
      layout();
    }
  }

  public class ConvertFile implements Runnable {

    public void run() {
      // Checked once per batch against the configured ffmpeg binary.
      boolean avsAvailable = FFMpegUtils.isAvisynthAvailable(new File(executer.getFfmpegPath()));
      // The list is re-read on each pass, so files dropped during a batch are converted in the
      // same run.
      while(plist.getSimpleFileList().countFiles() != 0 && cancelling != true) {
        // The head file is processed in place and popped only at the end of the pass, so the table
        // still shows it while it converts.
        File file = plist.getSimpleFileList().getFileList()[0];
        String output = null;
        // The output name is derived from the input file, with flv or swf as the extension
        // depending on the snapshot flag.
        if(exportFLVFile) {
          output = FileNameUtils.getChangedExtensionName(file, "flv");
        }
        else {
          output = FileNameUtils.getChangedExtensionName(file, "swf");
        }
        boolean result;
        File tmp = null;
        // AviSynth is used only when ffmpeg supports it, the checkbox was set, and
        // shouldUseAvisynth accepts this file.
        boolean useAvisynth = avsAvailable && executer.isUseAvisynth() && FFMpegUtils.shouldUseAvisynth(file);
        if(useAvisynth) {
          FileWriter writer;
          try {
            // The generated script goes to a temp file that ffmpeg reads in place of the source;
            // an IOException is printed and the pass continues.
            tmp = File.createTempFile("avs", ".avs");
            writer = new FileWriter(tmp);
            writer.write(FFMpegUtils.toAVSScript(file.getAbsolutePath()));
            writer.close();
            executer.setInput(tmp);
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
        else {
          executer.setInput(file);
        }
        executer.setOutput(new File(output));
        try {
          // A failed run is only printed; the pass still goes on to the later steps and pops the
          // file.
          executer.execute();
        } catch (IOException e) {
          e.printStackTrace();
        }
        if(useAvisynth) {
          // The temp script is removed after ffmpeg finishes, and a failed delete is only logged.
          result = tmp.delete();
          if(!result) {
            DropsomethingView.log.warn("tmp not deleted:" + tmp);
          }
        }
        
        // flvtool2 runs only for FLV output and works on the file ffmpeg just wrote.
        if(callFLVTool2 && exportFLVFile) {
          String path = Akj_betasPlugin.getDefault().getPreferenceStore().getString("flvtool2_path");
          DropsomethingView.log.info(path);
          // flvtool2 runs only when the configured path is a file; otherwise it is skipped
          // without a message.
          if(new File(path).isFile()) {
            FLVTool2Executer flv = new FLVTool2Executer(path, Akj_betasPlugin.getDefault().getProcessPrinter());
            flv.setInput(new File(output));
            try {
              flv.execute();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

        if(exportFLVFile) {
          if(copyFlowPlayerSWF) {
            // FlowPlayer.swf is copied next to the output only if it is not already there, so an
            // existing copy is never overwritten, and it is skipped if the plugin's copy is
            // missing.
            File dst = new File(new File(output).getParent(), "FlowPlayer.swf");
            if(!dst.exists()) {
              File flowplayerSWF = new File(Akj_betasPlugin.getDefault().flowPlayerDir, "FlowPlayer.swf");
              if(flowplayerSWF.exists()) {
                try {
                  FileUtils.copyFile(flowplayerSWF, dst);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          if(copyFlowPlayerHTML) {
            File dst = new File(output);
            // For example clip.flv gets a page named by changing its extension to html, which
            // refers to the player by the output file name.
            File htmlFile = new File(FileNameUtils.getChangedExtensionName(dst, "html"));
            FlowPlayerHtml html = new FlowPlayerHtml(dst.getName(), null);
            try {
              // Newlines become CRLF and the page is written in Shift_JIS.
              FileUtils.writeStringToFile(htmlFile, html.toHTML().replaceAll("\n", "\r\n"), "SJIS");
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        else {
          if(copySWFHTML) {
            File dst = new File(output);
            File htmlFile = new File(FileNameUtils.getChangedExtensionName(dst, "html"));
            try {
              // The page comes from a template on the classpath, with $swfPath, $width and $height
              // replaced by the output name and the executer's video size.
              String content = IOUtils.toString(this.getClass().getResourceAsStream("/jp/quadevex/akjrcp/dropsomething/resource/swf.html"));
              String page = StringUtils.replace(content, "$swfPath", dst.getName());
              page = StringUtils.replace(page, "$width", "" + executer.getVideoWidth());
              page = StringUtils.replace(page, "$height", "" + executer.getVideoHeight());
              FileUtils.writeStringToFile(htmlFile, page);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        
        // popFile is called once per pass, and the loop depends on it to shrink the list toward
        // the exit condition.
        plist.getSimpleFileList().popFile();
        // Widget updates are posted with asyncExec because this code runs off the SWT UI thread.
        view.getSite().getShell().getDisplay().asyncExec(new UpdateTable());
      }

      // Reached when the list is empty or cancelling is set.
      view.getSite().getShell().getDisplay().asyncExec(new FinishConvert());
    }
  }

  /**
   * Only shows the settings panel again if ffmpeg is missing. Settings are copied into the executer and flags on the UI
   * thread before the worker starts, so later edits do not affect a running batch.
   */
  public void startConvert() {
    String path = FFMpegUI.getFFmpeg();
    if(FFMpegUtils.isFFMpegAvailable(path) == false) {
      stack.topControl = controler;
      layout();
      return;
    }
    // Highlights the file that the worker will take first.
    plist.getSimpleFileList().getTable().select(0);

    // A fresh executer is built for each batch and then read by the worker thread.
    executer = new FFMpegExecuter(path, Akj_betasPlugin.getDefault().getProcessPrinter());
    // The combos accept free text, so a non-numeric entry throws NumberFormatException here; no
    // conversion starts and the settings panel is shown again.
    try {
      executer.setVideoBitrate(Integer.parseInt(videoBitRate.getText()));
      executer.setVideoRate(Double.parseDouble(videoRate.getText()));
      executer.setVideoSize(videoSize.getText());
      // audioChannel is read-only, so its text is "1" or "2", or empty if nothing was selected.
      executer.setAudioChannel(Integer.parseInt(audioChannel.getText()));
      executer.setAudioBitrate(Integer.parseInt(audioBitRate.getText()));
      executer.setAudioSampleRate((Integer.parseInt(audioRate.getText())));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      stack.topControl = controler;
      layout();
      return;
    }
    executer.setUseAvisynth(avisynth.getSelection());
    callFLVTool2 = flvtool2.getSelection();
    copyFlowPlayerHTML = flowplayerHtml.getSelection();
    copyFlowPlayerSWF = flowplayerSWF.getSelection();
    exportFLVFile = exportFLV.getSelection();
    copySWFHTML = swfHtml.getSelection();
    // Clears a cancel left over from the previous batch.
    cancelling = false;
    // The conversion runs off the UI thread; no reference to the thread is kept.
    Thread t = new Thread(new ConvertFile());
    t.start();
  }

  /**
   * If the settings panel is showing, this drop starts a batch: it switches to the list, adds the
   * file and calls startConvert. Otherwise it only appends to the running queue, which the worker
   * loop picks up. If startConvert fails, the file stays listed and is converted with the next
   * batch.
   */
  public void addDragAndDropFile(String file) {
    if(stack.topControl == controler) {
      stack.topControl = plist;
      plist.addFile(file);
      this.layout();
      startConvert();
    }
    else {
      plist.addFile(file);
      this.layout();
    }
  }

  /**
   * Returns a new empty Composite; the real controls are built in the constructor.
   */
  public Composite createControls(Composite parent) {
    return new Composite(parent, SWT.NONE);
  }

  /**
   * These hooks are left empty; the work is done in ConvertFile.
   */
  public void inconvert(File file) {
  }

  public void beforeConvert() {
  }

  public void afterConvert() {
  }

  public void cancelConvert() {
  }
}
