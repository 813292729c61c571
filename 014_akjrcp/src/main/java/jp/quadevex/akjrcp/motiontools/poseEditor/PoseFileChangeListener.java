/*
 * Callback that is handed an opened stream of a pose file, as PoseSelectSwingWindow does on a
 * double-click.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

import java.io.InputStream;

public interface PoseFileChangeListener {
    public void loadPose(InputStream is);
}
