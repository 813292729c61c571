// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

import java.net.URL;

/** Finds the texture of a mesh (by its shader name) for a layer; null if none. */
public interface Skin {
	int getLayerCount();

	URL getTexture(int layer, String shader);
}
