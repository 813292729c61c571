/*
 * Models one sung note and renders it as two linked text sections. The "[ID#nnnn]" event from
 * getNoteData points through LyricHandle to the "[h#nnnn]" section that getLyricData writes, so
 * both must get the same id.
 */
package jalleza;

public class JallezaNote implements Cloneable {

	@Override
	public Object clone() {
		try {
			// A field-by-field copy; the String fields are shared between the copies.
			return super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}

	private int dynamics = 64;

	private String label;

	private String phonetics;

	private int length;

	private int start;

	private int note;

	public JallezaNote(final int note, final int start, final int length, final String label, final String phonetics) {
		this.note = note;
		this.start = start;
		this.length = length;
		this.label = label;
		this.phonetics = phonetics;
	}

	public JallezaNote(final int note, final int start, final int length, final String label, final String phonetics,
			final int dynamics) {
		this(note, start, length, label, phonetics);
		this.dynamics = dynamics;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getPhonetics() {
		return this.phonetics;
	}

	public void setPhonetics(final String phonetics) {
		this.phonetics = phonetics;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(final int length) {
		this.length = length;
	}

	public int getStart() {
		return this.start;
	}

	public void setStart(final int start) {
		this.start = start;
	}

	public int getNote() {
		return this.note;
	}

	public void setNote(final int note) {
		this.note = note;
	}

	public int getDynamics() {
		return this.dynamics;
	}

	public void setDynamics(final int dynamics) {
		this.dynamics = dynamics;
	}

	public String getNoteData(final int id) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("[ID#" + this.toId(id) + "]" + "\n");
		buffer.append("Type=Anote\n");
		buffer.append("Length=" + this.length + "\n");
		buffer.append("Note#=" + this.note + "\n");
		buffer.append("Dynamics=" + this.dynamics + "\n");

		// These values are fixed for every note, and start is not written here.
		buffer.append("PMBendDepth=8" + "\n");
		buffer.append("PMBendLength=0" + "\n");
		buffer.append("PMbPortamentoUse=0" + "\n");
		buffer.append("DEMdecGainRate=50" + "\n");
		buffer.append("DEMaccent=50" + "\n");
		buffer.append("LyricHandle=h#" + this.toId(id) + "\n");
		return buffer.toString();
	}

	public String getLyricData(final int id) {
		// phonetics is split on single spaces.
		final String[] syllables = this.phonetics.split(" ");
		final StringBuffer buffer = new StringBuffer();
		buffer.append("[h#" + this.toId(id) + "]" + "\n");
		String numLabel = "1.000000";
		// Adds 0 for each syllable isVowel accepts and 64 for any other, then a final 0. Two
		// syllables of which only the second is a vowel give "1.000000,64,0,0".
		for (int i = 0; i < syllables.length; i++) {
			if (PhoneticsUtils.isVowel(syllables[i])) {
				numLabel += ",0";
			} else {
				numLabel += ",64";
			}
		}
		numLabel += ",0";
		buffer.append("L0=" + "\"" + this.label + "\"," + "\"" + this.phonetics + "\"," + numLabel + "\n");
		return buffer.toString();
	}

	/**
	 * Pads with zeros to at least four characters, so 7 becomes "0007" and 12345 stays "12345".
	 */
	private String toId(final int id) {
		String digits = id + "";
		while (digits.length() < 4) {
			digits = "0" + digits;
		}
		return digits;
	}
}
