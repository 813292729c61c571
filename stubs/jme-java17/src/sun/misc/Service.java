// Stand-in for sun.misc.Service, which Java 9 removed and jME 2.0-S1's DisplaySystem still calls.
// Put into module jdk.unsupported at start: java --patch-module jdk.unsupported=<classes of this>.
package sun.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/** Instances of the classes named in META-INF/services/<service> on the class path. */
public final class Service {
	public static <S> Iterator<S> providers(Class<S> service) {
		List<S> list = new ArrayList<S>();
		try {
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			Enumeration<URL> e = cl.getResources("META-INF/services/" + service.getName());
			while (e.hasMoreElements()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(e.nextElement().openStream(), "UTF-8"));
				for (String line; (line = r.readLine()) != null;) {
					line = line.replaceAll("#.*", "").trim();
					if (line.length() > 0) {
						// Builds every provider at once, unlike the JDK's lazy iterator.
						list.add(service.cast(Class.forName(line, true, cl).getDeclaredConstructor().newInstance()));
					}
				}
				r.close();
			}
		} catch (Exception ex) {
			throw new ServiceConfigurationError(ex.toString());
		}
		return list.iterator();
	}
}
