/*
 * Builds timed slots for image files tied to subtitles, so each image gets a start and a duration.
 * Callers set the SyncImageData list, optional beforeFiles, audio path, offset and ffmpeg path,
 * then call buildText. It walks subtitles in order: inside files share a subtitle's own span,
 * after files fill the gap up to the next subtitle that has images, and the last gap can stretch
 * to the audio length. toTexts splits each span evenly into ResultData entries, whose toString
 * gives a start/duration header line followed by the path.
 */
package jp.quadevex.akjrcp.text_douga.views.syncsubimages;

import jp.quadevex.akjrcp.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;

public class SyncSubBuilder {
	
	/**
	 * Entries come out in list order; times are doubles in the subtitles' units, with the audio
	 * length converted from milliseconds by dividing by 1000.
	 */
	public  List<ResultData> buildText(){
		List<ResultData> results=new ArrayList<SyncSubBuilder.ResultData>();
		
		double audioTime=getAudioDuration()/1000.0;
		SyncSubImageView.log.info("audioTime:"+audioTime);
		SyncImageData[] syncDatas=syncImageDataList.toArray(new SyncImageData[syncImageDataList.size()]);
		
		int index=0;
		
		// Before files run from 0 up to the first subtitle with images: to its start if it has
		// inside files, else to its end. Entries without files ahead of it are counted past via
		// index.
		if(beforeFiles!=null){
			double startTime=0;
			double endTime=expandTime;
			boolean finded=false;
			for(int i=index;i<syncDatas.length;i++){
				SyncImageData sdata=syncDatas[i];
				if(sdata.haveInsideFiles()){
					endTime=sdata.getSubtitle().getStartTimeAsDouble();
					finded=true;
					break;
				}
				
				if(sdata.haveAfterFiles()){
					endTime=sdata.getSubtitle().getEndTimeAsDouble();
					finded=true;
					break;
				}
				if(!finded){
					index++;
				}
			}
			// No subtitle has images, so the audio length is used when known, else the expandTime
			// default of 4.
			if(!finded){
				if(audioTime!=0){
					
						endTime=audioTime;
					
				}
			}
			
			
			toTexts(results, beforeFiles, startTime,endTime);
		}
		// Starts at the subtitle found above when before files exist, otherwise at 0; any skipped
		// entries have no files to place.
		for(int j=index;j<syncDatas.length;j++){
			SyncImageData sdata=syncDatas[j];
			File[] insides=sdata.getInsideFiles();
			File[] afters=sdata.getAfterFiles();
			
			if(sdata.haveInsideFiles()){
				if(sdata.haveAfterFiles()){
					toTexts(results, insides, sdata.getSubtitle().getStartTimeAsDouble(), sdata.getSubtitle().getEndTimeAsDouble());
					
					// After files begin where the subtitle ends and by default last expandTime
					// longer, so an end of 12.0 gives 12.0 to 16.0.
					double startTime=sdata.getSubtitle().getEndTimeAsDouble();
					
					double endTime=sdata.getSubtitle().getEndTimeAsDouble()+expandTime;
					boolean finded=false;
					// The nearest later subtitle with images bounds the span: its start if it has
					// inside files, else its end; subtitles with no files are passed over.
					for(int i=j+1;i<syncDatas.length;i++){
						SyncImageData sdata2=syncDatas[i];
						if(sdata2.haveInsideFiles()){
							endTime=sdata2.getSubtitle().getStartTimeAsDouble();
							finded=true;
							break;
						}
						
						if(sdata2.haveAfterFiles()){
							endTime=sdata2.getSubtitle().getEndTimeAsDouble();
							finded=true;
							break;
						}
					}
					// With no later subtitle holding images, the span reaches the audio end when
					// the audio outlasts this subtitle; shorter or unknown audio keeps the
					// expandTime default.
					if(!finded){
						if(audioTime>0){
							if(audioTime>sdata.getSubtitle().getEndTimeAsDouble()){
								endTime=audioTime;
							}
						}
					}
					
					
					toTexts(results, afters, startTime,endTime);
					
					
				}else{
					// Inside files with no after files stay up until the next subtitle with
					// images, so they also cover any gap after this subtitle.
					double startTime=sdata.getSubtitle().getStartTimeAsDouble();
					double endTime=sdata.getSubtitle().getEndTimeAsDouble();
					
					boolean finded=false;
					for(int i=j+1;i<syncDatas.length;i++){
						SyncImageData sdata2=syncDatas[i];
						if(sdata2.haveInsideFiles()){
							endTime=sdata2.getSubtitle().getStartTimeAsDouble();
							finded=true;
							break;
						}
						
						if(sdata2.haveAfterFiles()){
							endTime=sdata2.getSubtitle().getEndTimeAsDouble();
							finded=true;
							break;
						}
					}
					
					// Here the audio length can only lengthen the span, never shorten it.
					if(!finded){
						if(audioTime>endTime){
							endTime=audioTime;
						}
					}
					
					
					SyncSubImageView.log.trace("endtime:"+endTime);
					
					toTexts(results, insides, startTime, endTime);
				}
				
			}else{
				//wait for next or audiotime
				if(sdata.haveAfterFiles()){
					// Same span rule as the after files above, but no inside files are emitted for
					// this subtitle.
					double startTime=sdata.getSubtitle().getEndTimeAsDouble();
					double endTime=sdata.getSubtitle().getEndTimeAsDouble()+expandTime;
					boolean finded=false;
					for(int i=j+1;i<syncDatas.length;i++){
						SyncImageData sdata2=syncDatas[i];
						if(sdata2.haveInsideFiles()){
							endTime=sdata2.getSubtitle().getStartTimeAsDouble();
							finded=true;
							break;
						}
						
						if(sdata2.haveAfterFiles()){
							endTime=sdata2.getSubtitle().getEndTimeAsDouble();
							finded=true;
							break;
						}
					}
					
					
					
					if(!finded){
						if(audioTime>0){
							if(audioTime>sdata.getSubtitle().getEndTimeAsDouble()){
								endTime=audioTime;
							}
						}
						
					}
					
					
					
					toTexts(results, afters, startTime, endTime);
				}
				
			}
		}
		
		
		return results;
	}
	
