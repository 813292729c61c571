/*
 * Mutable holder of one FTP site's name, host, user, password, directory and port, with every
 * string starting empty.
 */
package jp.quadevex.akjrcp.util;

/**
 * One FTP connection setting.
 */
public class FTPInfo {
	private String name = "";
	private String host = "";
	private String user = "";
	private String password = "";
	private String dir = "";
	/**
	 * Zero is treated as no port, and toLabel then leaves the ":port" part out.
	 */
	private int port;

	/**
	 * Copies every field from info, replacing this object's values.
	 */
	public void copyValue(FTPInfo info) {
		name = info.getName();
		host = info.getHost();
		user = info.getUser();
		password = info.getPassword();
		dir = info.getDir();
		port = info.getPort();
	}

	public String toLabel() {
		// Example: name "s", user "u", host "h", port 21 and dir "/pub" give "s (u@h:21/pub)".
		return name + " (" + user + "@" + host + (port != 0 ? ":" + port : "") + dir + ")";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
