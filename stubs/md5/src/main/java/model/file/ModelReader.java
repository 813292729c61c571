// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.file;

import java.io.IOException;
import java.io.InputStream;

import model.Model;

public interface ModelReader {
	void setProperty(String name, Object value);

	Model readModel(InputStream stream) throws IOException;
}
