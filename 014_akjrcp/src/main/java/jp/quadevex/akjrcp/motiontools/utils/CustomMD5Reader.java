/*
 * Parses a text MD5 mesh file into a SkeletalModel by reading keywords at line starts through the
 * inherited AbstractD3Reader helpers. setProperty may create the model early so skin prefixes,
 * suffixes and the class loader can be set before reading. readModel then fills the skeleton
 * through loadJoints and collects meshes through loadMesh. Meshes with zero vertices are dropped.
 * The finished model is returned and the field is cleared, so each read starts from a fresh model
 * and earlier settings do not carry over.
 */
package jp.quadevex.akjrcp.motiontools.utils;

import com.jme.math.Vector2f;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import md5reader.AbstractD3Reader;
import md5reader.MD5DefaultSkin;

import model.Model;
import model.SkeletalKeyFrame;
import model.SkeletalModel;
import model.Skeleton;
import model.WeightedMesh;
import model.animation.AnimationUtils;
import model.file.ModelReader;

public class CustomMD5Reader extends AbstractD3Reader implements ModelReader {

    /**
     * Shared by setProperty and readModel; it is null between reads and is created lazily by
     * whichever of the two runs first.
     */
    private SkeletalModel model;

    public static final String CLASSLOADER = "skin.classloader";

    public static final String DEFAULT_PREFIX = "skin.defaultprefix";

    public static final String DEFAULT_SUFFIX = "skin.defaultsuffix";

    public static final String DETAIL_PREFIX = "skin.detail.prefix";

    public static final String DETAIL_SUFFIX = "skin.detail.suffix";

    /**
     * Slot 0 of the skin takes the default prefix and suffix and slot 1 the detail ones. Unknown
     * names are ignored, and a value of the wrong type fails with ClassCastException.
     */
    public void setProperty(String name, Object val) {
        if (model == null) {
            model = new SkeletalModel("MD5Model", 0, new MD5DefaultSkin());
        }
        if (name.equals(CLASSLOADER))
            ((MD5DefaultSkin) model.getDefaultSkin()).setClassLoader((ClassLoader) val);
        else if (name.equals(DEFAULT_PREFIX))
            ((MD5DefaultSkin) model.getDefaultSkin()).setPrefix(0, (String) val);
        else if (name.equals(DEFAULT_SUFFIX))
            ((MD5DefaultSkin) model.getDefaultSkin()).setSuffix(0, (String) val);
        else if (name.equals(DETAIL_PREFIX))
            ((MD5DefaultSkin) model.getDefaultSkin()).setPrefix(1, (String) val);
        else if (name.equals(DETAIL_SUFFIX))
            ((MD5DefaultSkin) model.getDefaultSkin()).setSuffix(1, (String) val);
    }

    public Model readModel(InputStream stream) throws IOException {
        String str;
        setInputStream(stream);
        if (model == null) {
            model = new SkeletalModel("MD5Model", 0, new MD5DefaultSkin());
        }
        int count = 0;
        List<WeightedMesh> meshes = new ArrayList<WeightedMesh>();
        // The loop ends when readStringStartOfLine returns null; any keyword not listed here
        // aborts the read with an IOException.
        while ((str = readStringStartOfLine()) != null) {
            if (str.equals("MD5Version")) {
                readPositiveInt();
            } else if (str.equals("commandline")) {
                skip(3);
            } else if (str.equals("numJoints")) {
                // numJoints must come before the joints block, because loadJoints writes into this
                // skeleton's arrays.
                model.setSkeleton(new Skeleton(readPositiveInt()));
            } else if (str.equals("numMeshes")) {
                model.resetMeshCount(readPositiveInt());
            } else if (str.equals("joints")) {
                skip(6);
                loadJoints();
            } else if (str.equals("mesh")) {
                skip(6);
                WeightedMesh mesh = loadMesh(count);
                if (mesh != null) {
                    meshes.add(mesh);
                }
            } else {
                throw new IOException("Unexpected text: " + str);
            }
        }
        // Shrinks the mesh count from the header to the meshes actually kept, e.g. numMeshes 3
        // with one empty mesh leaves 2.
        model.resetMeshCount(meshes.size());
        for (int i = 0; i < meshes.size(); ++i) {
            model.getMeshes()[i] = meshes.get(i);
        }
        SkeletalModel back = model;
        // Clearing the field lets the same reader parse another file without mixing data into the
        // returned model.
        model = null;
        return back;
    }

