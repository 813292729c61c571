/*
 * Boots the laid-out product in-process through EclipseStarter while a background thread polls for
 * the running workbench. Once the active page shows a perspective, the thread records the
 * perspective's id. It then opens each Tools menu entry on the UI thread, collecting the id of the
 * part that becomes active, and closes the workbench. Closing makes EclipseStarter.run return, and
 * the test then checks the exit result, the perspective and the view ids in menu order.
 */
package jp.quadevex.akjrcp.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the laid-out program as the launcher does, waits for the workbench window and closes it
 * as File > Exit does.
 */
public class StartIT {

	@Test
	public void workbenchOpensWithInitialPerspectiveAndExits() throws Exception {
		// Resolved against the working directory and made absolute so that the URIs below are
		// absolute too.
		File rcp = new File("target/rcp").getAbsoluteFile();
		Map<String, String> props = new HashMap<>();
		props.put("osgi.install.area", rcp.toURI().toString());
		props.put("osgi.configuration.area", new File(rcp, "configuration").toURI().toString());
		props.put("osgi.syspath", new File(rcp, "plugins").getPath());
		// A new temporary folder, so each run starts with an empty workspace.
		props.put("osgi.instance.area", Files.createTempDirectory("akj").toUri().toString());
		props.put("osgi.framework.useSystemProperties", "false");
		EclipseStarter.setInitialProperties(props);

		AtomicReference<String> perspective = new AtomicReference<>();
		List<String> views = new ArrayList<>();
		// Started before run, because run blocks this thread until the workbench closes.
		Thread closer = new Thread(() -> {
			try {
				perspective.set(closeWorkbench(views));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so a poller still waiting cannot keep the JVM alive after the test
		// ends.
		closer.setDaemon(true);
		closer.start();
		Object result = EclipseStarter.run(new String[] { "-consoleLog" }, null);
		assertEquals(Integer.valueOf(0), result);
		// Stays null if the poller gave up or threw, which makes this assertion fail.
		assertEquals("jp.quadevex.akjrcp.text_douga.rcp.Perspective", perspective.get());
		assertEquals(Arrays.asList("jp.quadevex.akjrcp.audiotools.WaveFormViewer", "jp.quadevex.akjrcp.audio.wavmix.WavJoinerViewer",
				"jp.quadevex.akjrcp.tools.WavToMidiViewer", "com.galtazo.akjbetas.jalleza.VsqToTxtViewer",
				"jp.quadevex.akjrcp.image.url2image.URLToImageViewer"), views);
	}

	/**
	 * Waits for the workbench window, reads its perspective, opens the views of the Tools menu (as
	 * clicks do, leaving out Show Log) and closes the workbench.
	 */
	private String closeWorkbench(List<String> views) throws Exception {
		// Polls every 200 ms up to 600 times, about 120 seconds, and then gives up with null.
		for (int i = 0; i < 600; i++) {
			Thread.sleep(200);
			// Null until the framework has started.
			BundleContext context = EclipseStarter.getSystemBundleContext();
			if (context == null) {
				continue;
			}
			for (Bundle bundle : context.getBundles()) {
				if (!"org.eclipse.ui.workbench".equals(bundle.getSymbolicName()) || bundle.getState() != Bundle.ACTIVE) {
					continue;
				}
				// Reached by reflection through the bundle's class loader, so the calls use the
				// classes of the running framework.
				Class<?> platformUI = bundle.loadClass("org.eclipse.ui.PlatformUI");
				if (!(Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null)) {
					continue;
				}
				Object workbench = platformUI.getMethod("getWorkbench").invoke(null);
				Object display = workbench.getClass().getMethod("getDisplay").invoke(workbench);
				AtomicReference<String> id = new AtomicReference<>();
				Method syncExec = display.getClass().getMethod("syncExec", Runnable.class);
				// SWT widgets may be touched only on the display thread; syncExec runs the block
				// there and waits for it to finish.
				syncExec.invoke(display, (Runnable) () -> {
					try {
						Object window = invoke(workbench, "getActiveWorkbenchWindow");
						Object page = invoke(window, "getActivePage");
						Object descriptor = invoke(page, "getPerspective");
						id.set((String) invoke(descriptor, "getId"));
						// A missing window, page or perspective gives null through invoke, so the
						// views are opened only once a perspective is shown.
						if (id.get() != null) {
							openToolsViews(window, views);
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				// The workbench is not ready yet, so the loop polls again after the next sleep.
				if (id.get() == null) {
					continue;
				}
				// Closing the workbench ends the application, which lets EclipseStarter.run return
				// in the test thread.
				syncExec.invoke(display, (Runnable) () -> {
					try {
						invoke(workbench, "close");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				return id.get();
			}
		}
		return null;
	}

	private static void openToolsViews(Object window, List<String> views) throws Exception {
		Object shell = invoke(window, "getShell");
		Object tools = null;
		// The mnemonic '&' is removed before comparing; if several items match, the last one is
		// used.
		for (Object item : (Object[]) invoke(invoke(shell, "getMenuBar"), "getItems")) {
			if ("Tools".equals(((String) invoke(item, "getText")).replace("&", ""))) {
				tools = invoke(item, "getMenu");
			}
		}
		// Loaded through the shell's class loader so that the type matches the one notifyListeners
		// expects.
		Class<?> event = shell.getClass().getClassLoader().loadClass("org.eclipse.swt.widgets.Event");
		Method notify = tools.getClass().getMethod("notifyListeners", int.class, event);
		notify.invoke(tools, 22, event.getConstructor().newInstance()); // SWT.Show fills the menu
		for (Object item : (Object[]) invoke(tools, "getItems")) {
			String text = (String) invoke(item, "getText");
			// Separators have empty text; any item whose text contains "Log" is skipped as well.
			if (text.isEmpty() || text.contains("Log")) {
				continue;
			}
			notify.invoke(item, 13, event.getConstructor().newInstance()); // SWT.Selection
			// The selected item is expected to make a view the active part; its site id is
			// recorded, so the list follows menu order.
			views.add((String) invoke(invoke(invoke(invoke(window, "getActivePage"), "getActivePart"), "getSite"), "getId"));
		}
	}

	/**
	 * A null target gives null, so a chain of calls on something missing ends in null instead of
	 * throwing.
	 */
	private static Object invoke(Object target, String name) throws Exception {
		if (target == null) {
			return null;
		}
		Method method = target.getClass().getMethod(name);
		// Without this, reflection cannot call public methods declared on non-public
		// implementation classes.
		method.setAccessible(true);
		return method.invoke(target);
	}
}
