/*
 * First wizard page: hosts an editable file list that offers only MPEG names and hands the final
 * ordered files to the wizard through getFileList. The list widget is created in createControl and
 * takes the active workbench part's site as its input.
 */
package jp.quadevex.akjrcp.akj_betas.wizards;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.ui.EditableFileList;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * DVDStylerウィザードの最初のページ
 * ファイルリストを作成します。
 * </p>
 *
 */
public class FileListWizardPage extends WizardPage {

	private EditableFileList list;

	/**
	 * @param pageName
	 */
	protected FileListWizardPage(String pageName) {
		super(pageName);
		setTitle(Messages.getString("dvdstyler.export_filelist_title")); //$NON-NLS-1$
		setDescription(Messages.getString("dvdstyler.export_filelist_description")); //$NON-NLS-1$
	}

	/**
	 * コントローラから最終的な結果を取得します。
	 * @return
	 */
	public File[] getFileList()
	{
		// Valid only after createControl has created the list; DVDStylerExportWizard calls it in
		// performFinish.
		return list.getFileList();
	}

	/*
	 * （非 Javadoc）
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		list = new EditableFileList(parent,SWT.NONE);
		list.setFilenameFilter(new MPEG1FileNameFilter());

		// シングルトンから一番アクティブなパートを得て, そのサイトを入力に設定する.
		IWorkbenchPart part
			= PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.getActivePart();
		list.setInput(part.getSite());

		// とりあえず設定しておく。
		GridData data = new GridData(
				GridData.HORIZONTAL_ALIGN_FILL|
	            GridData.VERTICAL_ALIGN_FILL|
	            GridData.FILL_BOTH
				);
		list.getControl().setLayoutData(data);
		setControl(list.getControl());
	}
}
