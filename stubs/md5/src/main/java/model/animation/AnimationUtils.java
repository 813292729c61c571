// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.animation;

import model.SkeletalKeyFrame;
import model.Skeleton;

public class AnimationUtils {
	/**
	 * Turns the bind frame from model space (as MD5 mesh files hold it) into parent-relative
	 * transforms. Children come after parents, so going backwards keeps parents global until used.
	 */
	public static void globalToLocal(Skeleton skeleton) {
		SkeletalKeyFrame f = skeleton.getBindFrame();
		int[] parents = skeleton.getParents();
		for (int i = parents.length - 1; i >= 0; i--) {
			int p = parents[i];
			if (p >= 0) {
				com.jme.math.Quaternion inv = f.rotations[p].inverse();
				f.positions[i] = inv.mult(f.positions[i].subtract(f.positions[p]));
				f.rotations[i] = inv.mult(f.rotations[i]);
			}
		}
	}
}
