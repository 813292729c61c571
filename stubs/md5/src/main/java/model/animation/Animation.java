// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.animation;

/** Something that gives a pose for a time; the length is the last key frame's time. */
public abstract class Animation {
	public abstract float getLength();

	public abstract Object getFrame(float time);
}
