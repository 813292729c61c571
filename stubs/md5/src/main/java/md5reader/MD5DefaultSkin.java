// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package md5reader;

import java.net.URL;

import model.Skin;

/**
 * Texture name = prefix + shader + suffix per layer (0 = default, 1 = detail), looked up through
 * the class loader. Layer 0 defaults to no prefix and ".tga"; layer 1 is off until set.
 */
public class MD5DefaultSkin implements Skin {

	private ClassLoader classLoader = MD5DefaultSkin.class.getClassLoader();

	private String[] prefix = { "", null };

	private String[] suffix = { ".tga", null };

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setPrefix(int layer, String value) {
		prefix[layer] = value;
	}

	public void setSuffix(int layer, String value) {
		suffix[layer] = value;
	}

	public int getLayerCount() {
		return prefix.length;
	}

	public URL getTexture(int layer, String shader) {
		if (prefix[layer] == null && suffix[layer] == null) {
			return null;
		}
		String p = prefix[layer] == null ? "" : prefix[layer];
		String s = suffix[layer] == null ? "" : suffix[layer];
		return classLoader.getResource(p + (shader == null ? "" : shader) + s);
	}
}
