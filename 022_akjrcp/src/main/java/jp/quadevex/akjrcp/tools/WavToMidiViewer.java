/*
 * Eclipse view that turns a WAV file into a MIDI file. createPartControl builds the temp-dir
 * chooser, the max/min pitch fields, the input and output choosers and a convert button driven by
 * WavToMIDIExecute. Chooser listeners call updateControlSwitch so canExecute is checked again when
 * a path changes, and ExportFileSet proposes an output name from the input. beforeExecute copies
 * the widget values into fields, and inExecute works only from those copies. It runs pitch
 * analysis through PitchExecuter and passes the resulting frames to PitchToMIDI.
 */
package jp.quadevex.akjrcp.tools;

import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import jp.quadevex.akjrcp.snack.ESPS;
import jp.quadevex.akjrcp.snack.PitchToMIDI;
import jp.quadevex.akjrcp.snack.PitchExecuter;
import jp.quadevex.akjrcp.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeEvent;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer.FileStatusChangeListener;
import jp.quadevex.akjrcp.ui.param.ParamText;
import jp.quadevex.akjrcp.ui.param.ParamTextArea;
import jp.quadevex.akjrcp.util.ExecutingControler;
import jp.quadevex.akjrcp.util.ExecutingControler.ExecutingControlButton;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * wavからMidiを作成する
 */
public class WavToMidiViewer extends ViewPart {

	public static Log log = LogFactory.getLog(WavToMidiViewer.class);
	/** ID */
	public static final String ID = WavToMidiViewer.class.getName();

	/** 最小ピッチ */
	private ParamText min_picth;
	
	/** 最大ピッチ */
	private ParamText max_pitch;

	/** テンポラリフォルダ */
	private FileDirChoicer tmpDirChooser;
	/** 入力wav */
	private FileDirChoicer inputWavFileChooser;
	/** 出力先*/
	private FileDirChoicer outputFileChooser;

	/** MIDI変換実行 */
	private WavToMIDIExecute wavToMidiExecuter;

	/** {@inheritDoc} */
	@Override
	public void createPartControl(Composite parent) {
		// Created first because the listeners added below call updateControlSwitch on it.
		wavToMidiExecuter=new WavToMIDIExecute();
		parent.setLayout(new GridLayout(1, false));
		FileSelected selectedListener = new FileSelected();
		tmpDirChooser=new FileDirChoicer(parent, SWT.BORDER, 1, Messages
				.getString("spumux.tmp_dir")); //$NON-NLS-1$
		tmpDirChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The temp directory starts from the "videotools.tmpdir" preference and is written back by
		// the listener below on every add or remove.
		tmpDirChooser.setFilePath(Akj_betasPlugin.getDefault().getPreferenceStore().getString(
				"videotools.tmpdir"));
		tmpDirChooser.addFileListChangeListener(selectedListener);
		tmpDirChooser.addFileListChangeListener(new FileStatusChangeListener() {

			public void addList(FileStatusChangeEvent event) {
				Akj_betasPlugin.getDefault().getPreferenceStore().setValue(
						"videotools.tmpdir",
						tmpDirChooser.getAbsoluteFilePath());
			}
			public void removeList(FileStatusChangeEvent event) {
				Akj_betasPlugin.getDefault().getPreferenceStore().setValue(
						"videotools.tmpdir",
						tmpDirChooser.getAbsoluteFilePath());
			}
		});
		Composite s1 = createSplitComposite(parent, 2, false, new GridData(
				GridData.FILL_HORIZONTAL));

		max_pitch = createLabeldText(s1, "ignore_start", "max pitch", new GridData(
				GridData.FILL_BOTH));
		// These defaults are shown in the UI. The 60/600 fallbacks in beforeExecute apply only
		// when a field parses to 0 or fails on the first run.
		max_pitch.setValue("1000");

		min_picth = createLabeldText(s1, "ignore_end", "min pitch", new GridData(
				GridData.FILL_BOTH));
		min_picth.setValue("100");

		createSplitComposite(parent, 2, false, new GridData(GridData.FILL_HORIZONTAL));
		inputWavFileChooser=new FileDirChoicer(parent, SWT.BORDER, 0,
				"wave"); //$NON-NLS-1$
		inputWavFileChooser
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputWavFileChooser.addFileListChangeListener(selectedListener);
		inputWavFileChooser.setFilterExtensions(new String[] {"*.wav"});
		// Picking an input also fills the output with a .mid name, unless that file already
		// exists.
		inputWavFileChooser.addFileListChangeListener(new ExportFileSet());

		// 出力先
		outputFileChooser=new FileDirChoicer(parent, SWT.BORDER, 2,
				"midi"); //$NON-NLS-1$
		outputFileChooser
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputFileChooser.setFilterExtensions(new String[] { "*.mid" });
		outputFileChooser.addFileListChangeListener(selectedListener);
		wavToMidiExecuter.addControl(inputWavFileChooser);
		wavToMidiExecuter.addControl(outputFileChooser);
		new ExecutingControlButton(parent, SWT.NULL,
				wavToMidiExecuter, "Convert MIDI", "cancel");

	}

