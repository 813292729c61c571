/*
 * JFace dialog for editing FTP connection settings: name, host, user, password, directory and
 * port. createDialogArea fills a two-column grid of labels and text fields from the dialog's own
 * FTPInfo. okPressed writes the fields back into that same object before closing. So setFtpInfo
 * has to run before the dialog opens, and getFtpInfo is read after it returns OK.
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

public class FTPInfoDialog extends Dialog {
	
	/**
	 * Owned by the dialog: setFtpInfo passes values through copyValue into this object instead of
	 * replacing the reference, and getFtpInfo returns this same instance.
	 */
	private FTPInfo ftpInfo=new FTPInfo();
	
	private Text connectionName;

	private Text dir;

	private Text userName;

	private Text password;

	private Text hostName;

	private Text port;

	protected FTPInfoDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {
		
		Composite composite=(Composite)super.createDialogArea(parent);
	
		
		composite.setLayout(new GridLayout(2,false));
		
		createLabel(composite, Messages.getString("ftpInfo.connection_name"));
		connectionName=new Text(composite,SWT.SINGLE);
		connectionName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		connectionName.setText(ftpInfo.getName());
		
		
		
		createLabel(composite, Messages.getString("ftpInfo.host"));
		hostName=new Text(composite,SWT.SINGLE);
		hostName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hostName.setText(ftpInfo.getHost());
		
		
	
		createLabel(composite, Messages.getString("ftpInfo.user"));
		userName=new Text(composite,SWT.SINGLE);
		userName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userName.setText(ftpInfo.getUser());
		
	
		createLabel(composite, Messages.getString("ftpInfo.password"));
		

		// SWT.PASSWORD masks the typed characters.
		password=new Text(composite,SWT.PASSWORD);
		password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		password.setText(ftpInfo.getPassword());
	
		createLabel(composite, Messages.getString("ftpInfo.dir"));
		dir=new Text(composite,SWT.SINGLE);
		dir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dir.setText(ftpInfo.getDir());

		createLabel(composite, Messages.getString("ftpInfo.port"));
		port=new Text(composite,SWT.SINGLE);
		port.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A port of 0 is shown as an empty field rather than the digit 0.
		if(ftpInfo.getPort()!=0){
			port.setText(""+ftpInfo.getPort());
		}
		return composite;
	}
	protected void okPressed() {
		// The fields are read before close(), which disposes the dialog's widgets, so reading them
		// after it would fail.
		setReturnCode(OK);

		ftpInfo.setName(connectionName.getText());
		ftpInfo.setHost(hostName.getText());
		ftpInfo.setUser(userName.getText());
		ftpInfo.setPassword(password.getText());
		ftpInfo.setDir(dir.getText());
		try{
		// An empty or non-numeric port throws NumberFormatException, which is caught and ignored,
		// so the earlier port value stays. A blank field shown for port 0 therefore keeps 0.
		ftpInfo.setPort(Integer.parseInt(port.getText()));
		}catch (Exception e) {
	
		}
		close();
	}

	private void createLabel(Composite parent, String label) {
		Label userLabel = new Label(parent, SWT.NONE);
		userLabel.setText(label);
	}

	
	protected void createButtonsForButtonBar(Composite parent) {
		// Cancel is the default button because its last argument is true. Cancelling leaves
		// ftpInfo as it was, since only okPressed writes to it.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, true);
	}

	public FTPInfo getFtpInfo() {
		return ftpInfo;
	}

	public void setFtpInfo(FTPInfo newInfo) {
		this.ftpInfo.copyValue(newInfo);
	}
	

}
