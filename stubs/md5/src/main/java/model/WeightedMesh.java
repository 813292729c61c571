// Stand-in for the MD5 reader library (md5reader.*, model.*); written from the callers.
package model;

import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.util.geom.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * MD5 mesh: vertices point at a run of weights; each weight is a joint, a factor and an offset in
 * that joint's space.
 */
public class WeightedMesh {
	private String name;

	private Vector2f[][] textureCoords = new Vector2f[1][0];

	private int[] vertexFirstWeight = new int[0];

	private int[] vertexWeightCount = new int[0];

	private int[] triangleCorners = new int[0];

	private int[] weightJoint = new int[0];

	private float[] weightWeight = new float[0];

	private Vector3f[] weightOffset = new Vector3f[0];

	private IntBuffer indexBuffer;

	private FloatBuffer[] textureBuffers = new FloatBuffer[1];

	public WeightedMesh(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVertexCount() {
		return vertexFirstWeight.length;
	}

	public void resetVertexCount(int count) {
		textureCoords[0] = new Vector2f[count];
		vertexFirstWeight = new int[count];
		vertexWeightCount = new int[count];
	}

	public void resetTriangleCount(int count) {
		triangleCorners = new int[count * 3];
	}

	public void resetWeightCount(int count) {
		weightJoint = new int[count];
		weightWeight = new float[count];
		weightOffset = new Vector3f[count];
	}

	public Vector2f[] getVertexTextureCoords(int layer) {
		return textureCoords[layer];
	}

	public int[] getVertexFirstWeight() {
		return vertexFirstWeight;
	}

	public int[] getVertexWeightCount() {
		return vertexWeightCount;
	}

	public int[] getTriangleCornerArray() {
		return triangleCorners;
	}

	public int[] getWeightJoint() {
		return weightJoint;
	}

	public float[] getWeightWeight() {
		return weightWeight;
	}

	public Vector3f[] getWeightOffset() {
		return weightOffset;
	}

	public void updateTriangleCorners() {
		indexBuffer = BufferUtils.createIntBuffer(triangleCorners);
	}

	public void updateTextureBuffer(int layer) {
		textureBuffers[layer] = BufferUtils.createFloatBuffer(textureCoords[layer]);
	}

	public IntBuffer getIndexBuffer() {
		return indexBuffer;
	}

	public FloatBuffer getTextureBuffer(int layer) {
		return textureBuffers[layer];
	}

	/** Skins the vertices on joints given in model space: sum of weight * (pos + rot * offset). */
	public void skin(Vector3f[] jointPos, com.jme.math.Quaternion[] jointRot, FloatBuffer out) {
		Vector3f v = new Vector3f();
		Vector3f t = new Vector3f();
		out.rewind();
		for (int i = 0; i < vertexFirstWeight.length; i++) {
			v.zero();
			for (int w = vertexFirstWeight[i]; w < vertexFirstWeight[i] + vertexWeightCount[i]; w++) {
				int j = weightJoint[w];
				jointRot[j].mult(weightOffset[w], t).addLocal(jointPos[j]);
				v.scaleAdd(weightWeight[w], t, v);
			}
			out.put(v.x).put(v.y).put(v.z);
		}
		out.rewind();
	}

	/** Vertex normals as the sum of the faces around each vertex. */
	public void computeNormals(FloatBuffer vertices, FloatBuffer normals) {
		int n = getVertexCount();
		Vector3f[] p = BufferUtils.getVector3Array(vertices);
		Vector3f[] nm = new Vector3f[n];
		for (int i = 0; i < n; i++) {
			nm[i] = new Vector3f();
		}
		for (int i = 0; i + 2 < triangleCorners.length; i += 3) {
			int a = triangleCorners[i], b = triangleCorners[i + 1], c = triangleCorners[i + 2];
			Vector3f f = p[b].subtract(p[a]).crossLocal(p[c].subtract(p[a]));
			nm[a].addLocal(f);
			nm[b].addLocal(f);
			nm[c].addLocal(f);
		}
		normals.rewind();
		for (int i = 0; i < n; i++) {
			nm[i].normalizeLocal();
			normals.put(nm[i].x).put(nm[i].y).put(nm[i].z);
		}
		normals.rewind();
	}
}
