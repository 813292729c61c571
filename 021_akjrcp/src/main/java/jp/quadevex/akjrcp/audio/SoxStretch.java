/*
 * Command-line tool that writes tempo-changed MP3 copies of every file in an input directory. main
 * fills in the sox and ffmpeg paths and calls makeStretchMP3 for each entry. For each factor in
 * speeds, that method decodes the input to a temporary WAV with ffmpeg, applies sox's stretch
 * effect into a second WAV, and encodes the result to MP3 at bitrate kbps, then deletes both
 * temporaries. exec runs each step and waits for it to end before the next one starts.
 */
package jp.quadevex.akjrcp.audio;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * sox&amp;ffmpegを使って、
 * mp3を10段階のテンポ（速さ）に変換します。
 * 引数には，入出力のフォルダ名。
 */
public class SoxStretch {
	private String soxPath = null;
	private String ffmpegPath = null;
	private int bitrate = 128;

	public static void main(String[] args) {
		SoxStretch stretch = new SoxStretch();

		// args[0]  input  dir
		// args[1] output dir, args[2] sox, args[3] ffmpeg (default: on the PATH)
		stretch.soxPath = args.length > 2 ? args[2] : "sox";
		stretch.ffmpegPath = args.length > 3 ? args[3] : "ffmpeg";
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);

		// Every entry is processed, subdirectories included, with no extension check.
		String[] list = inputDir.list();
		for(int i=0;i<list.length;++i) {
			File f = new File(inputDir, list[i]);
			stretch.makeStretchMP3(f, outputDir);
		}
	}

	public double speeds[]
 	    = {1.8,1.6,1.4,1.2,
		1.0, 0.9, 0.8, 0.7, 0.6, 0.5};

	public void makeStretchMP3(File input,
			File outputDir
			) {
		try {
			for(int i=0;i<speeds.length;++i) {
				File tmp = File.createTempFile("xxx",".wav");
				File tmp2 = File.createTempFile("xxx",".wav");
				exec(new String[]{
						ffmpegPath, "-y",
						"-i",input.getAbsolutePath() ,
						tmp.getAbsolutePath()
				});
				String baseName
					= chompExtension(input.getName());

				// E.g. song.mp3 at factor 1.8 becomes song_1.8.mp3; factor 1.0 prints as 1.0,
				// giving song_1.0.mp3.
				File mp3output = new File(outputDir,
						baseName + "_" + speeds[i] + ".mp3"
				);

				exec(new String[] {
						soxPath,
						tmp.getAbsolutePath(),
						tmp2.getAbsolutePath(),
						"stretch",
						speeds[i] + ""
				});

				exec(new String[]{
				ffmpegPath, "-y",
                "-i",tmp2.getAbsolutePath(),
                "-ab", bitrate + "k",
                mp3output.getAbsolutePath()});

				tmp.delete();
				tmp2.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void exec(String[] args) {
		Runtime runtime = Runtime.getRuntime();
		try {
			for(int i=0;i<args.length;++i){
				System.out.print("\"" + args[i] + "\" ");
			}
			System.out.println("\n");

			Process process = runtime.exec(args);
			StreamMonitor monitor = new StreamMonitor(process);
			// Both output streams are drained on other threads while waitFor blocks, so a chatty
			// tool does not stall on a full pipe.
			monitor.startMonitor();
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**文字列から拡張子を除いた文字列を参照します。
	 *
	 * @param name
	 * @return
	 */
    public String chompExtension(String name)
    {
    	// Cuts at the last dot: a.b.mp3 gives a.b, and a name without a dot is returned whole.
    	int index = name.lastIndexOf(".");
    	if(index == -1) {
    		return name;
    	}
    	return name.substring(0,index);
    }
}
