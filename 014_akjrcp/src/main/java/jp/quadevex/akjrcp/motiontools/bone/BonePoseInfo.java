/*
 * Declares the editable pose of one bone: rotation angles with per-axis limits, position with
 * limits, enable, lock and root flags, key and label names, and a link to a sync target with
 * per-axis mirror factors. getRotation turns the angles into a quaternion, and the random methods
 * pick new angles from a range based on the limits.
 */
package jp.quadevex.akjrcp.motiontools.bone;

import com.jme.math.Quaternion;

public interface BonePoseInfo {
	/**
	 * BonePoseInfoData treats the angles as degrees and converts them to radians here.
	 */
	public Quaternion getRotation();

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	public String getKeyName();

	public void setKeyName(String keyName);

	public String getLabelName();

	public void setLabelName(String labelName);

	public boolean isLock();

	public void setLock(boolean lock);

	public float getAngleX();

	public void setAngleX(float angleX);

	public float getAngleY();

	public void setAngleY(float angleY);

	public float getAngleZ();

	public void setAngleZ(float angleZ);

	public boolean isRoot();

	public void setRoot(boolean root);

	public float getMaxAngleX();

	public void setMaxAngleX(float maxAngleX);

	public float getMaxAngleY();

	public void setMaxAngleY(float maxAngleY);

	public float getMaxAngleZ();

	public void setMaxAngleZ(float maxAngleZ);

	public float getMinAngleX();

	public void setMinAngleX(float minAngleX);

	public float getMinAngleY();

	public void setMinAngleY(float minAngleY);

	public float getMinAngleZ();

	public void setMinAngleZ(float minAngleZ);

	public float getPositionX();

	public void setPositionX(float positionX);

	public float getPositionY();

	public void setPositionY(float positionY);

	public float getPositionZ();

	public void setPositionZ(float positionZ);

	public float getMaxPositionX();

	public void setMaxPositionX(float maxPositionX);

	public float getMaxPositionY();

	public void setMaxPositionY(float maxPositionY);

	public float getMaxPositionZ();

	public void setMaxPositionZ(float maxPositionZ);

	public float getMinPositionX();

	public void setMinPositionX(float minPositionX);

	public float getMinPositionY();

	public void setMinPositionY(float minPositionY);

	public float getMinPositionZ();

	public void setMinPositionZ(float minPositionZ);

	public void random();

	/**
	 * Picks angles around the given center; degree scales how far the range reaches toward the min
	 * and max limits. BonePoseInfoData gives the exact rule.
	 */
	public void random(float centerX, float centerY, float centerZ, float degree);

	/**
	 * These per-axis factors default to 1 in both BonePoseInfoData and BoneInfoDataHash and go
	 * with getSyncTarget.
	 */
	public int getSyncMirrorX();

	public int getSyncMirrorY();

	public int getSyncMirrorZ();

	public BonePoseInfo getSyncTarget();

	public void setSyncMirrorX(int syncMirrorX);

	public void setSyncMirrorY(int syncMirrorY);

	public void setSyncMirrorZ(int syncMirrorZ);

	public void setSyncTarget(BonePoseInfo bonePoseInfo);
}
