/*
 * Opens a resizable window with an embedded browser and plays one file by writing FlowPlayer HTML
 * into it.
 */
package jp.quadevex.akjrcp.flvtools.explorer;

import java.io.File;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.util.FlowPlayerHtml;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * A window showing FlowPlayer.swf playing one FLV file.
 */
public class FlowPlayerShell {
	private Shell shell;
	private Browser browser;

	public FlowPlayerShell(Shell parent) {
		shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		shell.setSize(340, 300);
		browser = new Browser(shell, SWT.NONE);
	}

	public Shell getShell() {
		return shell;
	}

	public void openFLVFile(File file) {
		shell.setText(file.getName());
		File swfDir = Akj_betasPlugin.getDefault().flowPlayerDir;
		// The base tag makes relative URLs in the page resolve against the plugin's FlowPlayer
		// folder; when there is no folder, the page is written without a base.
		String base = swfDir != null ? "<base href=\"" + swfDir.toURI() + "\">\n" : "";
		browser.setText(base + new FlowPlayerHtml(file.toURI().toString(), null).toHTML());
		shell.open();
	}
}
