// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

public class Model {
	private String name;

	public Model(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
