/*
 * Holds one bone's pose as plain fields behind the BonePoseInfo accessors; angle limits start at
 * -180 and 180 degrees and position limits start at zero. getRotation builds a new quaternion from
 * the current angles, which are in degrees, and the random methods overwrite all three angles with
 * values from a range based on those limits. The setters do not check values against the limits,
 * so callers must keep angles and limits consistent.
 */
package jp.quadevex.akjrcp.motiontools.bone;

import com.jme.math.FastMath;
import com.jme.math.Quaternion;

public class BonePoseInfoData implements BonePoseInfo {
	private String keyName;

	private String labelName;

	private boolean lock;

	private float angleX;

	private float angleY;

	private float angleZ;

	private boolean root;

	/**
	 * These are angle limits in degrees; random() uses the midpoint of each min/max pair as its
	 * center.
	 */
	private float maxAngleX = 180;

	private float maxAngleY = 180;

	private float maxAngleZ = 180;

	private float minAngleX = -180;

	private float minAngleY = -180;

	private float minAngleZ = -180;

	private float positionX;

	private float positionY;

	private float positionZ;

	private float maxPositionX;

	private float maxPositionY;

	private float maxPositionZ;

	private float minPositionX;

	private float minPositionY;

	private float minPositionZ;

	private boolean enabled = true;

	/**
	 * This is the linked bone, null until it is set; the mirror factors below default to 1, the
	 * same value BoneInfoDataHash returns when there is no mirror entry.
	 */
	private BonePoseInfo syncTarget;

	private int syncMirrorX = 1;

	private int syncMirrorY = 1;

	private int syncMirrorZ = 1;

