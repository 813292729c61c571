/*
 * Customizes workbench startup. preStartup prunes preference pages, the resource perspective and
 * selected action sets from the platform registries before any window opens. The created window
 * advisor builds each window, and postStartup switches the first window's page through two
 * perspectives so the application's own one is left active.
 */
package jp.quadevex.akjrcp.text_douga.rcp;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/**
 * This workbench advisor creates the window advisor and, on startup,
 * removes unwanted preference pages, perspectives and action sets.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * Returned by getInitialWindowPerspectiveId and also applied last in postStartup, so both the
	 * first window and the final switch use Perspective.ID.
	 */
	private static final String PERSPECTIVE_ID = Perspective.ID;
	
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	/**
	 * Runs before the first window opens, so the pruned pages, perspective and action sets never
	 * reach the menus or the preferences dialog; pages are matched by their full node id.
	 */
	public void preStartup() {
		String ignores[] = {"org.eclipse.ui.preferencePages.Workbench",
				"org.eclipse.update.internal.ui.preferences.MainPreferencePage",
				"jp.quadevex.akjrcp.flvtools.search.SearchPage",
				"jp.quadevex.akjrcp.flvtools.dvdstyler.DVDStylerPage",
				"jp.quadevex.akjrcp.dropsomething.FLVConvertPage",
				"jp.quadevex.akjrcp.flvtools.autoconvert.ExportSettingPage",
				"jp.quadevex.akjrcp.flvtools.basic.WMVSettingPage",
				"jp.quadevex.akjrcp.flvtools.basic.AVISettingPage",
				"jp.quadevex.akjrcp.flvtools.basic.MPEGSettingPage",
				"jp.quadevex.akjrcp.videotools.VideoToolsSettingPage",
				"jp.quadevex.akjrcp.psp.PSPSettingPage",
				"jp.quadevex.akjrcp.dropsomething.H264SettingPage",
		};
		for(int i=0;i<ignores.length;i++){
			WorkbenchPlugin.getDefault().getPreferenceManager().remove(ignores[i]);
		}
		IPerspectiveRegistry reg = WorkbenchPlugin.getDefault().getPerspectiveRegistry();
		IPerspectiveDescriptor resource = reg.findPerspectiveWithId("org.eclipse.ui.resourcePerspective");
		// The resource perspective may not be installed, so it is deleted only when the lookup
		// finds it.
		if(resource!=null){
			WorkbenchPlugin.getDefault().getPerspectiveRegistry().deletePerspective(resource);
		}
		
		ActionSetRegistry areg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		IActionSetDescriptor actionSets[] = areg.getActionSets();
		String ignoreactionsets[] = {
			"org.eclipse.ui.WorkingSetActionSet",
			"org.eclipse.ui.NavigateActionSet",
			"org.eclipse.ui.actionSet.keyBindings",
			"org.eclipse.update.ui.softwareUpdates",
			"akj_betas.actionSet",			
		};
		// Each registered action set is compared with every ignored id, and a match removes its
		// declaring extension from the registry, passing that descriptor as the object to drop.
		for(int i=0;i<actionSets.length;i++){
			for(int j=0;j<ignoreactionsets.length;j++){
				if(actionSets[i].getId().equals(ignoreactionsets[j])){
					IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
					System.out.println(actionSets[i]);
					areg.removeExtension(ext, new Object[] {actionSets[i]});
					
				}
			}
		}
	}

	/**
	 * The video tools perspective is activated first and PERSPECTIVE_ID second, so the latter
	 * stays visible; swapping the calls changes which one shows.
	 */
	public void postStartup() {
		setPerspective("jp.quadevex.akjrcp.videotools.VideoToolsPerspective");
		setPerspective(PERSPECTIVE_ID);
	}

	/**
	 * Ids missing from the registry are skipped, so a perspective from an absent plug-in causes no
	 * error.
	 */
	private void setPerspective(String id) {
		IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
		if(perspective!=null){
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(perspective);
		}
	}
}
