/*
 * Builds a tab that batch-runs GREYCstoration over dropped images, with a slider for each
 * restoration parameter and a combo of named presets. Choosing a preset parses its text into the
 * sliders, and moving a slider rewrites the combo text as an "Unknown" entry in the same format,
 * so the two stay in step. When a run starts, beforeConvert builds a fresh
 * DirectoryBasedGreycstorationExecuter from the folder options, the stored executable path and the
 * slider values; inconvert and cancelConvert then act on that executer. Per-file results go
 * through the nested listener, which asks about overwrites via the builder's
 * FileOverwriteControler.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.dropsomething.DirectoryBasedDropSomething;
import jp.quadevex.akjrcp.dropsomething.IDropSomething;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.ui.FileOverwriteControler;
import jp.quadevex.akjrcp.ui.SpinnerAndScale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class GreycstorationTabBuilder implements IDropSomething {

	public static Log log = LogFactory.getLog(GreycstorationTabBuilder.class);
	private FileOverwriteControler fileOverwriteControler;

	public void createTab(ViewPart part, CTabFolder tab) {
		CTabItem tabItem1 = new CTabItem(tab, SWT.NULL);
		tabItem1.setText(Messages.getString("greycstoration.tab_title"));
		GreycstorationTab ph = new GreycstorationTab(this, tab, SWT.NULL);
		tabItem1.setControl(ph);
		
		// The controller is assigned after the tab is built, but the listener reads it through the
		// builder only when an overwrite question comes up.
		fileOverwriteControler = new FileOverwriteControler(tab.getShell());
	}

	/**
	 * Uses the inherited samefolder, backup and directoryChooser widgets from
	 * DirectoryBasedDropSomething for the output-folder options.
	 */
	public static class GreycstorationTab extends DirectoryBasedDropSomething {
		private Composite controler;

		private Button beforeafter;

		private SpinnerAndScale alphaSAS;

		private SpinnerAndScale sigmaSAS;

		private SpinnerAndScale pSAS;

		private SpinnerAndScale aSAS;

		private SpinnerAndScale iterSAS;

		private SpinnerAndScale dtSAS;

		private CCombo preSets;

		private Label dragHere;
		/**
		 * Null until the first beforeConvert, then replaced on every run.
		 */
		private DirectoryBasedGreycstorationExecuter directoryBasedExecuter;

		/**
		 * Kept so FFMpegMonitor can reach the builder's overwrite controller.
		 */
		final GreycstorationTabBuilder builder;

		public GreycstorationTab(GreycstorationTabBuilder builder,
				Composite parent, int style) {
			super(parent, style);
			this.builder = builder;
		}

		/**
		 * updateStatus at the end reads the inherited samefolder and directoryChooser widgets, so
		 * createDirectoryInfo runs first.
		 */
		public Composite createControls(Composite parent) {
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayout(new GridLayout(1, true));
			createDirectoryInfo(composite);

			Composite advancedOption = new Composite(composite, SWT.NULL);
			advancedOption.setLayout(new RowLayout());
			beforeafter = new Button(advancedOption, SWT.CHECK);
			beforeafter.setText(Messages
					.getString("GreycstorationTab.before_after"));

			controler = new Group(composite, SWT.NULL);
			((Group)controler).setText("Restoration");
			controler.setLayout(new GridLayout(4, false));

			Akj_betasPlugin.getDefault().getPreferenceStore();
 
			{
				GridData preData = new GridData();
				// Spanning all four columns of the Group's grid gives the combo a row of its own.
				preData.horizontalSpan = 4;
				preSets = new CCombo(controler, SWT.NULL);
				// Every preset keeps the "-alpha … -sigma … -p … -a … -iter … -dt …" order because
				// presetChanged parses it with one regex; the leading name is absorbed by that
				// regex's opening ".*".
				preSets.add("Default\u30002.5.1 -restore -alpha 0.6 -sigma 1.1 -p 0.9 -a 0.15 -iter 1 -dt 40");
				preSets.add("Aki Natural v1 -restore -alpha 0.6 -sigma 1.1 -p 0.7 -a 0.15 -iter 1 -dt 50");
				preSets.add("Aki noise v1 -restore -alpha 0.6 -sigma 0.1 -p 0.7 -a 0.15 -iter 2 -dt 50");
				preSets.add("Aki Recommend v1 -restore -alpha 1.0 -sigma 2.5 -p 0.6 -a 0.6 -iter 1 -dt 75");
				preSets.add("Aki Fantasy v1 -restore -alpha 0.3 -sigma 1.1 -p 0.4 -a 0.05 -iter 1 -dt 252");
				preSets.select(0);
				preSets.setLayoutData(preData);
				preSets.addSelectionListener(new PreSetChange());
			}

			// One listener instance is shared by all six sliders.
			PreSetUpdate preSetUpdate = new PreSetUpdate();
			{
				createLabel(controler, Messages
						.getString("greycstoration.alpha"));
				alphaSAS = new SpinnerAndScale(controler, SWT.NULL);
				// Sliders hold integers; with one digit, selection 6 shows as 0.6, which is why
				// PreSetUpdate divides by 10.0 and presetChanged multiplies by 10.0.
				alphaSAS.setMaximum(1000);
				alphaSAS.setSelection(6);
				alphaSAS.setDigits(1);
				alphaSAS.addSelectionListener(preSetUpdate);
			}
			{
				createLabel(controler, Messages
						.getString("greycstoration.sigma"));
				sigmaSAS = new SpinnerAndScale(controler, SWT.NULL);
				sigmaSAS.setMaximum(1000);
				sigmaSAS.setSelection(11);
				sigmaSAS.setDigits(1);
				sigmaSAS.addSelectionListener(preSetUpdate);
			}
			{
				createLabel(controler, Messages.getString("greycstoration.p"));
				pSAS = new SpinnerAndScale(controler, SWT.NULL);
				// A maximum of 50 at one digit caps this slider at 5.0.
				pSAS.setMaximum(50);
				pSAS.setSelection(9);
				pSAS.setDigits(1);
				pSAS.addSelectionListener(preSetUpdate);
			}
			{
				createLabel(controler, Messages.getString("greycstoration.a"));
				aSAS = new SpinnerAndScale(controler, SWT.NULL);
				aSAS.setMaximum(100);
				aSAS.setSelection(15);
				// Two digits: selection 15 is 0.15, matching the /100.0 and *100.0 scaling in the
				// listener and parser.
				aSAS.setDigits(2);
				aSAS.addSelectionListener(preSetUpdate);
			}
			{
				createLabel(controler, Messages
						.getString("greycstoration.iter"));
				iterSAS = new SpinnerAndScale(controler, SWT.NULL);
				iterSAS.setMaximum(100);
				// iter and dt have no digits, so their selections pass through as plain integers.
				iterSAS.setMinimum(1);
				iterSAS.setSelection(1);
				iterSAS.addSelectionListener(preSetUpdate);
			}
			{
				createLabel(controler, Messages.getString("greycstoration.dt"));
				dtSAS = new SpinnerAndScale(controler, SWT.NULL);
				dtSAS.setMaximum(1000);
				dtSAS.setMinimum(0);
				dtSAS.setSelection(40);
				dtSAS.addSelectionListener(preSetUpdate);
			}

			dragHere = new Label(composite, 0);
			dragHere.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			setCanConvert(true);
			updateStatus();
			// Copies preset 0 into the sliders so the combo and sliders start in agreement.
			presetChanged();

			return composite;
		}

		public class PreSetUpdate implements SelectionListener {

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			/**
			 * Example: selections 6, 11, 9, 15, 1, 40 produce "Unknown -restore -alpha 0.6 -sigma
			 * 1.1 -p 0.9 -a 0.15 -iter 1 -dt 40", a string presetChanged can parse back.
			 */
			public void widgetSelected(SelectionEvent e) {
				double alpha = alphaSAS.getSelection()/10.0;
				double sigma = sigmaSAS.getSelection()/10.0;
				double p = pSAS.getSelection()/10.0;
				double a = aSAS.getSelection()/100.0;
				int iter = iterSAS.getSelection();
				int dt = dtSAS.getSelection();
				
				StringBuffer buf = new StringBuffer("Unknown ");
				buf.append("-restore ");
				buf.append("-alpha ").append(alpha).append(" ");
				buf.append("-sigma ").append(sigma).append(" ");
				buf.append("-p ").append(p).append(" ");
				buf.append("-a ").append(a).append(" ");
				buf.append("-iter ").append(iter).append(" ");
				buf.append("-dt ").append(dt);
				
				preSets.setText(buf.toString());
			}
			
		}
		/**
		 * Default selection (Enter in the combo's text field) also reparses, so parameter text
		 * typed by hand reaches the sliders as well.
		 */
		public class PreSetChange implements SelectionListener {

			public void widgetDefaultSelected(SelectionEvent e) {
				presetChanged();
			}

			public void widgetSelected(SelectionEvent e) {
				presetChanged();
			}

		}

		/**
		 * Text that doesn't match the whole pattern leaves the sliders as they are, and a captured
		 * value that isn't a number makes the parse calls throw. Example: the "Aki Recommend v1"
		 * preset gives alpha 1.0*10 = 10 and sigma 2.5*10 = 25; the int casts drop any fraction.
		 */
		public void presetChanged() {
			String value = preSets.getText();
			Pattern restro = Pattern
					.compile(".*-alpha (.*) -sigma (.*) -p (.*) -a (.*) -iter (.*) -dt (.*$)");
			Matcher match = restro.matcher(value);
			if (match.matches()) {
				int alpha = (int) (Double.parseDouble(match.group(1))*10.0);
				int sigma =(int) (Double.parseDouble(match.group(2))*10.0);
				int p = (int) (Double.parseDouble(match.group(3))*10.0);
				int a = (int) (Double.parseDouble(match.group(4))*100.0);
				int iter = Integer.parseInt(match.group(5));
				int dt = Integer.parseInt(match.group(6));
				alphaSAS.setSelection(alpha);
				sigmaSAS.setSelection(sigma);
				pSAS.setSelection(p);
				aSAS.setSelection(a);
				iterSAS.setSelection(iter);
				dtSAS.setSelection(dt);
			}
		}

		/**
		 * Depends on beforeConvert having created the executer; each call hands it a one-element
		 * array.
		 */
		public void inconvert(File file) {
			directoryBasedExecuter.execute(new File[] { file });
		}

		/**
		 * Does nothing while no executer exists; the export folder is passed only when output is
		 * not written next to the source.
		 */
		private void setDirectoryBasedSetting() {
			if (directoryBasedExecuter != null) {
				directoryBasedExecuter.setSameDirectory(samefolder
						.getSelection());
				 directoryBasedExecuter.setBackup(backup.getSelection());

				if (!samefolder.getSelection()) {
					directoryBasedExecuter.setExportDir(directoryChooser
							.getAbsoluteFilePath());
				}
			}
		}

		public void beforeConvert() {
			// The executer must exist before setDirectoryBasedSetting, which otherwise skips every
			// setting.
			directoryBasedExecuter = new DirectoryBasedGreycstorationExecuter();
			setDirectoryBasedSetting();
			directoryBasedExecuter.setExecuteListener(new FFMpegMonitor());

			String greycstorationPath = Akj_betasPlugin
					.getDefault().getPreferenceStore().getString(
							GreycstorationPage.GREYCSTORATION_PATH);
			RestorationSetting restorationSetting = new RestorationSetting(
					greycstorationPath);
			directoryBasedExecuter.setRestorationSetting(restorationSetting);
			// The combo text, preset name or "Unknown" line, is passed along as the run's label.
			directoryBasedExecuter.setSettingLabel(preSets.getText());
			// alpha, sigma, a and p are read with getDigitedSelection, while iter and dt use the
			// raw integer selection.
			restorationSetting.setAlpha(alphaSAS.getDigitedSelection());
			restorationSetting.setSigma(sigmaSAS.getDigitedSelection());
			restorationSetting.setA(aSAS.getDigitedSelection());
			restorationSetting.setP(pSAS.getDigitedSelection());
			
			restorationSetting.setIter(iterSAS.getSelection());
			restorationSetting.setDt(dtSAS.getSelection());

			directoryBasedExecuter.setCreateCompareImage(beforeafter.getSelection());
		}
		public void afterConvert() {

		}

		public class FFMpegMonitor implements DirectryBasedExecuterListener {

			public void beforeConvert() {

			}

			public void afterConvert() {

			}

			public void startConvert(File input) {
			}

			/**
			 * Writes "[complete:image]" followed by the output path to the plugin's process
			 * printer.
			 */
			public void endConvert(File target) {
				Akj_betasPlugin.getDefault().getProcessPrinter()
						.printOutput(
								new StringBuffer("[complete:image]").append(
										target.getAbsolutePath()).toString());
			}

			/**
			 * Writes "[faild:image]", then the message, a comma and the input path, to the same
			 * printer.
			 */
			public void faildConvert(File input, String message) {
				Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
						new StringBuffer("[faild:image]").append(message).append(",").append(input.getAbsolutePath())
								.toString());

			}

			public void printProcess(String message) {
				System.out.println(message);
			}

			/**
			 * Delegates to the controller that createTab stored on the builder.
			 */
			public boolean askOverwrite(File output) {
				return FileOverwriteControler.askOverwrite(builder.fileOverwriteControler, output);
			}

		}

		private void createLabel(Composite composite, String text) {
			Label label = new Label(composite, SWT.NULL);
			label.setText(text);
		}

		/**
		 * Conversion is refused whenever the stored path names no existing file, whatever the
		 * folder settings are.
		 */
		public boolean isCanConvert() {
			String exePath = Akj_betasPlugin.getDefault()
					.getPreferenceStore().getString(
							GreycstorationPage.GREYCSTORATION_PATH);
			if (!new File(exePath).exists()) {
				return false;
			}
			return super.isCanConvert();
		}

		/**
		 * Needs the executer that beforeConvert created.
		 */
		public void cancelConvert() {
			directoryBasedExecuter.cancel();

		}

		/**
		 * The error state covers output that is not written beside the sources with no folder
		 * chosen; either way the result also sets whether conversion may start.
		 */
		public void updateStatus() {

			if (samefolder.getSelection() == false
					&& directoryChooser.getFile() == null) {

				setErrorMessage(Messages
						.getString("dropsomething.choose_folder"));
				setCanConvert(false);

			} else {
				setMessage(Messages.getString("dropsomething.drag_folder"));
				setCanConvert(true);
			}
		}

		/**
		 * Both setters skip silently until createControls has made the label; messages show in
		 * green, errors in red.
		 */
		public void setMessage(String text) {
			if (dragHere != null) {
				dragHere.setForeground(new Color(null, 64, 255, 64));
				dragHere.setText(text);
			}
		}

		public void setErrorMessage(String text) {
			if (dragHere != null) {
				dragHere.setForeground(new Color(null, 255, 0, 0));
				dragHere.setText(text);
			}
		}

	}

}
