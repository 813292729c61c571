/*
 * String constants used as keys for pose editor settings: the pose export folder, the background
 * toggle and path, and the body brightness.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

public class PoseEditorSettings {
    public static final String POSE_EXPORT_PATH = "pose_export_path";
    public static final String BACKGROUND_ENABLED = "background_enabled";
    public static final String BACKGROUND_PATH = "background_path";
    public static final String BODY_BRIGHT = "body_bright";
}