	/**
	 * Only the root flag is set here; the key and label names stay null until their setters run.
	 */
	public BonePoseInfoData(boolean root) {
		this.root = root;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public float getAngleX() {
		return angleX;
	}

	public void setAngleX(float angleX) {
		this.angleX = angleX;
	}

	public float getAngleY() {
		return angleY;
	}

	public void setAngleY(float angleY) {
		this.angleY = angleY;
	}

	public float getAngleZ() {
		return angleZ;
	}

	public void setAngleZ(float angleZ) {
		this.angleZ = angleZ;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public float getMaxAngleX() {
		return maxAngleX;
	}

	public void setMaxAngleX(float maxAngleX) {
		this.maxAngleX = maxAngleX;
	}

	public float getMaxAngleY() {
		return maxAngleY;
	}

	public void setMaxAngleY(float maxAngleY) {
		this.maxAngleY = maxAngleY;
	}

	public float getMaxAngleZ() {
		return maxAngleZ;
	}

	public void setMaxAngleZ(float maxAngleZ) {
		this.maxAngleZ = maxAngleZ;
	}

	public float getMinAngleX() {
		return minAngleX;
	}

	public void setMinAngleX(float minAngleX) {
		this.minAngleX = minAngleX;
	}

	public float getMinAngleY() {
		return minAngleY;
	}

	public void setMinAngleY(float minAngleY) {
		this.minAngleY = minAngleY;
	}

	public float getMinAngleZ() {
		return minAngleZ;
	}

	public void setMinAngleZ(float minAngleZ) {
		this.minAngleZ = minAngleZ;
	}

	public float getPositionX() {
		return positionX;
	}

	public void setPositionX(float positionX) {
		this.positionX = positionX;
	}

	public float getPositionY() {
		return positionY;
	}

	public void setPositionY(float positionY) {
		this.positionY = positionY;
	}

	public float getPositionZ() {
		return positionZ;
	}

	public void setPositionZ(float positionZ) {
		this.positionZ = positionZ;
	}

	public float getMaxPositionX() {
		return maxPositionX;
	}

	public void setMaxPositionX(float maxPositionX) {
		this.maxPositionX = maxPositionX;
	}

	public float getMaxPositionY() {
		return maxPositionY;
	}

	public void setMaxPositionY(float maxPositionY) {
		this.maxPositionY = maxPositionY;
	}

	public float getMaxPositionZ() {
		return maxPositionZ;
	}

	public void setMaxPositionZ(float maxPositionZ) {
		this.maxPositionZ = maxPositionZ;
	}

	public float getMinPositionX() {
		return minPositionX;
	}

	public void setMinPositionX(float minPositionX) {
		this.minPositionX = minPositionX;
	}

	public float getMinPositionY() {
		return minPositionY;
	}

	public void setMinPositionY(float minPositionY) {
		this.minPositionY = minPositionY;
	}

	public float getMinPositionZ() {
		return minPositionZ;
	}

	public void setMinPositionZ(float minPositionZ) {
		this.minPositionZ = minPositionZ;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Each call returns a new Quaternion built by fromAngles from the three angles converted from
	 * degrees to radians, so changing the result does not change this bone.
	 */
	public Quaternion getRotation() {
		Quaternion rot = new Quaternion();
		rot.fromAngles(getAngleX() * FastMath.DEG_TO_RAD, getAngleY()
				* FastMath.DEG_TO_RAD, getAngleZ() * FastMath.DEG_TO_RAD);
		return rot;
	}

	/**
	 * Uses the midpoint of each limit pair as the center and full spread; for limits -90 and 30
	 * the center is (30 - -90) / 2 + -90 = -30, and the range covers all of -90..30.
	 */
	public void random() {
		float xCenter = (maxAngleX - minAngleX) / 2 + minAngleX;
		float yCenter = (maxAngleY - minAngleY) / 2 + minAngleY;
		float zCenter = (maxAngleZ - minAngleZ) / 2 + minAngleZ;
		random(xCenter, yCenter, zCenter, 1);
	}

	/**
	 * For each axis the range runs from center + (min - center) * degree to center + (max -
	 * center) * degree. With center 0, limits -180 and 180 and degree 0.5, the range is -90..90;
	 * with degree 0 the range shrinks to the center.
	 */
	public void random(float centerX, float centerY, float centerZ, float degree) {
		float minXDegree = centerX
				+ (minAngleX - centerX) * degree;
		float maxXDegree = centerX
				+ (maxAngleX - centerX) * degree;
		// Keeps the center inside the range even when it lies outside the limits or degree is
		// negative; with center 200, max 180 and degree 1, the upper end becomes 200.
		minXDegree = Math.min(centerX, minXDegree);
		maxXDegree = Math.max(centerX, maxXDegree);
		if (isEnabled()) {
		}
		float minYDegree = centerY
				+ (minAngleY - centerY) * degree;
		float maxYDegree = centerY
				+ (maxAngleY - centerY) * degree;
		minYDegree = Math.min(centerY, minYDegree);
		maxYDegree = Math.max(centerY, maxYDegree);
		if (isEnabled()) {
		}
		float minZDegree = centerZ
				+ (minAngleZ - centerZ) * degree;
		float maxZDegree = centerZ
				+ (maxAngleZ - centerZ) * degree;
		minZDegree = Math.min(centerZ, minZDegree);
		maxZDegree = Math.max(centerZ, maxZDegree);
		if (isEnabled()) {
		}
		// Math.random() is in [0, 1), so each value lies from the lower end up to just below the
		// upper end. The int cast then truncates toward zero, so -89.7 gives -89, and the result
		// is stored without clamping to the limits.
		angleX = (int) (Math.random() * (maxXDegree - minXDegree) + minXDegree);
		angleY = (int) (Math.random() * (maxYDegree - minYDegree) + minYDegree);
		angleZ = (int) (Math.random() * (maxZDegree - minZDegree) + minZDegree);
	}

	public int getSyncMirrorX() {
		return syncMirrorX;
	}

	public void setSyncMirrorX(int syncMirrorX) {
		this.syncMirrorX = syncMirrorX;
	}

	public int getSyncMirrorY() {
		return syncMirrorY;
	}

	public void setSyncMirrorY(int syncMirrorY) {
		this.syncMirrorY = syncMirrorY;
	}

	public int getSyncMirrorZ() {
		return syncMirrorZ;
	}

	public void setSyncMirrorZ(int syncMirrorZ) {
		this.syncMirrorZ = syncMirrorZ;
	}

	public BonePoseInfo getSyncTarget() {
		return syncTarget;
	}

	public void setSyncTarget(BonePoseInfo syncTarget) {
		this.syncTarget = syncTarget;
	}
}
