/*
 * Detects speech regions in the viewer's per-frame pitch data and adds them to the viewer's
 * subtitle list as one undoable operation. execute reads the frame length, the volume threshold
 * and the minimum run length from the viewer, and cuts the frames down to the current time
 * selection if there is one. It then fills srtList by one of four modes: voicing flags alone,
 * voicing widened by volume, volume runs alone, or voicing plus the loud stretches between the
 * voiced entries. redo adds that same srtList to the figure's list again, and undo removes it;
 * each then refreshes the figure and the selection.
 */
package jp.quadevex.akjrcp.audiotools.operations;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.audiotools.WaveFormViewer;
import jp.quadevex.akjrcp.snack.ESPS;
import jp.quadevex.akjrcp.snack.PitchExecuter;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.ui.draw2d.WaveFormFigureCanvas;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AutoSelectSubtitleOperation extends AbstractOperation {

	public static Log log = LogFactory.getLog(AutoSelectSubtitleOperation.class);
	
	WaveFormViewer viewer;
	/**
	 * Detection strategy chosen in execute: 1, 0, 2 or 3. Any other value adds nothing, and
	 * execute still returns OK.
	 */
	int mode;
	
	/**
	 * Entries built by execute; they are kept so that redo and undo can add and remove the same
	 * objects later.
	 */
	List<StandardSubObject> srtList = new ArrayList<StandardSubObject>();
	
	public AutoSelectSubtitleOperation(WaveFormViewer viewer,int mode) {
		super("selectSubtitle");
		this.viewer = viewer;
		this.mode = mode;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		int ms = viewer.getMinContinueSoundScaleValue();
		double pitchTime = viewer.getPitchTime();
		
		// Converts the minimum run from milliseconds to frames. For example, 300 ms with 0.01 s
		// frames gives 30 frames, and autoSubtitleVoice drops any run shorter than that.
		int minCotinue = (int)(ms / 1000.0 / viewer.getPitchTime());

		log.trace("mincont:"+minCotinue);
		
		ESPS[] datas = viewer.pitchViewFigure.getEspses();
		
		int min = viewer.getMinVolumeScaleValue();

		WaveFormFigureCanvas.TimeSelection select = viewer.waveInfoCanvas.getSelection();
		
		//選択範囲が存在する場合
		double offsetTime = PitchExecuter.SKIPPED_TIME;
		// Selection times are in milliseconds and pitchTime is in seconds, so dividing by
		// pitchTime*1000 gives a frame index. For example, a start of 1500 ms at 0.01 s per frame
		// is index 150, and offsetTime becomes 1.5 s plus SKIPPED_TIME, so later timestamps stay
		// absolute.
		if (select != null) {
			//選択範囲
			int startIndex = (int)(select.getStart() / (viewer.getPitchTime() * 1000));
			if (startIndex < 0) {
				log.warn("invalid index:"+startIndex);
				startIndex = 0;
			}
			int endIndex   = (int)(select.getEnd() / (viewer.getPitchTime() * 1000));
			// An end past the data is clamped to datas.length, which is exclusive, so the copy
			// below does not read past the array.
			if (endIndex >= datas.length) {
				log.warn("invalid index:"+endIndex);
				endIndex = datas.length;
			}
			
			ESPS[] tmp = new ESPS[endIndex - startIndex];
			for (int i=0;i<tmp.length;i++) {
				tmp[i] = datas[startIndex+i];
			}

			offsetTime = (startIndex * viewer.getPitchTime()) + PitchExecuter.SKIPPED_TIME;

			datas = tmp;
			
		}
		
		boolean modified = false;
		
		// A run starts at the first voiced frame and closes at the next unvoiced frame or at the
		// last frame, and its start is placed one frame earlier. For example, f=10 and i=25 at
		// 0.01 s with zero offset give 90 ms to 250 ms.
		if (mode == 1) {
			//無音区間による発声開始終了判断
			int f = 0;
			boolean find = false;
			for (int i=0;i<datas.length;i++){
				if (!find) {
					if (datas[i].isVoicing()) {
						f = i;
						find = true;
					}
				} else {
					if (!datas[i].isVoicing() || i == datas.length - 1) {
						
						//発声区間の開始時間と終了時間を取得
						long start = (long)(1000*(pitchTime*(f-1)+offsetTime));
						long end = (long)(1000*(pitchTime*i+offsetTime));

						StandardSubObject sub = new StandardSubObject();
						sub.setStartTime(start);
						sub.setEndTime(end);
						
						srtList.add(sub);
						modified = true;
						find = false;
					}
				}
			}
		} else if (mode == 0 || mode == 3) {
			//音量による発声区間判断
			
			//発声開始地点から何秒さかのぼってもいいか
			//TODO:プロパティ等で指定できるようにする
			double checkBefore = 0.07;

			//発声開始地点から、何インデックス遡ってもいいのか計算
			int checkIndex = (int)(checkBefore / viewer.getPitchTime());
			
			log.trace(checkIndex+","+viewer.getPitchTime());
			
			int f = 0;
			boolean find = false;
			int lastFind = 0;
			for (int i=0;i<datas.length;i++){
				if (!find) {
					if (datas[i].isVoicing()) {
						f = i;
						find = true;
					}
				} else {
					if (!datas[i].isVoicing() || i == datas.length - 1) {
						
						// The backward scan starts at f and covers checkIndex frames, counting f.
						// At 0.07 s that is 7 frames for 0.01 s frames. It stays above lastFind,
						// so it cannot reach into the previous entry. Because it counts downward,
						// lastMeasured ends at the earliest frame louder than min, or stays at f
						// if none is.
						int lastMeasured = f;
						
						// 発声開始してから遡る
						for (int j=f;j>=0&&j>f-checkIndex&&j>lastFind;j--) {
							if (datas[j].getMeasurements() > min) {
								lastMeasured = j;
							}
						}
						
						// 発声終了後の区間を探す
						int maxexpand = 1;
						// Checks at most maxexpand frames after the end. Each loud frame moves i
						// forward, so the outer loop resumes after the frames this entry has
						// already taken.
						int ex = 0;
						for (int j=1;j<=maxexpand && i+j<datas.length;j++) {
							if (datas[i+j].getMeasurements() > min) {
								ex++;
							}
						}
						i = i + ex;
						
						//発声区間の開始時間と終了時間を取得
						long start = (long)(1000*(pitchTime*(lastMeasured-1)+offsetTime));
						long end = (long)(1000*(pitchTime*i+offsetTime));

						StandardSubObject sub = new StandardSubObject();
						sub.setStartTime(start);
						sub.setEndTime(end);
						
						srtList.add(sub);
						modified = true;
						// Records the end frame so that the next entry's backward scan stays after
						// it.
						lastFind = i;
						find = false;
					}
				}
			}
			
			//無音区間の音量による分離
			if (mode == 3) {
				//無音区間を発声区間とみなして残りを無音化
				ESPS[] tmp = new ESPS[datas.length];
				// Measurements are zeroed on the clones rather than on datas. The zeroing covers
				// each voiced entry's frames plus one beyond its end frame, so autoSubtitleVoice
				// only sees volume outside the voiced entries.
				for (int i=0;i<tmp.length;i++) {
					tmp[i] = (ESPS)datas[i].clone();
				}
				for (int i=0;i<srtList.size();i++) {
					StandardSubObject sub = srtList.get(i);
					// Turns entry times back into frame indices by reversing the start/end
					// formulas; indices outside tmp are skipped by the bounds check below.
					int sindex = (int)(((sub.getStartTime() / 1000.0) - offsetTime) / pitchTime);
					int eindex = (int)(((sub.getEndTime() / 1000.0) - offsetTime) / pitchTime);
					for (int j=sindex;j<=(eindex+1);j++) {
						if (j>=0&&j<tmp.length)
							tmp[j].setMeasurements(0);
						
					}
				}

				List<StandardSubObject> tmpList = new ArrayList<StandardSubObject>();
				
				boolean ret = autoSubtitleVoice(tmp,offsetTime,tmpList,min,minCotinue);

				//最小連続長になるように
				for (int i=0;i<tmpList.size();i++) {
					StandardSubObject tmpSub = tmpList.get(i);
					long diff = tmpSub.getEndTime() - tmpSub.getStartTime();
					// Each gap entry is centred on its gap and made at least ms milliseconds
					// long.
					int novoiceDuration = (int)Math.max(ms,(diff/2));
					// Example: an entry from 1000 to 1400 ms with ms=300 gives diff 400, a
					// duration of max(300,200)=300 and a center of 1200, so the entry becomes 1050
					// to 1350 ms.
					long center = tmpSub.getStartTime() + (diff/2);
					tmpSub.setStartTime(center - (novoiceDuration/2));
					tmpSub.setEndTime(center + (novoiceDuration/2));
					srtList.add(tmpSub);
				}
				
				if (ret)
					modified = true;
			}
			
		} else if (mode == 2) {
			//音量と最小連続長による送り作成
			boolean ret = autoSubtitleVoice(datas, offsetTime, srtList, min, minCotinue);
			if (ret)
				modified = true;
		}
		
		// The figure is changed only when something was found. These same objects are what undo
		// later removes.
		if (modified) {
			for (int i=0;i<srtList.size();i++) {
				viewer.srtFigure.getStandardSubObjectList().add(srtList.get(i));
			}
			updateSubtitle();
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Scans for runs of frames whose measurement is above min and adds an entry to list for each
	 * run of at least minCotinue frames. Returns true if any entry was added. A run ends at the
	 * first frame below min or at the last frame, so a frame exactly equal to min neither starts
	 * nor ends a run. Start times sit one frame before the run, as in execute.
	 */
	private boolean autoSubtitleVoice(ESPS[] datas,double offsetTime,List<StandardSubObject> list,int min,int minCotinue) {
		int f = 0;
		boolean find = false;
		boolean modified = false;
		for (int i=0;i<datas.length;i++){
			if (!find) {
				if (datas[i].getMeasurements() > min) {
					f = i;
					find = true;
				}
			} else {
				if (datas[i].getMeasurements() < min || i == datas.length - 1) {
					
					//発声区間の開始時間と終了時間

					int lastMeasured = f;
					
					// Counts frames from the run start up to, but not including, the closing
					// frame. For example, with minCotinue 30, a run that closes at i=39 after
					// starting at 10 has 29 frames and is dropped.
					int size = i - f;
					
					//最小連続長以下は字幕有効にしない
					if (size >= minCotinue) {

						long start = (long)(1000*(viewer.getPitchTime()*(lastMeasured-1)+offsetTime));
						long end = (long)(1000*(viewer.getPitchTime()*i+offsetTime));

						StandardSubObject sub = new StandardSubObject();
						sub.setStartTime(start);
						sub.setEndTime(end);
						
						list.add(sub);
						modified = true;
						
						f = i;
						
					}
					find = false;
				}
			}
		}
		return modified;
		
	}

	/**
	 * Shared by execute, redo and undo. It redraws the figure, lets the viewer react to the
	 * subtitle change, then marks the subtitles modified.
	 */
	private void updateSubtitle () {

		//Figure更新
		viewer.srtFigure.updateSubtitles();

		viewer.selectionChangedSubtitle();
		
		viewer.setSubtitleModified(true);

		
	}
	
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Re-adds the entries kept in srtList without running detection again, so the result
		// matches the first execute.
		for (int i=0;i<srtList.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().add(srtList.get(i));
		}
		updateSubtitle();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Removes only the entries this operation added; anything else in the figure's list stays.
		for (int i=0;i<srtList.size();i++) {
			viewer.srtFigure.getStandardSubObjectList().remove(srtList.get(i));
		}
		updateSubtitle();
		return Status.OK_STATUS;
	}

}
