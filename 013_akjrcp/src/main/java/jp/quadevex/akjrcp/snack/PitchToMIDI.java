/*
 * Converts a series of ESPS analysis frames, each with a pitch and a measurement, into a standard
 * MIDI file with one track on channel 0. Each frame takes 15 ticks, starting at tick 4. Its note
 * is pitchToNoteNumber plus shift, and its velocity is toVelocity of the measurement. An unpitched
 * frame whose measurement exceeds noVoiceMin either repeats lastNote or, when there is none, waits
 * in noVoices until the next pitched frame gives it a note; quieter frames clear both. The
 * subtitle overload first collects Note objects, groups them by the subtitle they intersect, and
 * writes one averaged note per group. noVoices and lastNote are instance fields that are not reset
 * when a call starts, so they carry over between makeMIDI calls on one object.
 */
package jp.quadevex.akjrcp.snack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import jp.quadevex.akjrcp.subtitle.StandardSubObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PitchToMIDI {
	public static Log log=LogFactory.getLog(PitchToMIDI.class);
	/**
	 * MIDIのprogram(instrument) number
	 */
	private int instrument;
	/**
	 * 順次他方向へのシフト
	 */
	private int shift;
	public PitchToMIDI(){
		// 55 is sent as data1 of the PROGRAM_CHANGE on channel 0, and 12 raises every written note
		// by one octave.
		instrument=55;
		shift=12;
	}
	/**
	 * Returns -1 for pitches below 12 Hz or above 22500 Hz. Otherwise it scans neighbouring notes
	 * from 0 to 127 for the pair that brackets the pitch. Pitches above note 127 (about 12543.85
	 * Hz) and up to 22500 Hz fall out of the loop and get 127.
	 */
	public static int pitchToNoteNumber(double pitch){
		if(pitch<12 || pitch>22500){
			return -1;
		}
		for(int i=0;i<127;i++){			
			double base=noteNumberToPitch(i);
			double base_plus=noteNumberToPitch(i+1);			
			// Reached only when pitch is below the pitch of note 0, so the
			// result is 0.
			if(pitch<base){
				return i;
			}
			// Between two neighbours the code adds half the gap to base, so a pitch above the
			// midpoint rounds up to i+1 and one below rounds down to i. For
			// example, 450 Hz between 440 and 466.16 gives note 69.
			if(pitch<base_plus){
				base_plus-=base;
				base+=(base_plus/2);
				if(pitch>base){
					return i+1;
				}else{
					return i;
				}
			}
		}
		return 127;
	}
	public static void main(String[] argv){
		// Prints the pitch of every note number from 0 to 127, e.g. 69=440.0.
		for(int i=0;i<128;i++){
			System.out.println(i+"="+PitchToMIDI.noteNumberToPitch(i));
		}
	}
	public static String[] names={
		"C","C#","D","D#","E",
		"F","F#","G","G#","A",
		"A#","B"
	};
	private boolean setVelocity=true;
	/**
	 * Used only when setVelocity is false; 0x40 is 64, the middle of the 0..127 velocity range.
	 */
	private int defaultVelocity=0x40;
	private boolean pitchNoVoice=true;
	/**
	 * An unpitched frame with a measurement above 900 still produces a note; at or below 900 it
	 * counts as silence and resets lastNote and noVoices.
	 */
	private int noVoiceMin=900;
	/**
	 * Frequency in Hz for note numbers 9..136; noteNumberToPitch reads index noteNo-9, so note 69
	 * is 440.0.
	 */
	public static double[] note_pitchs={
		13.750000279781856, 14.567617838918553, 15.433853467830245,
		16.351598147370062, 17.323914765057356, 18.35404833717995, 19.445436838734228, 20.601722677346945,
		21.82676484947196, 23.124651819432007, 24.499715164288165, 25.95654403007546, 27.500000447650976,
		29.135235559269688, 30.867706810042687, 32.7031961616527, 34.6478293891135, 36.708096524974316,
		38.890873519199936, 41.20344518701423, 43.65352952129351, 46.24930345064996, 48.999430129170484,
		51.913087848887784, 55.00000067147646, 58.27047088140453, 61.73541336884975, 65.40639205713052,
		69.29565849622452, 73.41619275117742, 77.7817467218628, 82.40689003866913, 87.30705868728619,
		92.4986065248718, 97.99885985952928, 103.8261752752493, 110.00000089530192, 116.54094128853936,
		123.47082623522826, 130.8127835819113, 138.59131642844417, 146.8323849048125, 155.56349281065155,
		164.81377940661966, 174.61411666397075, 184.99721229688743, 195.99771892143522, 207.6523497054461,
		220.00000089530195, 233.08188162853938, 246.9416514655141, 261.6255660991232, 277.1826317288786,
		293.6647686145403, 311.126984355155, 329.6275574718021, 349.2282319067383, 369.9944230880625,
		391.99543624762373, 415.3046977207872, 440.0, 466.16376136, 493.8833009211433, 523.2511300688476,
		554.3652612017378, 587.3295348389113, 622.2539661780138, 659.2551122607299, 698.4564609710702,
		739.9888431647004, 783.9908693047543, 830.6093920613646, 879.9999964187924, 932.3275189258428,
		987.766597822517, 1046.5022558788976, 1108.7305178914366, 1174.6590648974839, 1244.5079272914352,
		1318.510219155711, 1396.9129162573277, 1479.9776803065513, 1567.9817322285219, 1661.2187773623093,
		1759.9999856751695, 1864.6550302633707, 1975.5331876054945, 2093.0045032402, 2217.4610267587955,
		2349.3181202342903, 2489.0158444536855, 2637.0204275799247, 2793.82582114503, 2959.9553485674046,
		3135.963451695071, 3322.4375412037793, 3519.9999570255086, 3729.3100453501124, 3951.0663591319108,
		4186.008989445209, 4434.922035469435, 4698.636221347226, 4978.0316686490005, 5274.040833696853,
		5587.6516195508075, 5919.91067304341, 6271.9268778661935, 6644.875055365877, 7039.999885401354,
		7458.620060346964, 7902.132686105661, 8372.017944820036, 8869.844034842557, 9397.27240445174,
		9956.06329678126, 10548.081624467713, 11175.303193623111, 11839.821297904024, 12543.853704684494,
		13289.750056648398, 14079.999713503388, 14917.240059987414, 15804.265307895013, 16744.035821499314,
		17739.687997492496, 18794.544732418064, 19912.126512529045, 21096.163163083453
	};
	/**
	 * 0の時中止
	 */
	public static int toVelocity(double val){
		// Divides by the static per of 78.125 and caps the result at 127. So a measurement of 1000
		// gives 12, anything from 9921.875 up gives 127, and zero or a negative value gives 0.
		if(val<=0){
			return 0;
		}
		int vel=(int)(val/per);
		return Math.min(vel,127);
	}
	/**
	 * Holds one buffered unpitched frame. Its note is created as 0 and is not used on flush, where
	 * the next pitched frame's note is written instead.
	 */
	public class NoteData{
		private int start;
		private int end;
		private int note;
		private int velocity;
		public NoteData(int start,int end,int note,int velocity){
			this.start=start;
			this.end=end;
			this.note=note;
			this.velocity=velocity;
		}
		public int getEnd() {
			return end;
		}
		public void setEnd(int end) {
			this.end = end;
		}
		public int getNote() {
			return note;
		}
		public void setNote(int note) {
			this.note = note;
		}
		public int getStart() {
			return start;
		}
		public void setStart(int start) {
			this.start = start;
		}
		public int getVelocity() {
			return velocity;
		}
		public void setVelocity(int velocity) {
			this.velocity = velocity;
		}
	}
	/**
	 * BPM
	 */
	private int tempo=240;

	/**
	 * Measurement units per velocity step in toVelocity. Inside makeMIDI a local per of 60 hides
	 * this field.
	 */
	static double per=78.125;
	private List<NoteData> noVoices;
	/**
	 * Note number, before shift, of the latest pitched frame. 0 means there has been none since
	 * the last silent frame, which makes an unpitched frame buffer rather than repeat.
	 */
	private int lastNote;
	public void makeMIDI(ESPS[] espses,File file) throws IOException{
		log.info("makeMIDI:"+espses.length+" espses,file="+file.getAbsolutePath());
		try {
			int resolution=4;
			// tempo also serves as the PPQ resolution, so there are 240 ticks per quarter note.
			Sequence seq=new Sequence(Sequence.PPQ,tempo);
			Track track = seq.createTrack();
			
			MetaMessage meta=new MetaMessage();
	       // 60000000/240 gives 250000 microseconds per quarter note, so 240 ticks last 0.25 s and
	       // one tick lasts about 1.04 ms.
	       int usPerQuarterNote = 60000000 / tempo;
	       byte[] data = new byte[3];
	       // A Set Tempo meta event (type 0x51) carries the value as 3 big-endian bytes, so 250000
	       // becomes 0x03, 0xD0, 0x90.
	       data[0] = (byte)(usPerQuarterNote / 0x10000);
	       data[1] = (byte)((usPerQuarterNote % 0x10000) / 0x100);
	       data[2] = (byte)(usPerQuarterNote % 0x100);
	       meta.setMessage(0x51, data, data.length);
			track.add(new MidiEvent(meta,0));
			
			ShortMessage mes = new ShortMessage();
			mes.setMessage(ShortMessage.PROGRAM_CHANGE, instrument, 0);
			
			track.add(new MidiEvent(mes,0));
			
			// Each frame advances 60/4 = 15 ticks, about 15.6 ms.
			int per=60;
			int start=4;
			for(int i=0;i<espses.length;i++){
				if(espses[i].getPitch()>0){
					log.trace(pitchToNoteNumber(espses[i].getPitch())+this.shift+" "+espses[i].getMeasurements());
					int note=pitchToNoteNumber(espses[i].getPitch());
					int velocity=defaultVelocity;
					
					if(setVelocity){
						velocity=toVelocity(espses[i].getMeasurements());
					}
					if(noVoices!=null){
						// Buffered unpitched frames keep their own times and velocities but take
						// this frame's note. The buffer is then dropped so each of them is written
						// only once.
						NoteData[] ndata=noVoices.toArray(new NoteData[noVoices.size()]);
						for(int j=0;j<ndata.length;j++){
							log.trace("start novoice");
							addNote(track,ndata[j].getStart(), ndata[j].getEnd(), note+this.shift, ndata[j].getVelocity());
						}
						noVoices=null;
					}
					log.info("addNote:"+(start)+","+(start+per/resolution)+","+(note+shift)+","+velocity);
					addNote(track,(start), (start+per/resolution), note+shift,velocity);
					lastNote=note;
				}else if(espses[i].getMeasurements()>noVoiceMin){
					log.trace("*0:"+espses[i].getMeasurements());
					int velocity=defaultVelocity;
					
					if(setVelocity){
						velocity=toVelocity(espses[i].getMeasurements());
					}
					//for novoice
					if(lastNote==0){
						if(noVoices==null){
							noVoices=new ArrayList<NoteData>();
						}
						NoteData noteData=new NoteData(start,start+per/resolution,0,velocity);
						noVoices.add(noteData);
					}else{
						log.trace("end novoice");
						// Otherwise the unpitched frame repeats the last pitched note, with its
						// own velocity.
						addNote(track,start, start+per/resolution, lastNote+this.shift, velocity);
					}
				}else{
					log.trace("0:"+espses[i].getMeasurements());
					// A quiet frame discards any buffered frames without writing them and ends the
					// run, so later unpitched frames start buffering again.
					noVoices=null;
					lastNote=0;
				}
				start+=per/resolution;
			}
			if(track.size()==0){
				throw new IOException("empty midi");
			}
			MidiSystem.write(seq,0,file);
			// Integer division by 960 ticks per second gives whole seconds.
			log.info(start+" tick, "+(start/(tempo*resolution))+" sec");
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Walks the frames the same way as the other overload, but notes go into noteList and reach
	 * the track only after they are averaged per subtitle. Notes that intersect no subtitle are
	 * dropped.
	 */
	public void makeMIDI(ESPS[] espses,StandardSubObject[] subtitles,File file) throws IOException{
		log.info("makeMIDI:"+espses.length+" espses,file="+file.getAbsolutePath());
		List noteList=new ArrayList();
		try {
			int resolution=4;
			Sequence seq=new Sequence(Sequence.PPQ,tempo);
			Track track = seq.createTrack();
			
			MetaMessage meta=new MetaMessage();
	       int usPerQuarterNote = 60000000 / tempo;
	       byte[] data = new byte[3];
	       data[0] = (byte)(usPerQuarterNote / 0x10000);
	       data[1] = (byte)((usPerQuarterNote % 0x10000) / 0x100);
	       data[2] = (byte)(usPerQuarterNote % 0x100);
	       meta.setMessage(0x51, data, data.length);
			track.add(new MidiEvent(meta,0));
			
			ShortMessage mes = new ShortMessage();
			mes.setMessage(ShortMessage.PROGRAM_CHANGE, instrument, 0);
			
			track.add(new MidiEvent(mes,0));
			
			int per=60;
			int start=4;
			
			for(int i=0;i<espses.length;i++){
				if(espses[i].getPitch()>0){
					log.trace(pitchToNoteNumber(espses[i].getPitch())+this.shift+" "+espses[i].getMeasurements());
					int note=pitchToNoteNumber(espses[i].getPitch());
					int velocity=defaultVelocity;
					if(setVelocity){
						velocity=toVelocity(espses[i].getMeasurements());
					}
					if(noVoices!=null){
						NoteData[] ndata=noVoices.toArray(new NoteData[noVoices.size()]);
						for(int j=0;j<ndata.length;j++){
							log.trace("start novoice");
							addNote(noteList, ndata[j].getStart(), ndata[j].getEnd(), note+shift, ndata[j].getVelocity());
						}
						noVoices=null;
					}
					log.info("addNote:"+(start)+","+(start+per/resolution)+","+(note+shift)+","+velocity);
					addNote(noteList, (start), (start+per/resolution), note+shift,velocity);
					lastNote=note;
				}else if(espses[i].getMeasurements()>noVoiceMin){
					log.trace("*0:"+espses[i].getMeasurements());
					int velocity=defaultVelocity;
					if(setVelocity){
						velocity=toVelocity(espses[i].getMeasurements());
					}
					//for novoice
					if(lastNote==0){
						if(noVoices==null){
							noVoices=new ArrayList<NoteData>();
						}
						NoteData noteData=new NoteData(start,start+per/resolution,0,velocity);
						noVoices.add(noteData);
					}else{
						log.trace("end novoice");
						addNote(noteList, start, start+per/resolution, lastNote+this.shift, velocity);
					}
				}else{
					log.trace("0:"+espses[i].getMeasurements());
					noVoices=null;
					lastNote=0;
				}
				start+=per/resolution;
			}
			Note[] notes=(Note[]) noteList.toArray(new Note[noteList.size()]);
			List[] subNotes=new List[subtitles.length];
			
			if(subtitles.length>0){
				for(int i=0;i<notes.length;i++){
					// Because of the break, each note joins only the first subtitle, in array
					// order, whose span it intersects.
					for(int j=0;j<subtitles.length;j++){
						if(inTime(notes[i],subtitles[j])){
							if(subNotes[j]==null){
								subNotes[j]=new ArrayList();
							}
							subNotes[j].add(notes[i]);
							break;
						}
					}
				}
			}
			// A subtitle that got no notes leaves a null slot and writes nothing.
			for(int i=0;i<subNotes.length;i++){
				if(subNotes[i]!=null){
					addAverageNote(track,subNotes[i]);
				}
			}
			if(track.size()==0){
				throw new IOException("empty midi");
			}
			MidiSystem.write(seq,0,file);
			log.info(start+" tick, "+(start/(tempo*resolution))+" sec");
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Merges a group into one note running from the earliest start to the latest end, with note
	 * and velocity as truncated means; for example, notes 60, 61 and 63 give 184/3 = 61.
	 */
	private void addAverageNote(Track track, List list) {
		Note[] subNotes=(Note[]) list.toArray(new Note[list.size()]);
		int startAvg=0;
		int endAvg=0;
		long noteAvg=0;
		long velocityAvg=0;
		for(int i=0;i<subNotes.length;i++){
			if(i==0){
				startAvg=subNotes[i].start;
				endAvg=subNotes[i].end;
			}else{
				startAvg=Math.min(subNotes[i].getStart(), startAvg);
				endAvg=Math.max(subNotes[i].getEnd(),endAvg);
			}
			noteAvg+=subNotes[i].getNote();
			velocityAvg+=subNotes[i].getVelocity();
		}
		int note=(int) (noteAvg/subNotes.length);
		int velocity=(int) (velocityAvg/subNotes.length);
		addNote(track,startAvg,endAvg,note,velocity);
	}
	/**
	 * Milliseconds per tick: 1000/(240*4) ≈ 1.0417, so tick 960 maps to 1000 ms. This reads tempo
	 * during field initialization, which works only because tempo is declared earlier in the
	 * class.
	 */
	private double cal_1000=1000/(tempo*4.0);
	public boolean inTime(Note note,StandardSubObject sub){
		// Converts the note's tick range to whole milliseconds before asking the subtitle whether
		// the two overlap.
		long start=(long) (note.getStart()*cal_1000);
		long end=(long)(note.getEnd()*cal_1000);
		return sub.intersect(start,end);
	}
	public static class Note{
		private int start;
		private int end;
		private int note;
		private int velocity;
		public Note(int start,int end,int note,int velocity){
			this.start=start;
			this.end=end;
			this.note=note;
			this.velocity=velocity;
		}
		public int getEnd() {
			return end;
		}
		public void setEnd(int end) {
			this.end = end;
		}
		public int getNote() {
			return note;
		}
		public void setNote(int note) {
			this.note = note;
		}
		public int getStart() {
			return start;
		}
		public void setStart(int start) {
			this.start = start;
		}
		public int getVelocity() {
			return velocity;
		}
		public void setVelocity(int velocity) {
			this.velocity = velocity;
		}
	}

	public static void addNote(List list,int start,int end,int note,int velocity){
		list.add(new Note(start,end,note,velocity));
	}
	/**
	 * Writes NOTE_ON at start and NOTE_OFF with velocity 0 at end, both on channel 0. An
	 * InvalidMidiDataException is printed and not rethrown.
	 */
	public static void addNote(Track track,int start,int end,int note,int velocity){
		ShortMessage note1=new ShortMessage();
		try {
			note1.setMessage(ShortMessage.NOTE_ON,note,velocity);
			track.add(new MidiEvent(note1,start));
			note1=new ShortMessage();
			note1.setMessage(ShortMessage.NOTE_OFF,note,0);
			track.add(new MidiEvent(note1,end));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps each pitch in a new ESPS on which only the pitch is set, then runs the frame walk; no
	 * measurement is set here.
	 */
	public void makeMIDI(Double[] pitchs,File file) throws IOException{
		ESPS[] espses=new ESPS[pitchs.length];
		for(int i=0;i<pitchs.length;i++){
			espses[i]=new ESPS();
			espses[i].setPitch(pitchs[i]);
		}
		makeMIDI(espses,file);
	}
	public void makeMIDI(double[] pitchs,File file) throws IOException{
		ESPS[] espses=new ESPS[pitchs.length];
		for(int i=0;i<pitchs.length;i++){
			espses[i]=new ESPS();
			espses[i].setPitch(pitchs[i]);
		}
		makeMIDI(espses,file);
	}
	/**
	 * Notes 0 to 8 are computed in equal temperament from A4 = 440 Hz (e.g. note 0 ≈ 8.18 Hz),
	 * notes from 9 up are read from note_pitchs, and out-of-range numbers give 0.
	 */
	public static double noteNumberToPitch(int noteNo){
		if(noteNo<0 || noteNo>=128){
			return 0;
		}
		if(noteNo<9){
			return 440.0*Math.pow(2,(noteNo-69)/12.0);
		}
		return note_pitchs[noteNo-9];
	}
}