	/**
	 * 分割コンポジット生成
	 * 
	 * @param parent
	 *            親
	 * @param split
	 *            分割数
	 * @param same
	 *            同サイズ
	 * @param data
	 *            レイアウトデータ
	 * @return コンポジット
	 */
	private Composite createSplitComposite(Composite parent, int split, boolean same,
			Object data) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(split, same));
		if (data != null) {
			composite.setLayoutData(data);
		}
		return composite;
	}

	/**
	 * テキストエリア作成
	 * 
	 * @param parent
	 *            親
	 * @param key
	 *            キー
	 * @param label
	 *            ラベル
	 * @param data
	 *            データ
	 * @return テキスト
	 */
	private ParamTextArea createGridTextAreaGroup(Composite parent, String key, String label,
			Object data) {
		ParamTextArea text = new ParamTextArea(parent, SWT.NULL, key, label, -1);
		text.setLayoutData(data);
		return text;
	}

	/**
	 * テキストラベル作成
	 * 
	 * @param parent
	 *            親
	 * @param key
	 *            キー
	 * @param label
	 *            ラベル
	 * @param data
	 *            データ
	 * @return テキスト
	 */
	private ParamText createLabeldText(Composite parent, String key, String label, Object data) {
		ParamText text = new ParamText(parent, SWT.NULL, key, label, SWT.NULL);
		if (data != null) {
			text.setLayoutData(data);
		}
		return text;
	}

	/**
	 * フォーカスをセットする。
	 */
	@Override
	public void setFocus() {
	}

	/**
	 * 組込実行クラス
	 * 
	 */
	@SuppressWarnings("unused")
	public class WavToMIDIExecute extends ExecutingControler {

		private String inputWaveFileChooser_value;
		private String outputFileChooser_value;
		private String tmpDirChooser_value;

		/**
		 * 実行中処理
		 */
		@Override
		public void inExecute() {
			// Read from the key that OtherToolsSettingPage edits.
			String pitch2ExePath=Akj_betasPlugin.getDefault().getPreferenceStore().getString("othertools.path_pitch2");
			if(pitch2ExePath.equals("")){
				StatusBarUtils.showStatusBar("pitch2.exe is not setted in OtherTools setting");
				return;
			}
			File output=new File(outputFileChooser_value);
			
			File tmp=null;
			File input;
			// A non-ASCII input path is copied into the temp directory under a millisecond
			// timestamp name. canExecute requires that directory's path to be ASCII, so the
			// analysis always gets an ASCII path.
			if(!FileNameUtils.isAsciiFileName(inputWaveFileChooser_value)){
				input=new File(tmpDirChooser_value,System.currentTimeMillis()+".wav");
				tmp=input;
				// Backstop for the failure paths: the copy is removed explicitly only after a
				// successful write, and otherwise it stays until the JVM exits.
				tmp.deleteOnExit();
				try {
					FileUtils.copyFile(new File(inputWaveFileChooser_value), input);
				} catch (IOException e) {
					e.printStackTrace();
					log.warn("faild");
					return;
				}
			}else{
				input=new File(inputWaveFileChooser_value);
			}

			PitchExecuter executer = new PitchExecuter();
			executer.setPitch2ExePath(pitch2ExePath);
			try {
				// The command line is built only for the log and the process output. getESPS
				// receives the same arguments, so what is printed matches what is run.
				String[] commands=executer.getCommands(input.getAbsolutePath(), 0, 0, min_pitch_value,
						max_pitch_value, 0.015625);
				
				log.info(FFMpegUtils.toPrintCommand(commands));
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("###\n"+FFMpegUtils.toPrintCommand(commands)+"\n");
				
				ESPS[] esps = executer.getESPS(input.getAbsolutePath(), 0, 0, min_pitch_value,
						max_pitch_value, 0.015625);
				PitchToMIDI p2midi = new PitchToMIDI();
				// notes follow the pitch; without this every note is the default note
				p2midi.setParseNote(true);
				p2midi.makeMIDI(esps, output);
				StatusBarUtils.showStatusBar("created:" + output.getName());
				
				if(tmp!=null){
					tmp.delete();
				}
				
			} catch (IOException e) {
				StatusBarUtils.showStatusBar("faild:" + output.getName());
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(e.getMessage()+"\n");

				e.printStackTrace();
			}	
			// Closes the "###" block opened before the analysis. The early returns above skip both
			// markers.
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("###\n");
		}

		/**
		 * Kept between runs, so a failed parse reuses the previous run's value, falling back to 60
		 * or 600 only while it is still 0.
		 */
		private int min_pitch_value;
		private int max_pitch_value;
		
		/**
		 * 実行前処理
		 */
		@Override
		public void beforeExecute() {
			
				try{
					// Any non-numeric text is swallowed here. Example: "abc" on the first run
					// leaves 0, which becomes 60.
					min_pitch_value=Integer.parseInt(min_picth.getValue());
				}catch (Exception e) {
				}
				if(min_pitch_value==0){
					min_pitch_value=60;
				}
				try{
					max_pitch_value=Integer.parseInt(max_pitch.getValue());
				}catch (Exception e) {
				}
				if(max_pitch_value==0){
					max_pitch_value=600;
				}

			// Snapshot of the chooser paths, so inExecute does not read the widgets.
			inputWaveFileChooser_value = inputWavFileChooser.getAbsoluteFilePath();
			outputFileChooser_value = outputFileChooser.getAbsoluteFilePath();
			tmpDirChooser_value = tmpDirChooser.getAbsoluteFilePath();
		}

		/**
		 * 実行後処理
		 */
		@Override
		public void afterExecute() {

		}

		/**
		 * 実行可能かチェック
		 * 
		 * @return 可能ならtrue
		 */
		@Override
		public boolean canExecute() {
			// 日本語を含んでいると不可
			if (!FileNameUtils.isAsciiFileName(tmpDirChooser.getAbsoluteFilePath())) {
				// Rejects a temp directory path with non-ASCII characters, since non-ASCII inputs
				// are copied there.
				return false;
			}
			// Both input and output paths must be non-empty.
			if (inputWavFileChooser.getAbsoluteFilePath().equals("")//$NON-NLS-1$
					|| outputFileChooser.getAbsoluteFilePath().equals("")) {//$NON-NLS-1$
				return false;
			}
			return true;
		}

		/**
		 * 実行の直接キャンセル
		 */
		@Override
		public void cancelExecuting() {

		}
	}

	/**
	 * ファイル選択クラス。 ファイルが選択されたらボタンが押下可能のようにする。
	 * 
	 */
	public class FileSelected implements FileStatusChangeListener {

		/**
		 * ファイルが追加されたらボタンの状態を更新する。
		 * 
		 * {@inheritDoc}
		 */
		public void addList(FileStatusChangeEvent event) {
			wavToMidiExecuter.updateControlSwitch();
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeList(FileStatusChangeEvent event) {
			wavToMidiExecuter.updateControlSwitch();
		}
	}

	/**
	 * ファイル名伝播
	 * 
	 */
	public class ExportFileSet implements FileStatusChangeListener {

		/**
		 * 拡張子を書き換えて出力先に追加する
		 * 
		 * {@inheritDoc}
		 */
		public void addList(FileStatusChangeEvent event) {
			// Example: choosing /data/song.wav proposes /data/song.mid. An empty path only
			// refreshes the button.
			String path = event.getFilePath();
			// 指定なければ無視
			if (!path.equals("")) {//$NON-NLS-1$
				File src = new File(path);
				String exportPath = FileNameUtils.getChangedExtensionName(src, "mid");//$NON-NLS-1$
				if (!new File(exportPath).exists()) {
					outputFileChooser.setFilePath(exportPath);
				}
			}
			wavToMidiExecuter.updateControlSwitch();
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeList(FileStatusChangeEvent event) {

		}
	}
}
