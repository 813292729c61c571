// Stand-in for sun.misc.ServiceConfigurationError (removed in Java 9), named by jME 2.0-S1.
package sun.misc;

public class ServiceConfigurationError extends Error {
	private static final long serialVersionUID = 1L;

	public ServiceConfigurationError(String msg) {
		super(msg);
	}
}
