/*
 * Holds one voice track: its notes, nine breakpoint lists of control values, and the settings
 * written to the Common section. getCommonData and getEventListData turn this state into INI-style
 * text sections, which JallezaSystem.write concatenates and stores in MIDI meta events. clone
 * builds a new track and copies the notes and list entries through their own clone methods, so the
 * copy does not share these lists with the original.
 */
package jalleza;

import java.util.ArrayList;
import java.util.List;

public class JallezaTrack implements Cloneable
{
	public static final String VOICE = "Voice";

	/**
	 * Kept in insertion order, and getEventListData numbers notes by that order starting from ID
	 * 1.
	 */
	private List<JallezaNote>        notes                   = new ArrayList<JallezaNote> ();
	/**
	 * Each entry is written as its toString line, and its getLocation is the tick used to track
	 * the furthest point.
	 */
	private List<ListValue>           dynamicsBPList          = new ArrayList<ListValue> ();
	private List<ListValue>           pitchBendBPList         = new ArrayList<ListValue> ();
	private List<ListValue>           pitchBendSensBPList     = new ArrayList<ListValue> ();
	private List<ListValue>           genderFactorBPList      = new ArrayList<ListValue> ();
	private List<ListValue>           epRResidualBPList       = new ArrayList<ListValue> ();
	private List<ListValue>           epRESlopeBPList         = new ArrayList<ListValue> ();
	private List<ListValue>           epRESlopeDepthBPList    = new ArrayList<ListValue> ();
	private List<ListValue>           openingBPList           = new ArrayList<ListValue> ();
	private List<ListValue>           portamentoTimingBPList  = new ArrayList<ListValue> ();

	private String version     = "DSB301";
	private String name        = "Voice1";
	/**
	 * Written as three comma-separated values on the Color line.
	 */
	private int[] color        = {0xb5, 0xa2, 0x7b};
	private int dynamicsMode   = 1;
	private int playMode       = 1;
	/**
	 * These four mixer values are not part of the Common text and are reached only through their
	 * accessors here.
	 */
	private int feder          = 0;
	private int panpot         = 0;
	private int mute           = 0;
	private int solo           = 0;

	/**
	 * Each note and each breakpoint entry is copied by its own clone(), and the color array is
	 * copied too.
	 */
	public Object clone()
	{
		JallezaTrack clone = new JallezaTrack();

		clone.version             = this.version;
		clone.color               = (int[])this.color.clone();
		clone.dynamicsMode        = this.dynamicsMode;
		clone.playMode            = this.playMode;
		clone.feder               = this.feder;
		clone.panpot              = this.panpot;
		clone.mute                = this.mute;
		clone.solo                = this.solo;

		for (int j = 0; j < this.notes.size(); j++) {
			clone.addNote((JallezaNote) this.notes.get(j).clone());
		}

		for (int j = 0; j < this.dynamicsBPList.size(); j++) {
			clone.dynamicsBPList.add((ListValue) this.dynamicsBPList.get(j).clone());
		}

		for (int j = 0; j < this.pitchBendBPList.size(); j++) {
			clone.pitchBendBPList.add((ListValue) this.pitchBendBPList.get(j).clone());
		}

		for (int j = 0; j < this.pitchBendSensBPList.size(); j++) {
			clone.pitchBendSensBPList.add((ListValue) this.pitchBendSensBPList.get(j).clone());
		}

		for (int j = 0; j < this.genderFactorBPList.size(); j++) {
			clone.genderFactorBPList.add((ListValue) this.genderFactorBPList.get(j).clone());
		}
		copyList(this.epRResidualBPList, clone.epRResidualBPList);
		copyList(this.epRESlopeBPList, clone.epRESlopeBPList);
		copyList(this.epRESlopeDepthBPList, clone.epRESlopeDepthBPList);
		copyList(this.openingBPList, clone.openingBPList);
		copyList(this.portamentoTimingBPList, clone.portamentoTimingBPList);
		return clone;
	}

	public void addNote(JallezaNote note)
	{
		this.notes.add(note);
	}

	/**
	 * Returns the live list, so changes made by the caller change this track.
	 */
	public List<JallezaNote> getNotes()
	{
		return this.notes;
	}

