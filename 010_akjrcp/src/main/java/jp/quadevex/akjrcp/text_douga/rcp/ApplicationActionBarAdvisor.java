package jp.quadevex.akjrcp.text_douga.rcp;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the
 * actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Actions - important to allocate these only in makeActions, and then use them
	// in the fill methods.  This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private IWorkbenchAction exitAction;
	private IWorkbenchAction preference;
	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.
		// Registering also provides automatic disposal of the actions when
		// the window is closed.

				
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
		
		preference = ActionFactory.PREFERENCES.create(window);
		register(preference);
		
	}

	/**
	 * Menu ids come from IWorkbenchActionConstants so that plug-in contributions addressed to the
	 * file, window and help menu paths land in these menus. exitAction and preference must already
	 * exist, since makeActions runs first.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		
		MenuManager fileMenu = new MenuManager(Messages.getString("file"), IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
		menuBar.add(fileMenu);
		fileMenu.add(exitAction);

		MenuManager menu = new MenuManager(Messages.getString("window"), IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
		menuBar.add(menu);
		menu.add(preference);
		// "tools" is the menu path other contributions must use. Nothing is added to this menu, or
		// to the help menu, here.
		MenuManager toolsMenu = new MenuManager(Messages.getString("menu.tools"), "tools");
		menuBar.add(toolsMenu);
		MenuManager helpMenu = new MenuManager(Messages.getString("help"), IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
		menuBar.add(helpMenu);		
		
	}
	
}