	/**
	 * Pairs a subtitle with images shown during it and after it; either array may be null or
	 * empty, which the have methods treat alike.
	 */
	public static class SyncImageData{
		private StandardSubObject subtitle;
		private File[] insideFiles;
		private File[] afterFiles;
		
		public SyncImageData(StandardSubObject subtitle,File[] insideFiles,File[] afterFiles){
			this.subtitle=subtitle;
			this.insideFiles=insideFiles;
			this.afterFiles=afterFiles;
		}

		public StandardSubObject getSubtitle() {
			return subtitle;
		}

		public File[] getInsideFiles() {
			return insideFiles;
		}
		public boolean haveInsideFiles(){
			if(insideFiles!=null && insideFiles.length>0){
				return true;
			}else{
				return false;
			}
		}

		public File[] getAfterFiles() {
			return afterFiles;
		}
		public boolean haveAfterFiles(){
			if(afterFiles!=null && afterFiles.length>0){
				return true;
			}else{
				return false;
			}
		}
		
		
		
	}
	/**
	 * Processed in list order by buildText; the setter replaces the list by reference.
	 */
	private List<SyncImageData> syncImageDataList=new ArrayList<SyncImageData>();
	/**
	 * Images placed before the first subtitle that has images; null means none.
	 */
	private File[] beforeFiles;
	
	
	String audioPath;
	public File[] getBeforeFiles() {
		return beforeFiles;
	}
	public String getAudioPath() {
		return audioPath;
	}
	
	/**
	 * Parses the media at audioPath with ffmpeg on every call and returns its length in
	 * milliseconds minus audioOffset, or 0 when no path is set or no duration is found. The result
	 * goes negative if the offset exceeds the length.
	 */
	public long getAudioDuration(){
		long ret=0;
		
		if(audioPath!=null){
			FFMpegFLVParser parser=new FFMpegFLVParser(ffmpegPath);
			FLVInfomation info=parser.parseFile(new File(audioPath));
			if(info.getDuration()!=null){
				int[] vs=TimeUtils.toHourMinSecMilliSecond(info.getDuration());
				if(vs[3]<100){
					vs[3]=vs[3]*10;//scale a two-digit fraction up to milliseconds
				}
				ret=TimeUtils.toMillisecond(vs[0], vs[1], vs[2], vs[3]);
				ret-=audioOffset;
			}
			
		}
		return ret;
	}
	
	/**
	 * Length of an after-files span when no later subtitle bounds it, added directly to subtitle
	 * end times.
	 */
	private int expandTime=4;
	
	/**
	 * One timed image: absolute path, plus start and duration in the same units as the subtitle
	 * times.
	 */
	public static class ResultData{
		private double start;
		private double duration;
		private String path;
		
		public ResultData(String path,double start,double duration){
			this.start=start;
			this.duration=duration;
			this.path=path;
		}
		
		
		@Override
		public String toString() {
			String header="";
			header+="#start="+TimeUtils.toBigDecimalTime(start)+",duration="+TimeUtils.toBigDecimalTime(duration)+"\n";
			header+=path+"\n";
			return header;
		}


		@Override
		public boolean equals(Object data) {
			if(data instanceof ResultData){
				ResultData rd=(ResultData) data;
				// Paths are compared as strings built by concatenation, so two null paths match as
				// "null"; start and duration must be exactly equal doubles.
				String rdT="";
				rdT+=rd.path;
				if(rd.start==this.start && rd.duration==this.duration && rdT.equals(""+this.path)){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
	}
	/**
	 * Splits start to end evenly across the files and appends one entry per file; null or empty
	 * files add nothing.
	 */
	public void toTexts(List<ResultData> results,File[] files,double start,double end){
		if(files!=null && files.length>0){
			double d=(end-start)/files.length;
			
			// Each slot length is rounded by TimeUtils.toBigDecimalTime and the running offset
			// advances by that rounded value, so any rounding error gathers in the last slot.
			double duration=TimeUtils.toBigDecimalTime(d);
			double current=0;
			for(int i=0;i<files.length;i++){
				// With 3 files over 10 to 20, the starts are 10, 10+r and 10+2r, where r is the
				// rounded 3.33…, and the last duration is 20-(10+2r), so the slots end exactly at
				// 20.
				double startValue=start+current;
				
				double durationValue;
				if(i==files.length-1){
					//last file takes the remaining time
					durationValue=end-(current+start);
				}else{
					durationValue=duration;
				}
				current+=duration;
				results.add(new ResultData(files[i].getAbsolutePath(), startValue, durationValue));
			}
		}
	}
	
	
	public List<SyncImageData> getSyncImageDatas() {
		return syncImageDataList;
	}
	public void setSyncImageDatas(List<SyncImageData> syncImageDatas) {
		this.syncImageDataList = syncImageDatas;
	}
	public void setBeforeFiles(File[] beforeFiles) {
		this.beforeFiles = beforeFiles;
	}
	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}
	




	public String getFfmpegPath() {
		return ffmpegPath;
	}




	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}




	String ffmpegPath;
	
	private long audioOffset;

	public long getAudioOffset() {
		return audioOffset;
	}


	public void setAudioOffset(long audioOffset) {
		this.audioOffset = audioOffset;
	}
}
