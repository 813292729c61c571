// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

/** Joint positions and rotations relative to the parent joint, at a time in seconds. */
public class SkeletalKeyFrame {
	public Vector3f[] positions;

	public Quaternion[] rotations;

	public float time;
}
