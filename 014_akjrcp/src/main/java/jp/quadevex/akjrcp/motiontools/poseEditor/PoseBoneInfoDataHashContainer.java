/*
 * Receives the random and animation poses loaded from pose files; the settings window passes null
 * when a pose file choice is cleared.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

import jp.quadevex.akjrcp.motiontools.bone.BoneInfoDataHash;

public interface PoseBoneInfoDataHashContainer {

	void setRandomPose(BoneInfoDataHash boneInfoDataHash);

	void setAnimePose(BoneInfoDataHash boneInfoDataHash);

}
