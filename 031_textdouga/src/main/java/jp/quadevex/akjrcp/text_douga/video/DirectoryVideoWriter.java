/*
 * Writes each frame it is given as a numbered JPEG in an export directory. It counts frames in the
 * inherited writed field against maxFrame; close has nothing to release.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import jp.quadevex.akjrcp.text_douga.VideoData;
import jp.quadevex.akjrcp.util.image.ImageUtils;

public class DirectoryVideoWriter extends AbstractVideoWriter {
	private File exportDir;




	public DirectoryVideoWriter(File exportDir, File workingDir) {
		super();
		this.exportDir = exportDir;
		this.setWorkingDir(workingDir);

	}
	private String exportHeader="";
	public File getExportDir() {
		return exportDir;
	}



	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}




	@Override
	public boolean writeFrame(VideoData videoData, BufferedImage image) throws IOException{
		// File numbers start at 1 because writed+1 is used before the increment.
		File imageFile=new File(exportDir,TextDougaVideoUtils.toFileName(exportHeader,writed+1, 5, "jpg"));
		ImageUtils.writeJpegWithQuality(image, imageFile, 1);
		writed++;
		// Returns true once the count reaches maxFrame. With maxFrame 0 the count never equals it,
		// so the method never returns true.
		if(writed==maxFrame){
			return true;
		}else{
			return false;
		}

	}
	@Override
	public void close() throws IOException {
	}


}
