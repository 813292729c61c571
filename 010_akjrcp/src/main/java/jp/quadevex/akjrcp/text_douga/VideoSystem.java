/*
 * Writes a video in two passes over numbered JPEG frame files. writeDatas(File) has each VideoData
 * write its frames into one directory, with numbering continued from sequence to sequence and a
 * cap of maxTime × fps. writeItemAndEffect then walks the same numbers from 1 and draws items in
 * ascending Z, then effects, onto each frame. A file is rewritten only when something changed it.
 * The VideoWriter overload instead streams frames to a writer and closes it. The cancelling flag
 * stops either pass.
 */
package jp.quadevex.akjrcp.text_douga;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.quadevex.akjrcp.text_douga.video.TextDougaVideoUtils;
import jp.quadevex.akjrcp.util.image.ImageUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoSystem {
    public static Log log = LogFactory.getLog(VideoSystem.class);

	private List<VideoData> videoDatas;
    private List<ItemData> itemDatas;
    private List<EffectData> effectDatas;
    
	private double maxTime;
    private DougaPreference videoPreference;
    private ItemSorter itemSorter;
	private boolean cancelling;
	
    // -------------------------------------------------- コンストラクタ
	public VideoSystem(){
        this.videoDatas =new ArrayList<VideoData>();
        this.itemDatas =new ArrayList<ItemData>();
        this.effectDatas =new ArrayList<EffectData>();

        this.videoPreference =new DougaPreference();
		this.itemSorter =new ItemSorter();
	}

    // -------------------------------------------------- ビデオを生成。
	/**
	 * videoDatasに登録されたVideoDataを書き込む。 maxTimeが秒単位で指定されている場合は、
	 * 動画の書き込みをその秒数で止める。
	 * 
	 * @param exportDir 書き込みを行うディレクトリ。
	 * @return 書き込んだVideoDataごとの出力情報。キャンセルされた場合はnull。
	 * @throws IOException
	 */
	public VideoOutInfo[] writeDatas(File exportDir) throws IOException {

		List<VideoOutInfo> videoOutInfos=new ArrayList<VideoOutInfo>();

		// For example, maxTime 10.5 at 30 fps gives 315 frames. A maxTime of 0 gives 0, which the
		// check below treats as no limit.
		int maxframe = (int)(maxTime * videoPreference.getFps());
        int writed =0;
		VideoData[] datas = getVideoDatas();
		for (int i = 0; i < datas.length; i++) {
			int wf=0;
			// The start frame continues the numbering: if the first sequence writes 120 frames,
			// the second starts at 121. The cap is passed along so that each sequence can stop at
			// it.
			wf= datas[i].writeData(exportDir,videoPreference,writed+1, maxframe);
			VideoOutInfo info=new VideoOutInfo(datas[i],wf);
			videoOutInfos.add(info);
			writed += wf;
			// Checked only after a whole sequence has been written. When the cap is reached, the
			// finish log line for that sequence is skipped.
			if(maxframe!=0 && writed >= maxframe){
				log.info("over maxframe:");
				break;
			}
            DougaSystem.dougaLogger.info(Messages.getString("log.finish_video_sequence")+":"+(i+1)+" of "+datas.length);
			// Cancelling is seen only between sequences. Returning null drops the infos collected
			// so far.
			if(cancelling){
				log.info("cancelled");
				return null;
			}
		}

		return videoOutInfos.toArray(new VideoOutInfo[videoOutInfos.size()]);
	}

	/**
	 * Hands every frame to the writer (which may draw items and effects itself), then closes it
	 * so a piped ffmpeg sees the end of its input.
	 */
	public VideoOutInfo[] writeDatas(VideoWriter writer) throws IOException {
		List<VideoOutInfo> videoOutInfos=new ArrayList<VideoOutInfo>();
		// The writer keeps both the cap and the running frame count, so the check below reads them
		// from the writer.
		writer.setMaxFrame((int)(maxTime * videoPreference.getFps()));
		try {
			VideoData[] datas = getVideoDatas();
			for (int i = 0; i < datas.length; i++) {
				int wf = datas[i].writeData(writer, videoPreference);
				videoOutInfos.add(new VideoOutInfo(datas[i],wf));
				if(writer.getMaxFrame()!=0 && writer.getWrited() >= writer.getMaxFrame()){
					log.info("over maxframe:");
					break;
				}
				DougaSystem.dougaLogger.info(Messages.getString("log.finish_video_sequence")+":"+(i+1)+" of "+datas.length);
				if(cancelling){
					log.info("cancelled");
					return null;
				}
			}
		} finally {
			// Runs on normal exit, break, cancel or exception, so the writer is always closed.
			writer.close();
		}
		return videoOutInfos.toArray(new VideoOutInfo[videoOutInfos.size()]);
	}

	/**
	 * 
	 * 画像にアイテムとエフェクトの情報を付加する。
	 * @param exportDir
	 * @param videoOutInfos
	 * @throws IOException
	 */
	public void writeItemAndEffect(File exportDir, VideoOutInfo[] videoOutInfos)
			throws IOException {
		int index;
		EffectData[] ef = this.effectDatas.toArray(new EffectData[this.effectDatas.size()]);
		for (int k = 0; k < ef.length; k++) {
			// Every effect gets the directory before any frame is processed.
			ef[k].setExportDir(exportDir);
			System.out.println(ef[k]);
		}
		// Starts at 1 to match the first number used by writeDatas(File), so index points at the
		// same files.
		index = 1;
		// Sorted once for all frames. With ascending Z, higher-Z items are drawn later, over lower
		// ones.
		ItemData[] items =getSortedItemDatas();
		for (int i = 0; i < videoOutInfos.length; i++) {
			// The frame counts of all sequences are walked back to back, giving one running index
			// across the whole video.
			int maxframe = videoOutInfos[i].getFrames();
			for (int j = 0; j < maxframe; j++) {
				String imagePath = getFrameFilePath(exportDir,index);
				ImageObject imageObject=null;
				if (new File(imagePath).exists()) {
					boolean imageModified=false;
					try {
						// All items and effects share this one object, so each one draws on the
						// result of the one before. The file is decoded only when a writer first
						// asks for it.
						imageObject=new ImageObject(imagePath);
						boolean writed = false;
						for(int k=0;k<items.length;k++){
							 writed =items[k].writeFrame(videoPreference, imageObject,index);
							if(writed){
								imageModified =true;
							}
						}
						// Effects run after all items, so they also act on the item overlays.
						EffectData[] effects = effectDatas.toArray(new EffectData[effectDatas.size()]);
						// effectによる画像に対する処理
						for (int k = 0; k < effects.length; k++) {
							writed =effects[k].writeFrame(videoPreference, imageObject, index);
							if(writed){
								imageModified =true;
							}
						}
					} catch (IOException e) {
						// A failing item or effect is logged. Changes already flagged are still
						// saved below.
						e.printStackTrace();
					}
					// Frames that nothing touched are not re-encoded. Modified ones are rewritten
					// at JPEG quality 1.
					if(imageModified){
						ImageUtils.writeJpegWithQuality(imageObject.getImage(), new File(imagePath), (float)1);
					}
					
				} else {
					// The index still advances below, so later frames stay aligned with their
					// numbers.
					log.warn("img not found:"+imagePath);
				}
				index++;
				
				// Checked after every frame, so cancelling can stop the pass partway through a
				// sequence.
				if(cancelling){
					log.info("cancelled");
					return;
				}

			}
		}

	}

	/**
	 * Both passes find frame number index through this path built inside exportDir.
	 */
	public static String getFrameFilePath(File exportDir, int index){
		return new File(exportDir, TextDougaVideoUtils.toFileName("", index, 5, "jpg")).getAbsolutePath();
	}
	// -------------------------------------------------- getter setter
    public double getMaxTime() {
        return maxTime;
    }
    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    public void setEffectDatas(List<EffectData> effectDatas) {
        this.effectDatas = effectDatas;
    }

    public void addVideoData(VideoData videoData) {
        this.videoDatas.add(videoData);
    }

    /**
     * Returns a copy, so adding data while writing does not change the array being looped over.
     */
    public VideoData[] getVideoDatas() {
        return videoDatas.toArray(new VideoData[videoDatas.size()]);
    }

    public void addItemData(ItemData itemData) {
        this.itemDatas.add(itemData);
    }

    public ItemData[] getSortedItemDatas() {
		// Sorts a copy and leaves insertion order in the list. Arrays.sort is stable, so items
		// with equal Z keep the order they were added in.
		ItemData[]data=itemDatas.toArray(new ItemData[itemDatas.size()]);
		Arrays.sort(data,itemSorter);
        return data;
    }

    public void addEffectData(EffectData effectData) {
        this.effectDatas.add(effectData);
    }
    
    public EffectData[] getEffectDatas() {
    	return effectDatas.toArray(new EffectData[effectDatas.size()]);
	}

    public DougaPreference getDougaPreference() {
        return videoPreference;
    }
    public void setDougaPreference(DougaPreference videoPreference) {
        this.videoPreference = videoPreference;
    }
	/**
	 * @return the cancelling
	 */
	public boolean isCancelling() {
		return cancelling;
	}

	/**
	 * @param cancelling the cancelling to set
	 */
	public void setCancelling(boolean cancelling) {
		this.cancelling = cancelling;
	}

	/** Z順（昇順）でアイテムを並べる。 */
    public class ItemSorter implements Comparator<ItemData> {
		@Override
		public int compare(ItemData o1, ItemData o2) {
			// Ascending Z: for Z values 1 and 5 this returns -4, so the Z-1 item comes first and
			// is drawn underneath.
			return o1.getZ() - o2.getZ();
		}
	}
}