    private void loadJoints() throws IOException {
        Skeleton skeleton = model.getSkeleton();
        String str;
        int count = 0;
        SkeletalKeyFrame jointInverse = skeleton.getBindFrame();
        // Each line gives a name, a parent index, a position and a rotation, stored by order of
        // appearance; there must be no more lines than numJoints allowed.
        while ((str = readStringStartOfLine()) != null) {
            skeleton.getJointNames()[count] = str;
            skeleton.getParents()[count] = readInt();
            jointInverse.positions[count] = readVector3f();
            jointInverse.rotations[count] = readQuaternion();
            count++;
        }
        AnimationUtils.globalToLocal(skeleton);
        int[] parents = skeleton.getParents();
        for (int i = 0; i < parents.length; ++i) {
            // A negative parent marks a root joint, whose rotation is premultiplied by the
            // inherited BASE rotation after the local conversion.
            if (parents[i] < 0) {
                jointInverse.rotations[i].set(BASE.mult(jointInverse.rotations[i]));
            }
        }
    }

    private WeightedMesh loadMesh(int count) throws IOException {
        WeightedMesh mesh = new WeightedMesh("Mesh");
        String str;
        boolean valid = true;
        while ((str = readStringStartOfLine()) != null) {
            if (str.equals("shader")) {
                String shader = readString();
                mesh.setName(shader);
                if (shader.equals("")) {
                    System.out.println("empty shader not accepted of mesh in md5 file.modify it");
                } else if (shader.toLowerCase().endsWith(".tga")) {
                    System.out.println("chop .tga in shader name of mesh in md5 file.modify it");
                }
            } else if (str.equals("numverts")) {
                int verts = readPositiveInt();
                // An empty mesh is still read to its end so the stream stays in step, but it is
                // returned as null.
                if (verts == 0) {
                    System.out.println("empty-mesh:");
                    valid = false;
                }
                // The counts must precede the vert, tri and weight lines, since those write into
                // arrays sized here.
                mesh.resetVertexCount(verts);
            } else if (str.equals("numtris")) {
                mesh.resetTriangleCount(readPositiveInt());
            } else if (str.equals("numweights")) {
                mesh.resetWeightCount(readPositiveInt());
            } else if (str.equals("vert")) {
                int p = readPositiveInt();
                mesh.getVertexTextureCoords(0)[p] = invert(readVector2f());
                mesh.getVertexFirstWeight()[p] = readPositiveInt();
                mesh.getVertexWeightCount()[p] = readPositiveInt();
            } else if (str.equals("tri")) {
                // Each triangle takes three slots, and corners are stored in the order 0, 2, 1,
                // e.g. "tri 4 a b c" sets [12]=a, [14]=b, [13]=c, which reverses the winding.
                int p = readPositiveInt() * 3;
                mesh.getTriangleCornerArray()[p] = readPositiveInt();
                mesh.getTriangleCornerArray()[p + 2] = readPositiveInt();
                mesh.getTriangleCornerArray()[p + 1] = readPositiveInt();
            } else if (str.equals("weight")) {
                int w = readPositiveInt();
                mesh.getWeightJoint()[w] = readPositiveInt();
                mesh.getWeightWeight()[w] = readFloat();
                mesh.getWeightOffset()[w] = readVector3f();
            } else {
                throw new IOException("Unexpected text: " + str);
            }
        }
        // Derived corner and texture buffers are built only once all lines are in.
        if (valid) {
            mesh.updateTriangleCorners();
            mesh.updateTextureBuffer(0);
            return mesh;
        } else {
            return null;
        }
    }

    /**
     * Flips the V coordinate in place, e.g. y 0.25 becomes 0.75; the same vector is returned.
     */
    private Vector2f invert(Vector2f vector2f) {
        vector2f.y = 1 - vector2f.y;
        return vector2f;
    }

}
