// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model.animation;

import com.jme.math.Quaternion;
import com.jme.scene.Controller;

import java.util.ArrayList;
import java.util.List;

import model.SkeletalKeyFrame;
import model.SkeletalModelInstance;

/**
 * Runs on the instance each scene update: advances its animators, blends their frames by weight
 * in order over the last shown pose (so a fade-in starts from it) and skins the instance.
 */
public class AnimationController extends Controller {
	private static final long serialVersionUID = 1L;

	private SkeletalModelInstance instance;

	private List<AnimationAnimator> animators = new ArrayList<AnimationAnimator>();

	private SkeletalKeyFrame lastPose;

	public AnimationController(SkeletalModelInstance instance) {
		this.instance = instance;
	}

	public AnimationAnimator addAnimation(Animation animation) {
		AnimationAnimator animator = new AnimationAnimator(animation);
		animators.add(animator);
		return animator;
	}

	public void removeAnimator(int index) {
		if (index < animators.size()) {
			animators.remove(index);
		}
	}

	public void update(float tpf) {
		if (!isActive()) {
			return;
		}
		SkeletalKeyFrame pose = lastPose != null ? lastPose : instance.getModel().getBindSkeletal();
		for (AnimationAnimator animator : animators) {
			animator.update(tpf);
			SkeletalKeyFrame frame = (SkeletalKeyFrame) animator.getAnimation().getFrame(
					animator.getAnimationTime());
			float w = animator.getWeight();
			if (w < 1) {
				for (int i = 0; i < frame.rotations.length; i++) {
					frame.positions[i] = pose.positions[i].mult(1 - w).addLocal(frame.positions[i].mult(w));
					frame.rotations[i] = new Quaternion().slerp(pose.rotations[i], frame.rotations[i], w);
				}
			}
			pose = frame;
		}
		lastPose = pose;
		instance.applyFrame(pose);
	}
}
