/*
 * Reads the sample md5mesh with CustomMD5Reader and checks its skeleton, its mesh and its
 * parent-relative bind frame. It also checks that an unknown keyword raises IOException. Finally
 * it round-trips a pose through PoseEditor's export text and loadDataHash. The pose test fills the
 * editor's private boneInfoMap by reflection, with one entry per bone key, before changing a few
 * of them.
 */
package jp.quadevex.akjrcp.motiontools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jp.quadevex.akjrcp.motiontools.bone.BoneInfoDataHash;
import jp.quadevex.akjrcp.motiontools.bone.BonePoseInfo;
import jp.quadevex.akjrcp.motiontools.bone.BonePoseInfoData;
import jp.quadevex.akjrcp.motiontools.utils.CustomMD5Reader;
import model.SkeletalModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoseEditorTest {
	/**
	 * The path is relative to the working directory, so the tests must run from a folder whose
	 * parent holds stubs.
	 */
	static final File MODEL = new File("../stubs/md5/datas/models/model001/model001.md5mesh");

	static SkeletalModel readSample() throws Exception {
		return (SkeletalModel) new CustomMD5Reader().readModel(new FileInputStream(MODEL));
	}

	@Test
	void readsSampleModel() throws Exception {
		SkeletalModel m = readSample();
		assertArrayEquals(new String[] { "hips", "spine", "head", "arm_L", "arm_R", "leg_L", "leg_R" },
				m.getSkeleton().getJointNames());
		// Index 3 is arm_L, and its parent index 1 is spine.
		assertEquals(1, m.getSkeleton().getParents()[3]);
		assertEquals(1, m.getMeshes().length);
		assertEquals(48, m.getMeshes()[0].getVertexCount());
		assertEquals("//model001", m.getMeshes()[0].getName());
		// bind frame is made parent-relative: arm_L sits 1.2 / 2.5 from spine
		assertEquals(2.5f, m.getBindSkeletal().positions[3].z, 1e-5);
	}

	@Test
	void rejectsUnknownKeyword() {
		assertThrows(java.io.IOException.class, () -> new CustomMD5Reader()
				.readModel(new java.io.ByteArrayInputStream("MD5Version 10\nbogus 1\n".getBytes())));
	}

	@SuppressWarnings("unchecked")
	@Test
	void savedPoseLoadsBack(@TempDir Path dir) throws Exception {
		PoseEditor editor = new PoseEditor();
		editor.skeltonModel = readSample();
		Field f = PoseEditor.class.getDeclaredField("boneInfoMap");
		f.setAccessible(true);
		Map<String, BonePoseInfo> map = (Map<String, BonePoseInfo>) f.get(editor);
		for (String name : editor.getBoneKeyNames()) {
			// The constructor flag is true only for the first bone, while the map is still empty.
			BonePoseInfoData info = new BonePoseInfoData(map.isEmpty());
			info.setKeyName(name);
			map.put(name, info);
		}
		// Four edits, each checked after the reload: an X angle, a Z angle, a lock and a disabled
		// bone.
		map.get("head").setAngleX(30);
		map.get("arm_L").setAngleZ(-45);
		map.get("arm_L").setLock(true);
		map.get("leg_R").setEnabled(false);
		String data = editor.getExportData();
		// The export text must close with the end marker followed by a CRLF.
		assertTrue(data.endsWith("#end_data\r\n"));
		File file = dir.resolve("pose.txt").toFile();
		Files.writeString(file.toPath(), data);
		BoneInfoDataHash hash = PoseEditor.loadDataHash(file);
		assertEquals(30, hash.getRotX("head", 0));
		assertEquals(-45, hash.getRotZ("arm_L", 0));
		assertTrue(hash.isLocked("arm_L"));
		assertTrue(hash.isDisabled("leg_R"));
		// spine was never renamed, so its label equals its key name.
		assertEquals("spine", hash.getLabelName("spine"));
	}
}
