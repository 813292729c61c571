// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.animation;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import model.SkeletalKeyFrame;
import model.Skeleton;

/**
 * Key frames in time order over a base frame. Joints whose supplied bit is set are interpolated
 * between the key frames (lerp / slerp); the others keep the base frame.
 */
public class SkeletalAnimation extends Animation {
	private SkeletalKeyFrame baseFrame;

	private List<SkeletalKeyFrame> keyFrames = new ArrayList<SkeletalKeyFrame>();

	private Skeleton skeleton;

	private BitSet suppliedPositions = new BitSet();

	private BitSet suppliedRotations = new BitSet();

	public void setBaseFrame(SkeletalKeyFrame baseFrame) {
		this.baseFrame = baseFrame;
	}

	public void addKeyFrame(SkeletalKeyFrame frame) {
		keyFrames.add(frame);
	}

	public void setSkeleton(Skeleton skeleton) {
		this.skeleton = skeleton;
	}

	public Skeleton getSkeleton() {
		return skeleton;
	}

	public BitSet getSuppliedPositions() {
		return suppliedPositions;
	}

	public BitSet getSuppliedRotations() {
		return suppliedRotations;
	}

	public float getLength() {
		return keyFrames.isEmpty() ? 0 : keyFrames.get(keyFrames.size() - 1).time;
	}

	/** The pose at a time; before the first and after the last key frame it holds still. */
	public SkeletalKeyFrame getFrame(float time) {
		int joints = baseFrame.positions.length;
		SkeletalKeyFrame out = new SkeletalKeyFrame();
		out.time = time;
		out.positions = new Vector3f[joints];
		out.rotations = new Quaternion[joints];
		SkeletalKeyFrame a = null, b = null;
		for (SkeletalKeyFrame f : keyFrames) {
			if (f.time <= time || a == null) {
				a = f;
			}
			if (f.time >= time) {
				b = f;
				break;
			}
		}
		if (b == null) {
			b = a;
		}
		float t = (a == null || b.time <= a.time) ? 0 : (time - a.time) / (b.time - a.time);
		for (int i = 0; i < joints; i++) {
			if (a != null && suppliedPositions.get(i)) {
				out.positions[i] = a.positions[i].mult(1 - t).addLocal(b.positions[i].mult(t));
			} else {
				out.positions[i] = new Vector3f(baseFrame.positions[i]);
			}
			if (a != null && suppliedRotations.get(i)) {
				out.rotations[i] = new Quaternion().slerp(a.rotations[i], b.rotations[i], t);
			} else {
				out.rotations[i] = new Quaternion(baseFrame.rotations[i]);
			}
		}
		return out;
	}
}
