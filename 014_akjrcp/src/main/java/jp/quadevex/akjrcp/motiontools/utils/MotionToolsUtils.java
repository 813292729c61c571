/*
 * Static helpers for jME scenes: material colours from 0–255 channels, a white point light, and
 * rotations built from angles in degrees. The single-axis rotation helpers first wrap the angle
 * into the range [0, 360) with toValidValue; getRotate does not wrap.
 */
package jp.quadevex.akjrcp.motiontools.utils;

import com.jme.light.Light;
import com.jme.light.PointLight;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Spatial;
import com.jme.scene.state.MaterialState;
import com.jme.system.DisplaySystem;

public class MotionToolsUtils {

    public static void setEmissiveState(Spatial spatial, int r, int g, int b) {
        MaterialState ms = DisplaySystem.getDisplaySystem().getRenderer().createMaterialState();
        // Channels are scaled from 0–255 to 0–1, e.g. 128 becomes about 0.502; alpha is always 1.
        ms.setEmissive(new ColorRGBA((float) r / 255f, (float) g / 255f, (float) b / 255f, 1));
        spatial.setRenderState(ms);
    }

    public static void setDiffuseState(Spatial spatial, int r, int g, int b) {
        MaterialState ms = DisplaySystem.getDisplaySystem().getRenderer().createMaterialState();
        ms.setDiffuse(new ColorRGBA((float) r / 255f, (float) g / 255f, (float) b / 255f, 1));
        spatial.setRenderState(ms);
    }

    public static Light createLight(Vector3f loc) {
        PointLight light = new PointLight();
        light.setLocation(loc);
        // The light is white and enabled, and is not attached to any scene here.
        light.setDiffuse(ColorRGBA.white);
        light.setEnabled(true);
        return light;
    }

    // angles are given in degrees
    public static Quaternion getRotate(float x, float y, float z) {
        Quaternion q = new Quaternion();
        // 0.017453292 is π/180, which turns degrees into radians.
        q.fromAngles(0.017453292F * x, 0.017453292F * y, 0.017453292F * z);
        return q;
    }

    public static Quaternion getRotateY(float y) {
        y = toValidValue(y);
        Quaternion q = new Quaternion();
        q.fromAngleAxis(0.017453292F * y, new Vector3f(0, 1, 0));
        return q;
    }

    public static Quaternion getRotateX(float x) {
        x = toValidValue(x);
        Quaternion q = new Quaternion();
        q.fromAngleAxis(0.017453292F * x, new Vector3f(1, 0, 0));
        return q;
    }

    public static Quaternion getRotateZ(float z) {
        z = toValidValue(z);
        Quaternion q = new Quaternion();
        q.fromAngleAxis(0.017453292F * z, new Vector3f(0, 0, 1));
        return q;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives need the +360, e.g. -90 gives 270 and
     * 725 gives 5.
     */
    private static float toValidValue(float v) {
        v = v % 360f;
        if (v < 0f) {
            v += 360f;
        }
        return v;
    }

}
