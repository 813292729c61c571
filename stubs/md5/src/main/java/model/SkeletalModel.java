// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

public class SkeletalModel extends Model {
	private Skin defaultSkin;

	private Skeleton skeleton;

	private WeightedMesh[] meshes = new WeightedMesh[0];

	private int type;

	public SkeletalModel(String name, int type, Skin defaultSkin) {
		super(name);
		this.type = type;
		this.defaultSkin = defaultSkin;
	}

	public Skin getDefaultSkin() {
		return defaultSkin;
	}

	public Skeleton getSkeleton() {
		return skeleton;
	}

	public void setSkeleton(Skeleton skeleton) {
		this.skeleton = skeleton;
	}

	/** A new empty array of the given size. */
	public void resetMeshCount(int count) {
		meshes = new WeightedMesh[count];
	}

	public WeightedMesh[] getMeshes() {
		return meshes;
	}

	public SkeletalKeyFrame getBindSkeletal() {
		return skeleton.getBindFrame();
	}
}
