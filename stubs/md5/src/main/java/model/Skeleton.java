// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

/** Joints in file order; a parent always comes before its children, roots have parent -1. */
public class Skeleton {
	private String[] jointNames;

	private int[] parents;

	private SkeletalKeyFrame bindFrame = new SkeletalKeyFrame();

	public Skeleton(int joints) {
		jointNames = new String[joints];
		parents = new int[joints];
		bindFrame.positions = new Vector3f[joints];
		bindFrame.rotations = new Quaternion[joints];
	}

	public String[] getJointNames() {
		return jointNames;
	}

	public int[] getParents() {
		return parents;
	}

	public SkeletalKeyFrame getBindFrame() {
		return bindFrame;
	}

	/** Joint transforms in model space from a frame of parent-relative ones. */
	public void toGlobal(SkeletalKeyFrame local, Vector3f[] pos, Quaternion[] rot) {
		for (int i = 0; i < parents.length; i++) {
			int p = parents[i];
			if (p < 0) {
				pos[i] = new Vector3f(local.positions[i]);
				rot[i] = new Quaternion(local.rotations[i]);
			} else {
				pos[i] = rot[p].mult(local.positions[i]).addLocal(pos[p]);
				rot[i] = rot[p].mult(local.rotations[i]);
			}
		}
	}
}
