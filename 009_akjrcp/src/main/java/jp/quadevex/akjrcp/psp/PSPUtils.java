package jp.quadevex.akjrcp.psp;

import java.io.File;

public class PSPUtils {

	/** 基準フォルダ名 */
	public static final String DIR_PSP   = "PSP";
	/** ビデオフォルダ名 */
	public static final String DIR_VIDEO = "VIDEO";
	/** メモリーカードピクチャフォルダ名 */
	public static final String DIR_PICTURE = "PICTURE";
	/** メモリーカードミュージックフォルダ名 */
	public static final String DIR_MUSIC = "MUSIC";

	/**
	 * The folders a PSP may be mounted at: those of the system property "psp.roots"
	 * (path-separator list, e.g. the memory stick's mount point), else the drive roots.
	 */
	public static File[] getRoots(){
		String roots = System.getProperty("psp.roots");
		if (roots == null || roots.length() == 0) {
			return File.listRoots();
		}
		String[] paths = roots.split(File.pathSeparator);
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			files[i] = new File(paths[i]);
		}
		return files;
	}

	/**
	 * 基準フォルダを検索します。
	 * @return 基準フォルダが存在するディレクトリを返します。無い場合null。
	 */
	public static File findPSPDrive(){
		// Roots are checked from the last one towards the front. The first root that has a PSP
		// directory wins.
		File[] roots = getRoots();
		for (int i = roots.length - 1; i >= 0; i--) {
			File tmp = new File(roots[i],DIR_PSP);
			if (tmp.exists() && tmp.isDirectory()) {
				// The parent of root/PSP is the root itself, so the caller gets the drive, not the
				// PSP folder.
				tmp = tmp.getParentFile();
				return tmp;
			}
		}
		return null;
	}

	/**
	 * ビデオフォルダを検索します。
	 * @return ビデオフォルダ。無い場合null。
	 */
	public static File findVideoFolder(){
		// The drive is searched again on every call, so the result follows whatever is mounted at
		// that moment. Null means either no drive was found or the folder is missing.
		File root = findPSPDrive();
		if(root != null){
			File dir = new File(root,DIR_VIDEO);
			if(dir.exists()) return dir;
		}
		return null;
	}

	/**
	 * メモリーカードピクチャフォルダを検索します。
	 * @return ピクチャフォルダ。無い場合null。
	 */
	public static File findPictureFolder(){
		File root = findPSPDrive();
		if(root != null){
			File dir = new File(root,DIR_PICTURE);
			if(dir.exists()) return dir;
		}
		return null;
	}


	/**
	 * メモリーカードミュージックフォルダを検索します。
	 * @return ミュージックフォルダ。無い場合null。
	 */
	public static File findMusicFolder(){
		File root = findPSPDrive();
		if(root != null){
			File dir = new File(root,DIR_MUSIC);
			if(dir.exists()) return dir;
		}
		return null;
	}


	/**
	 * ビデオフォルダが存在するかを確認します。
	 * @param pspDrive 基準フォルダ
	 * @return ビデオフォルダを持っていればtrue
	 */
	public static boolean existVideoFolder(File pspDrive){
		// pspDrive is expected to be the drive returned by findPSPDrive, not the PSP folder
		// itself. Only existence is checked, not whether the path is a directory.
		File videoFolder = new File(pspDrive, DIR_VIDEO);
		return videoFolder.exists();
	}

	/**
	 * ピクチャフォルダが存在するかを確認します。
	 * @param pspDrive 基準フォルダ
	 * @return ピクチャフォルダを持っていればtrue
	 */
	public static boolean existPictureFolder(File pspDrive){
		File videoFolder = new File(pspDrive, DIR_PICTURE);
		return videoFolder.exists();
	}

	/**
	 * ミュージックフォルダが存在するかを確認します。
	 * @param pspDrive 基準フォルダ
	 * @return ミュージックフォルダを持っていればtrue
	 */
	public static boolean existMusicFolder(File pspDrive){
		File videoFolder = new File(pspDrive, DIR_MUSIC);
		return videoFolder.exists();
	}

}
