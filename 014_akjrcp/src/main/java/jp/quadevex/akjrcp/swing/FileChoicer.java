/*
 * Labelled panel with a read-only path field and Browse and Reset buttons; subclasses implement
 * fileChanged to react to the chosen file. Browse opens a dialog that starts in dir and is
 * filtered by fileFilter, both read at click time from the setters. On approval it shows the
 * absolute path and passes it to fileChanged. Reset clears the field and passes an empty string.
 */
package jp.quadevex.akjrcp.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import jp.quadevex.akjrcp.motiontools.PoseEditor;

import org.apache.commons.lang.SystemUtils;

/**
 * ファイル選択用コンポーネント。
 * @see java.awt.FlowLayout
 */
public abstract class FileChoicer extends JPanel{
	private JTextField text;
	private Frame frame;
	private FileFilter fileFilter;
	private String dir;

	/**
	 * コンストラクタ。
	 * @param label 選択するファイルの種類
	 */
	public FileChoicer(String label){
		setLayout(new FlowLayout());
		add(new JLabel(label));
		text = new JTextField();
		// Read-only, so only the dialog or Reset changes the shown path.
		text.setEditable(false);
		text.setColumns(12);
		add(text);
		JButton browse = new JButton(Messages.getString("Browse"));
		browse.addActionListener(new PoseEditor.ErrorCatchingGLActionListener(){
			@Override
			public void doGLAction(ActionEvent e) {
				if(FileChoicer.this.frame == null){
					FileChoicer.this.frame = new Frame();
				}
				String dir = "";
				if(FileChoicer.this.dir != null){
					dir = FileChoicer.this.dir;
				}
				JFileChooser chooser = new JFileChooser(dir);
				// The filter is added only when one was set and the running Java version number
				// exceeds 1.6; otherwise the dialog keeps its default filters.
				if(FileChoicer.this.fileFilter != null && SystemUtils.JAVA_VERSION_FLOAT > 1.6)
					chooser.addChoosableFileFilter(FileChoicer.this.fileFilter);
				// The dialog is parented to the clicked button; cancelling or closing it leaves
				// both the field and the subclass unchanged.
				if(chooser.showOpenDialog((Component)e.getSource())==JFileChooser.APPROVE_OPTION){
					File file = chooser.getSelectedFile();
					if(file != null){
						FileChoicer.this.text.setText(file.getAbsolutePath());
						FileChoicer.this.fileChanged(file.getAbsolutePath());
					}
				}
			}
		});
		add(browse);
		JButton reset = new JButton(Messages.getString("Reset"));
		reset.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				FileChoicer.this.text.setText("");
				// The empty name tells the subclass that the selection was cleared.
				fileChanged("");
			}
		});
		add(reset);
	}

	/**
	 * ファイルが選択されたときに呼び出されます。
	 * 呼び出し時にパラメータの読み込みを行ってください。
	 * @param name 選択されたファイルのファイル名
	 */
	protected abstract void fileChanged(String name);

	/**
	 * ファイル選択ダイアログのデフォルトのディレクトリを取得します。
	 * @return デフォルトのディレクトリ
	 */
	public String getDir() {
		return dir;
	}

	/**
	 * ファイル選択ダイアログのデフォルトのディレクトリを設定します。
	 * @param dir デフォルトのディレクトリ
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * ファイルフィルタを取得します。
	 * @return ファイルフィルタ
	 */
	public FileFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * ファイルフィルタを設定します。
	 * @param fileFilter ファイルフィルタ
	 */
	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
}
