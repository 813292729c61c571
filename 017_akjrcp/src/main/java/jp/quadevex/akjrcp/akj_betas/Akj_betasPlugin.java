/*
 * Plug-in activator that keeps the running instance in a static field from construction until stop
 * and works out, at start, the folder this bundle is installed in. It also holds the process
 * printer that drop tabs take when they are built, forwards ffmpeg path lookups to FFMpegUI and
 * adds this application's perspective shortcuts to a page layout. Callers such as
 * BetasPreferenceInitializer reach it through getDefault, so they depend on the plug-in having
 * been constructed and not yet stopped.
 */
package jp.quadevex.akjrcp.akj_betas;

import java.io.File;

import jp.quadevex.akjrcp.dropsomething.DropsomethingPerspective;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.flvtools.basic.Perspective;
import jp.quadevex.akjrcp.flvtools.explorer.ExplorerPerspective;
import jp.quadevex.akjrcp.flvtools.search.SearchPerspective;
import jp.quadevex.akjrcp.psp.PSPPerspective;
import jp.quadevex.akjrcp.util.FFMpegShowStatusProcessPrinter;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;
import jp.quadevex.akjrcp.videotools.VideoToolsPerspective;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
@SuppressWarnings("restriction")
public class Akj_betasPlugin extends AbstractUIPlugin {

	public static Log log = LogFactory.getLog(Akj_betasPlugin.class);
	
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "jp.quadevex.akjrcp.akj_betas";

	
	
	// The shared instance
	private static Akj_betasPlugin plugin;
	
	/**
	 * Default printer for process output; DirectoryBasedDropSomething copies this reference in its
	 * constructor, so replacing it through setProcessPrinter reaches only tabs built afterwards.
	 */
	private SimpleProcessPrinter processPrinter = new FFMpegShowStatusProcessPrinter();

	/** folder holding FlowPlayer.swf (the FLV tab copies it beside its output) */
	public File flowPlayerDir;

	/**
	 * The constructor
	 */
	public Akj_betasPlugin() {

		// getDefault returns this instance from here on; stop sets it back to null.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so flowPlayerDir is null before start.
		flowPlayerDir = toPluginDir(this);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Akj_betasPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Joins the platform install location with plugins/<symbolic name>_<Bundle-Version>; for
	 * example a bundle jp.quadevex.akjrcp.akj_betas at version 1.0.0 gives
	 * <install>/plugins/jp.quadevex.akjrcp.akj_betas_1.0.0.
	 */
	private File toPluginDir(AbstractUIPlugin plugin){
		return new File(Platform.getInstallLocation().getURL().getPath(),
				"plugins/"
				+ plugin.getBundle().getSymbolicName()
				+ "_"
				+ plugin.getBundle().getHeaders().get("Bundle-Version")
		);
	}

	public SimpleProcessPrinter getProcessPrinter() {
		return processPrinter;
	}

	public void setProcessPrinter(SimpleProcessPrinter processPrinter) {
		this.processPrinter = processPrinter;
	}
	
	/**
	 * Static so a perspective factory can add the same six shortcuts to its own layout without
	 * holding the plug-in instance.
	 */
	public static void addPerspectiveShortcut(IPageLayout layout){
		layout.addPerspectiveShortcut(ExplorerPerspective.ID);
		layout.addPerspectiveShortcut(DropsomethingPerspective.ID);
		layout.addPerspectiveShortcut(PSPPerspective.ID);
		layout.addPerspectiveShortcut(VideoToolsPerspective.ID);
		layout.addPerspectiveShortcut(SearchPerspective.ID);
		layout.addPerspectiveShortcut(Perspective.ID);
	}

	/**
	 * This getter and the two below only forward to FFMpegUI, so the lookup rules live there.
	 */
	public String getFFmpeg() {
		return FFMpegUI.getFFmpeg();
	}

	public String getPureFFmpeg() {
		return FFMpegUI.getPureFFmpeg();
	}
	public String getFFmpegOrPureFFMpeg() {
		return FFMpegUI.getFFmpegOrPureFFMpeg();
	}
}