	public int getFeder()
	{
		return feder;
	}
	public void setFeder(int feder)
	{
		this.feder = feder;
	}

	public int getPanpot()
	{
		return panpot;
	}
	public void setPanpot(int panpot)
	{
		this.panpot = panpot;
	}

	public int getMute()
	{
		return mute;
	}
	public void setMute(int mute)
	{
		this.mute = mute;
	}

	public int getSolo()
	{
		return solo;
	}
	public void setSolo(int solo)
	{
		this.solo = solo;
	}

	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * With defaults this yields "[Common]", then Version=DSB301, Name=Voice1, Color=181,162,123,
	 * DynamicsMode=1 and PlayMode=1, one per line.
	 */
	public String getCommonData()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[Common]\n");
		buffer.append("Version=" + this.version + "\n");
		buffer.append("Name=" + this.name       + "\n");
		buffer.append("Color=" + this.color[0] + "," + this.color[1] + "," + this.color[2] + "\n");
		buffer.append("DynamicsMode=" + this.dynamicsMode + "\n");
		buffer.append("PlayMode=" + this.playMode + "\n");
		return buffer.toString();
	}

	/**
	 * Builds four buffers and joins them in order: the EventList, the ID sections, the handle
	 * sections and the control lists. Entry 0 always points to ID#0000, the singer, and each note
	 * adds "start=ID#n". For notes at 480 (length 240) and 960 (length 480) the list reads
	 * 0=ID#0000, 480=ID#0001, 960=ID#0002, 1440=EOS; with no notes, EOS sits at 0.
	 */
	public String getEventListData()
	{
		StringBuffer eventListBuffer = new StringBuffer();
		int eventPos = 0;
		int id = 0;
		eventListBuffer.append("[EventList]\n");
		eventListBuffer.append(eventPos + "=ID#" + toId(id) + "\n");

		StringBuffer singerBuffer = new StringBuffer();
		singerBuffer.append("[ID#0000]\n");
		singerBuffer.append("Type=Singer\n");
		singerBuffer.append("IconHandle=h#0000\n");

		StringBuffer lyricHandleBuffer = new StringBuffer();
		lyricHandleBuffer.append("[h#0000]\n");
		lyricHandleBuffer.append("IconID=$07010000\n");
		lyricHandleBuffer.append("IDS=Miku\n");
		lyricHandleBuffer.append("Original=0\n");
		lyricHandleBuffer.append("Caption=\n");
		lyricHandleBuffer.append("Length=1\n");
		lyricHandleBuffer.append("Language=0\n");
		lyricHandleBuffer.append("Program=0\n");
		// ID 0 belongs to the singer, so the first note gets ID 1.
		id++;

		for (int j = 0; j < this.notes.size(); j++) {
			int start = this.notes.get(j).getStart();
			eventListBuffer.append(start + "=ID#" + toId(id) + "\n");
			// Overwritten for every note, so EOS follows the end of the last note in list order,
			// not the latest-ending note.
			eventPos = start + this.notes.get(j).getLength();
			singerBuffer.append(this.notes.get(j).getNoteData(id));
			lyricHandleBuffer.append(this.notes.get(j).getLyricData(id));
			id++;
		}

		// Starts at the EOS tick and rises to the furthest breakpoint location across all lists.
		long lastTime = eventPos;
		StringBuffer controllBuffer = new StringBuffer();
		// Sections appear in a fixed order: PitchBend, PitchBendSens, Dynamics and GenderFactor
		// here, then the five handled by appendList. An empty list writes no header.
		if (this.pitchBendBPList.size() > 0) {
			controllBuffer.append("[PitchBendBPList]\n");
			for (int j = 0; j < this.pitchBendBPList.size(); j++) {
				controllBuffer.append(this.pitchBendBPList.get(j) + "\n");
				if (this.pitchBendBPList.get(j).getLocation() > lastTime) {
					lastTime = this.pitchBendBPList.get(j).getLocation();
				}
			}
		}
		if (this.pitchBendSensBPList.size() > 0) {
			controllBuffer.append("[PitchBendSensBPList]\n");
			for (int j = 0; j < this.pitchBendSensBPList.size(); j++) {
				controllBuffer.append(this.pitchBendSensBPList.get(j) + "\n");
				if (this.pitchBendSensBPList.get(j).getLocation() > lastTime) {
					lastTime = this.pitchBendSensBPList.get(j).getLocation();
				}
			}
		}
		if (this.dynamicsBPList.size() > 0) {
			controllBuffer.append("[DynamicsBPList]\n");
			for (int j = 0; j < this.dynamicsBPList.size(); j++) {
				controllBuffer.append(this.dynamicsBPList.get(j) + "\n");
				if (this.dynamicsBPList.get(j).getLocation() > lastTime) {
					lastTime = this.dynamicsBPList.get(j).getLocation();
				}
			}
		}
		if (this.genderFactorBPList.size() > 0) {
			controllBuffer.append("[GenderFactorBPList]\n");
			for (int j = 0; j < this.genderFactorBPList.size(); j++) {
				controllBuffer.append(this.genderFactorBPList.get(j) + "\n");
				if (this.genderFactorBPList.get(j).getLocation() > lastTime) {
					lastTime = this.genderFactorBPList.get(j).getLocation();
				}
			}
		}

		lastTime = appendList(controllBuffer, "EpRResidualBPList", this.epRResidualBPList, lastTime);
		lastTime = appendList(controllBuffer, "EpRESlopeBPList", this.epRESlopeBPList, lastTime);
		lastTime = appendList(controllBuffer, "EpRESlopeDepthBPList", this.epRESlopeDepthBPList, lastTime);
		lastTime = appendList(controllBuffer, "OpeningBPList", this.openingBPList, lastTime);
		lastTime = appendList(controllBuffer, "PortamentoTimingBPList", this.portamentoTimingBPList, lastTime);

		// Added after all notes are scanned, so it is always the final EventList line.
		eventListBuffer.append(eventPos + "=EOS" + "\n");

		StringBuffer buffer = new StringBuffer();
		buffer.append(eventListBuffer);
		buffer.append(singerBuffer);
		buffer.append(lyricHandleBuffer);
		buffer.append(controllBuffer);

		return buffer.toString();
	}

	/**
	 * Appends clones to the target and does not clear it first.
	 */
	private static void copyList(List<ListValue> from, List<ListValue> to)
	{
		for (int j = 0; j < from.size(); j++) {
			to.add((ListValue) from.get(j).clone());
		}
	}

	/**
	 * Writes a "[name]" section of "tick=value" lines if the list is not empty; returns the
	 * furthest location seen.
	 */
	private static long appendList(StringBuffer buffer, String name, List<ListValue> list, long lastTime)
	{
		if (list.size() > 0) {
			buffer.append("[" + name + "]\n");
			for (int j = 0; j < list.size(); j++) {
				buffer.append(list.get(j) + "\n");
				// For locations 100, 50 and 300 with lastTime 200, the value becomes 300.
				lastTime = Math.max(lastTime, list.get(j).getLocation());
			}
		}
		return lastTime;
	}

	/**
	 * Same padding as JallezaSystem.toId.
	 */
	private String toId(int no)
	{
		String ret = "" + no;
		while (ret.length() < 4) {
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * This getter and those below return the live lists, so callers add and remove breakpoints
	 * directly.
	 */
	public List<ListValue> getDynamicsBPList()
	{
		return dynamicsBPList;
	}

	public List<ListValue> getPitchBendBPList()
	{
		return pitchBendBPList;
	}

	public List<ListValue> getPitchBendSensBPList()
	{
		return pitchBendSensBPList;
	}

	public List<ListValue> getGenderFactorBPList()
	{
		return genderFactorBPList;
	}

	public List<ListValue> getEpRResidualBPList()
	{
		return epRResidualBPList;
	}

	public List<ListValue> getEpRESlopeBPList()
	{
		return epRESlopeBPList;
	}

	public List<ListValue> getEpRESlopeDepthBPList()
	{
		return epRESlopeDepthBPList;
	}

	public List<ListValue> getOpeningBPList()
	{
		return openingBPList;
	}

	public List<ListValue> getPortamentoTimingBPList()
	{
		return portamentoTimingBPList;
	}
}
