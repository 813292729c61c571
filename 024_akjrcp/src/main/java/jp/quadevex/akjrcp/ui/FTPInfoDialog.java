/*
 * A JFace dialog that edits one FTPInfo through six text fields: connection name, host, user,
 * password, directory and port. The fields are filled from the dialog's own FTPInfo when the
 * dialog area is created, so setFtpInfo must be called before the dialog opens for those values to
 * show. Pressing OK writes the text back into that same FTPInfo and closes with OK, while Cancel
 * writes nothing.
 */
package jp.quadevex.akjrcp.ui;

import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.util.FTPInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * FTP接続情報を入力するダイアログ 
 */
public class FTPInfoDialog extends Dialog {

	/**
	 * Never replaced: setFtpInfo passes values to copyValue on this object, so getFtpInfo always
	 * returns this instance.
	 */
	private FTPInfo ftpInfo = new FTPInfo();
	private Text connectionName;
	private Text dir;
	private Text userName;
	private Text password;
	private Text hostName;
	private Text port;

	protected FTPInfoDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * 領域の作成.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Two columns give one row per label and text pair, so each createLabel call must come
		// right before its Text.
		composite.setLayout(new GridLayout(2, false));

		createLabel(composite, Messages.getString("ftpInfo.connection_name"));
		connectionName = new Text(composite, SWT.SINGLE);
		   connectionName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   connectionName.setText(ftpInfo.getName());

		createLabel(composite, Messages.getString("ftpInfo.host"));
		hostName = new Text(composite, SWT.SINGLE);
		   hostName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   hostName.setText(ftpInfo.getHost());

		createLabel(composite, Messages.getString("ftpInfo.user"));
		userName = new Text(composite, SWT.SINGLE);
		   userName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   userName.setText(ftpInfo.getUser());

		createLabel(composite, Messages.getString("ftpInfo.password"));
		// SWT.PASSWORD masks the typed characters.
		password = new Text(composite, SWT.PASSWORD);
		   password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   password.setText(ftpInfo.getPassword());

		createLabel(composite, Messages.getString("ftpInfo.dir"));
		dir = new Text(composite, SWT.SINGLE);
		   dir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   dir.setText(ftpInfo.getDir());

		createLabel(composite, Messages.getString("ftpInfo.port"));
		port = new Text(composite, SWT.SINGLE);
		   port.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		   // A port of 0 leaves the field empty instead of showing 0.
		   if(ftpInfo.getPort() != 0){
  		   	port.setText(""+ftpInfo.getPort());
		   }
		return composite;
	}

	protected void okPressed() {
		// Setting OK before close makes open() return OK.
		setReturnCode(OK);

		   ftpInfo.setName(connectionName.getText());
		   ftpInfo.setHost(hostName.getText());
		   ftpInfo.setUser(userName.getText());
		   ftpInfo.setPassword(password.getText());
		   ftpInfo.setDir(dir.getText());
		   // An empty or non-numeric port throws NumberFormatException, which is swallowed, so the
		   // port keeps its previous value while the other fields are still saved.
		   try{
			  ftpInfo.setPort(Integer.parseInt(port.getText()));
		   }catch(Exception ex){
		   		
		   }
		   close();
	}

	private void createLabel(Composite parent, String label) {
		Label userLabel = new Label(parent, SWT.NONE);
		userLabel.setText(label);
	}


	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		// Cancel is passed as the default button, so a default-button trigger such as Enter
		// cancels.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}



	/**
	 * @return Returns the ftpInfo.
	 */
	public FTPInfo getFtpInfo() {
		return ftpInfo;
	}
	/**
	 * @param newInfo The values to copy into the ftpInfo.
	 */
	public void setFtpInfo(FTPInfo newInfo) {
		// Values set after the dialog area exists do not appear in the fields, which read ftpInfo
		// only in createDialogArea.
		this.ftpInfo.copyValue(newInfo); 
	}
}
