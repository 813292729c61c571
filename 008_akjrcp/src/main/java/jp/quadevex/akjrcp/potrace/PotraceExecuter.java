/*
 * Builds, for each input file of a directory-based batch, an ordered list of commands that may run
 * mkbitmap, may then run potrace, and end with a file in the requested output format. An input not
 * already in a bitmap format that potrace reads is first re-encoded as a temporary BMP. Every
 * temporary file is recorded so inFinallyAction can delete it. setGenericParameters switches the
 * two tools on, and the same GenericParameters object supplies each tool's options; toCommand
 * writes P or b into it before building potrace's arguments.
 */
package jp.quadevex.akjrcp.potrace;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.ui.GenericParameters;
import jp.quadevex.akjrcp.util.ColorUtils;
import jp.quadevex.akjrcp.util.directorybased.DirectoryBasedCommand;
import jp.quadevex.akjrcp.util.directorybased.DirectoryBasedCommandExecuter;
import jp.quadevex.akjrcp.util.directorybased.DirectoryBasedRuntimeCommand;
import jp.quadevex.akjrcp.util.directorybased.PbmToImageCommand;
import jp.quadevex.akjrcp.util.directorybased.PgmToImageCommand;
import jp.quadevex.akjrcp.util.directorybased.PostScriptToImageCommand;
import jp.quadevex.akjrcp.util.directorybased.RenameCommand;

public class PotraceExecuter extends DirectoryBasedCommandExecuter {

	/**
	 * Option map read by MkBitmapUtils and PotraceUtils. toCommand writes P or b into it, and
	 * those entries stay set after the call.
	 */
	private GenericParameters genericParameters;
	private String mkBitmapPath;
	private String potracePath;
	private boolean execMkbitmap;
	private boolean execPotrace;
	/**
	 * Temporary BMP, PBM and PS files created while building commands, all removed by
	 * inFinallyAction.
	 */
	private List<File> temporaryFiles = new ArrayList<File>();
	private File finalExported;
	/**
	 * When true, the decoded original image is passed to the PostScript renderer along with the
	 * traced lines.
	 */
	private boolean mixImage;
	/**
	 * Hex color string, converted with ColorUtils.hexToInt into the background of the rendered
	 * image.
	 */
	private String bgColor = "#ffffff";
	private float imageTransparent = 1.0f;
	private float lineTransparent = 1.0f;
	private int blur = 1;

	/**
	 * return image transparent value
	 * @return
	 */
	public float getImageTransparent() {
		return imageTransparent;
	}

	/**
	 * set image transparent valud
	 * @param imageTransparent
	 */
	public void setImageTransparent(final float imageTransparent) {
		this.imageTransparent = imageTransparent;
	}

	/**
	 * return line transparent value
	 * @return
	 */
	public float getLineTransparent() {
		return lineTransparent;
	}

	/**
	 * set line transparent value
	 * @param lineTransparent
	 */
	public void setLineTransparent(final float lineTransparent) {
		this.lineTransparent = lineTransparent;
	}	

	/**
	 * return true if execute mkbitmap
	 * @return
	 */
	public boolean isExecMkbitmap() {
		return execMkbitmap;
	}

	/**
	 * set exec mkbitmap
	 * @param execMkbitmap
	 */
	public void setExecMkbitmap(final boolean execMkbitmap) {
		this.execMkbitmap = execMkbitmap;
	}

	/**
	 * return true if execute potrace
	 * @return
	 */
	public boolean isExecPotrace() {
		return execPotrace;
	}

	/** 
	 * set execute potrace
	 * @param execPotrace
	 */
	public void setExecPotrace(boolean execPotrace) {
		this.execPotrace = execPotrace;
	}	

	/**
	 * @return the potracePath
	 */
	public String getPotracePath() {
		return potracePath;
	}

	/**
	 * @param potracePath the potracePath to set
	 */
	public void setPotracePath(final String potracePath) {
		this.potracePath = potracePath;
	}

	
	
