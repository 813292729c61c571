// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

import com.jme.image.Texture;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.TexCoords;
import com.jme.scene.TriMesh;
import com.jme.scene.state.TextureState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jme.util.geom.BufferUtils;

import java.net.URL;

import model.animation.AnimationController;

/**
 * A model in the scene: one TriMesh per mesh, skinned on the CPU whenever a frame is applied.
 * Skeleton mode 1 also draws the bones as lines.
 */
public class SkeletalModelInstance extends Node {
	private static final long serialVersionUID = 1L;

	private SkeletalModel model;

	private TriMesh[] triMeshes;

	private Line bones;

	public SkeletalModelInstance(SkeletalModel model) {
		super(model.getName());
		this.model = model;
		WeightedMesh[] meshes = model.getMeshes();
		triMeshes = new TriMesh[meshes.length];
		for (int i = 0; i < meshes.length; i++) {
			int n = meshes[i].getVertexCount();
			triMeshes[i] = new TriMesh(meshes[i].getName(), BufferUtils.createVector3Buffer(n),
					BufferUtils.createVector3Buffer(n), null,
					new TexCoords(meshes[i].getTextureBuffer(0)), meshes[i].getIndexBuffer());
			TextureState ts = createTextureState(meshes[i].getName());
			if (ts != null) {
				triMeshes[i].setRenderState(ts);
			}
			attachChild(triMeshes[i]);
		}
		int joints = model.getSkeleton().getParents().length;
		bones = new Line("bones", BufferUtils.createVector3Buffer(joints * 2), null, null, null);
		bones.setCullHint(CullHint.Always);
		attachChild(bones);
		applyFrame(model.getBindSkeletal());
	}

	private TextureState createTextureState(String shader) {
		Skin skin = model.getDefaultSkin();
		TextureState ts = null;
		for (int layer = 0; layer < skin.getLayerCount(); layer++) {
			URL url = skin.getTexture(layer, shader);
			if (url == null) {
				continue;
			}
			Texture tex = TextureManager.loadTexture(url, Texture.MinificationFilter.BilinearNoMipMaps,
					Texture.MagnificationFilter.Bilinear);
			if (tex == null) {
				continue;
			}
			if (ts == null) {
				ts = DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
			}
			ts.setTexture(tex, layer);
		}
		return ts;
	}

	public SkeletalModel getModel() {
		return model;
	}

	public AnimationController addAnimationController() {
		AnimationController controller = new AnimationController(this);
		addController(controller);
		return controller;
	}

	/** 0 hides the bones, anything else shows them. */
	public void setSkeletonMode(int mode) {
		bones.setCullHint(mode == 0 ? CullHint.Always : CullHint.Inherit);
	}

	/** Poses every mesh by a frame of parent-relative joint transforms. */
	public void applyFrame(SkeletalKeyFrame frame) {
		Skeleton skeleton = model.getSkeleton();
		int joints = skeleton.getParents().length;
		Vector3f[] pos = new Vector3f[joints];
		Quaternion[] rot = new Quaternion[joints];
		skeleton.toGlobal(frame, pos, rot);
		WeightedMesh[] meshes = model.getMeshes();
		for (int i = 0; i < meshes.length; i++) {
			meshes[i].skin(pos, rot, triMeshes[i].getVertexBuffer());
			meshes[i].computeNormals(triMeshes[i].getVertexBuffer(), triMeshes[i].getNormalBuffer());
			triMeshes[i].updateModelBound();
		}
		bones.getVertexBuffer().rewind();
		for (int j = 0; j < joints; j++) {
			Vector3f from = skeleton.getParents()[j] < 0 ? pos[j] : pos[skeleton.getParents()[j]];
			BufferUtils.setInBuffer(from, bones.getVertexBuffer(), j * 2);
			BufferUtils.setInBuffer(pos[j], bones.getVertexBuffer(), j * 2 + 1);
		}
	}
}