	/**
	 * Deletes every recorded temporary file. Null entries are skipped and a failed delete is
	 * ignored.
	 */
	@Override
	protected void inFinallyAction(final File input, final File output) {
		for(int i=0;i<temporaryFiles.size();i++){
			File tmp = temporaryFiles.get(i);
			if(tmp!=null){
				tmp.delete();
			}
		}
	}
	
	/**
	 * A nonzero exit code is only logged as a warning here, and no exception is thrown.
	 */
	@Override
	protected void processReturnValue(final int returnValue) {
		if(returnValue!=0){
			log.warn("error-exit:"+returnValue);
		}
	}
	

	
	
	/**
	 * Checks for the .bmp, .pbm, .pgm and .ppm extensions, ignoring case. Any other input is
	 * re-encoded to BMP first.
	 */
	private boolean isSupportedInput(final String input) {
		if (input.toLowerCase().endsWith(".bmp")) {
			return true;
		}
		if (input.toLowerCase().endsWith(".pbm")) {
			return true;
		}
		if (input.toLowerCase().endsWith(".pgm")) {
			return true;
		}
		if (input.toLowerCase().endsWith(".ppm")) {
			return true;
		}
		return false;
	}

	@Override
	protected DirectoryBasedCommand[] toCommand(final File input,
			final File output) {

		List<DirectoryBasedCommand> cList = new ArrayList<DirectoryBasedCommand>();
		
		// Width and height stay 0 when ImageIO cannot decode the input, and those zeros reach the
		// page size and render size set below.
		int width = 0;
		int height = 0;
		BufferedImage bimage = null;
		try {
			bimage = ImageIO.read(input);
			// ImageIO returns null for formats it cannot read
			if (bimage != null) {
				width = bimage.getWidth();
				height = bimage.getHeight();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			// A read failure returns null instead of a command list.
			return null;
		}

		//convert intput to bitmap
		File bmpFile;
		if (!isSupportedInput(input.getName())) {
			try {
				bmpFile = File.createTempFile("tmp", ".bmp");
				// The temp file is registered before the null check, so it is in the list that
				// inFinallyAction deletes even when null is returned.
				this.temporaryFiles.add(bmpFile);
				if(bimage==null){
					log.warn("input image is null");
					return null;
				}
				// Drawing into a TYPE_INT_RGB copy gives the BMP writer a plain RGB image and
				// drops any alpha channel.
				BufferedImage tmpImage = new BufferedImage(
						bimage.getWidth(),
						bimage.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				tmpImage.getGraphics().drawImage(bimage,0,0,null);
				ImageIO.write(tmpImage, "bmp", bmpFile);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			bmpFile = input;
		}

		File potraceInput;
		// mkbitmap writes to a temporary PBM, which becomes potrace's input when potrace also
		// runs.
		if (this.execMkbitmap) {
			try {
				potraceInput = File.createTempFile("tmp", ".pbm");
				this.temporaryFiles.add(potraceInput);
				// 変換コマンドの追加
				String[] mkCommand = MkBitmapUtils.toCommand(this.mkBitmapPath, this.genericParameters, bmpFile.getAbsolutePath(), potraceInput.getAbsolutePath());
				cList.add(new DirectoryBasedRuntimeCommand("mkbitmap", mkCommand));
				
				String scale = (String)this.genericParameters.getParameters().get("MKBITMAP_s");
				int ss = 1;
				if (!scale.equals("")) {
					ss = (int)Double.parseDouble(scale);
				}
				
				// Without potrace, the mkbitmap result is the final output. png, jpg and bmp are
				// rendered as images, read as PGM when the MKBITMAP_g key is set and as PBM
				// otherwise; any other extension is moved into place by RenameCommand.
				if(!this.execPotrace){
					if(this.outputExtension.equals("png")||
						this.outputExtension.equals("jpg")||
						this.outputExtension.equals("bmp")){
						
						if(this.genericParameters.getParameters().get("MKBITMAP_g")!=null){
							cList.add(new PgmToImageCommand(potraceInput,output,this.outputExtension));
						}else{
							cList.add(new PbmToImageCommand(potraceInput,output,this.outputExtension));
						}
					}else{
						cList.add(new RenameCommand(potraceInput, output));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			potraceInput = bmpFile;
		}
		
		// create command to run potrace
		if (this.execPotrace) {
			try {
				// Raster outputs take two steps. potrace first writes a temporary PostScript file
				// whose page is the input's pixel size, such as 640x480. PostScriptToImageCommand
				// then renders it to the output with the transparencies, background, blur and size
				// set here.
				if(this.outputExtension.equals("png")||
					this.outputExtension.equals("jpg")||
					this.outputExtension.equals("bmp")){
					// if output is bitmap, change export format because potrace does not
					// directly support bitmap export
					
					this.genericParameters.set("P",width+"x"+height);

					this.finalExported = File.createTempFile("tmp", ".ps");
					this.temporaryFiles.add(this.finalExported);
					
					// create command for potrace
					String[] potraceCommand = PotraceUtils.toCommand(this.potracePath, this.genericParameters, potraceInput.getAbsolutePath(), this.finalExported.getAbsolutePath());
					cList.add(new DirectoryBasedRuntimeCommand("potrace", potraceCommand));
					
					PostScriptToImageCommand command = new PostScriptToImageCommand(finalExported,
							output, outputExtension);
					// The original image reaches the renderer only when mixImage is set.
					if(mixImage){
						command.setImage(bimage);
					}
					command.setLineTransparent(lineTransparent);
					command.setImageTransparent(imageTransparent);
					command.setBackgroundColor(ColorUtils.hexToInt(this.bgColor));
					command.setBlur(this.blur);
					command.setWidth(width);
					command.setHeight(height);
					cList.add(command);

				}else{
					// Maps ps, eps, svg, pdf and pgm to potrace backends, and any other extension
					// falls back to postscript. potrace then writes straight to the output file.
					String backend = "postscript";
					if(this.outputExtension.equals("ps")){
						backend = "postscript";
					}else if(this.outputExtension.equals("eps")){
						backend = "eps";
					}else if(this.outputExtension.equals("svg")){
						backend = "svg";
					}else if(this.outputExtension.equals("pdf")){
						backend = "pdf";
					}else if(this.outputExtension.equals("pgm")){
						backend = "pgm";
					}
					this.genericParameters.set("b",backend);
					
					String[] potraceCommand = PotraceUtils.toCommand(
							this.potracePath, this.genericParameters, 
							potraceInput.getAbsolutePath(), 
							output.getAbsolutePath());
					cList.add(new DirectoryBasedRuntimeCommand("potrace", potraceCommand));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// With potrace off, finalExported points at the mkbitmap output, or at the bitmap
			// input when neither tool runs. In that last case the returned list is empty.
			this.finalExported = potraceInput;
		}

		return cList.toArray(new DirectoryBasedCommand[cList.size()]);
	}



	

	@Override
	protected void afterExecuteCommand(DirectoryBasedCommand command) {
	}

	@Override
	protected void beforeExecuteCommand(DirectoryBasedCommand command) {
	}

	/**
	 * @return the genericParameters
	 */
	public GenericParameters getGenericParameters() {
		return genericParameters;
	}

	/**
	 * @param genericParameters the genericParameters to set
	 */
	public void setGenericParameters(final GenericParameters genericParameters) {
		// The flags are only switched on, when MKBITMAP_USE or POTRACE_USE is present. A missing
		// key leaves the previous value, so an earlier true stays true.
		this.genericParameters = genericParameters;
		
		if(genericParameters.getParameters().get("MKBITMAP_USE")!=null){
			this.execMkbitmap = true;
		}
		if(genericParameters.getParameters().get("POTRACE_USE")!=null){
			this.execPotrace = true;
		}
		
	}

	/**
	 * @return the mkBitmapPath
	 */
	public String getMkBitmapPath() {
		return mkBitmapPath;
	}

	/**
	 * @param mkBitmapPath the mkBitmapPath to set
	 */
	public void setMkBitmapPath(final String mkBitmapPath) {
		this.mkBitmapPath = mkBitmapPath;
	}

	public boolean isMixImage() {
		return mixImage;
	}

	public void setMixImage(boolean mixImage) {
		this.mixImage = mixImage;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public int getBlur() {
		return blur;
	}

	public void setBlur(int bluar) {
		this.blur = bluar;
	}

	

}
