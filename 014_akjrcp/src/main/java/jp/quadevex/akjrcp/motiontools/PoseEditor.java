/*
 * Runs a jME pose editor for skeletal MD5 models. Each joint gets a BonePoseInfo in boneInfoMap.
 * While not animating, simpleUpdate turns those angles into a one-frame still animation every
 * frame; animation mode instead builds a timed A-to-B animation. A Swing overlay and separate
 * frames edit joints, randomise them, save and load #key=value pose text, and take screenshots.
 * The step slider blends each joint from the edited pose (step 0) to the anime pose (step 100).
 * The view keys turn the root joint through cameraAngle rather than the camera. Startup runs
 * simpleInitGame, then createDesktop, whose Swing job ends with finishCreateDesktop loading the
 * default model and pose.
 */
package jp.quadevex.akjrcp.motiontools;

import com.jme.animation.Bone;
import com.jme.app.SimplePassGame;
import com.jme.app.AbstractGame.ConfigShowMode;
import com.jme.bounding.BoundingBox;
import com.jme.input.FirstPersonHandler;
import com.jme.input.KeyBindingManager;
import com.jme.input.KeyInput;
import com.jme.input.MouseInput;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.renderer.pass.RenderPass;
import com.jme.scene.CameraNode;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.Text;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.LightState;
import com.jme.util.GameTaskQueueManager;
import com.jmex.awt.swingui.JMEDesktop;
import com.jmex.effects.glsl.BloomRenderPass;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.motiontools.bone.BoneInfoDataHash;
import jp.quadevex.akjrcp.motiontools.bone.BonePoseInfo;
import jp.quadevex.akjrcp.motiontools.bone.BonePoseInfoData;
import jp.quadevex.akjrcp.motiontools.bone.BonePoseInfoPanel;
import jp.quadevex.akjrcp.motiontools.poseEditor.PoseBoneInfoDataHashContainer;
import jp.quadevex.akjrcp.motiontools.poseEditor.PoseEditorSettingSwingWindow;
import jp.quadevex.akjrcp.motiontools.poseEditor.PoseFileChangeListener;
import jp.quadevex.akjrcp.motiontools.poseEditor.PoseSelectSwingWindow;
import jp.quadevex.akjrcp.motiontools.utils.CustomMD5Reader;
import jp.quadevex.akjrcp.motiontools.utils.MotionToolsUtils;

import model.Model;
import model.SkeletalKeyFrame;
import model.SkeletalModel;
import model.SkeletalModelInstance;
import model.Skeleton;
import model.animation.Animation;
import model.animation.AnimationAnimator;
import model.animation.AnimationController;
import model.animation.SkeletalAnimation;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Extends the jME SimplePassGame loop: simpleInitGame runs once, then simpleUpdate and
 * simpleRender run each frame on the render thread. Swing listeners run on the event thread and
 * pass GL work to the render queue, through ErrorCatchingGLActionListener or GameTaskQueueManager
 * directly. The setting window receives this object as its PoseBoneInfoDataHashContainer, and the
 * pose selection window is constructed with it.
 */
public class PoseEditor extends SimplePassGame implements
        PoseBoneInfoDataHashContainer, PoseFileChangeListener {

    /**
     * ランダムレベルの幅
     */
    private static final int MAX_RANDOMLEVEL = 50;

    /** Logger */
    private static final Logger logger = Logger.getLogger(PoseEditor.class
            .getName());

    /**
     * Editor card for the root joint, which is index 0 of the joint names; it is created with the
     * true flag and shown as the first card of infoCardLayoutPanel.
     */
    private BonePoseInfoPanel boneInfoRootPanel;

    /**
     * Holds one JButton per joint. Each button's tool tip is the joint name, which
     * findBoneInfoButton and openData use as the lookup key, while the visible text may be
     * replaced by a label.
     */
    private JPanel boneInfoButtonList;

    private Node guiNode;

    /**
     * Toggled by the bones command in simpleUpdate; while true, simpleRender sets skeleton mode 1
     * on bodyInstance each frame.
     */
    private boolean boneOn;

    /**
     * Empty node attached under rootNode in simpleInitGame; the model instance itself is attached
     * to rootNode directly.
     */
    Node sceneRootNode;

    private JPanel infoCardLayoutPanel;

    /**
     * Switches infoCardLayoutPanel between the root card, reached with first, and the children
     * card, reached with last.
     */
    private CardLayout infoCardLayout;

    private JCheckBox overwrite;

    private JTextField fileName;

    /**
     * Model currently shown; getBoneKeyNames reads its joint names, so every method that lists
     * bones needs a model to have been opened.
     */
    SkeletalModel skeltonModel;

    /**
     * Controller on bodyInstance; its animator at index 0 is replaced each frame by
     * updateStillAnimation, or by switchAnime in animation mode.
     */
    private AnimationController bodyAnimator;

    private SkeletalModelInstance bodyInstance;

    private Animation bodyAnimation;

    private AnimationAnimator animationAnimator;

    /**
     * Deep copy of the model's bind key frame. Every generated frame starts as a clone of it and
     * multiplies the editor rotation onto its per-joint rotations.
     */
    private SkeletalKeyFrame baseKeyFrame;

    /**
     * Editor card for the selected non-root joint; clicking a joint button retargets it to that
     * joint.
     */
    private BonePoseInfoPanel boneInfoPanel;

    /**
     * Range 0 to MAX_RANDOMLEVEL. randomAll turns the value into a factor of value * 0.02, so 25
     * gives 0.5 and 50 gives 1.0.
     */
    private JSlider randomLevel;


    /**
     * Pose-step scale: step 0 shows the edited angles, step 100 shows the anime pose, and the
     * steps in between blend linearly.
     */
    private final int MAX_POSE_STEPS = 100;

    private JSlider poseStepsSlider;

    /**
     * Mirror of poseStepsSlider's value, written only by its change listener and read by
     * syncBoneAngles, toBoneInfoDataHash and the as-current button.
     */
    private int currentPoseSteps;

    /**
     * Lines of the last pose data passed to openData; openModel replays them so a newly loaded
     * model gets the same limits, labels and button order.
     */
    private List lastOpenedData;



    /**
     * Created in simpleInitGame and handed to the setting window; it starts disabled, and the
     * number keys in simpleUpdate adjust it.
     */
    private BloomRenderPass bloomRenderPass;


    /**
     * Pose stored by the as-random button; randomAll passes its per-joint angles to
     * BonePoseInfo.random, or 0 on every axis when this is null.
     */
    private BoneInfoDataHash randomPoseDataHash;

    /**
     * Target pose B for the step slider and for switchAnime; when it is null, every joint's target
     * is 0 on all axes.
     */
    private BoneInfoDataHash animePoseDataHash;


    /**
     * Joint name to editor state, filled by openModel. The root entry is built as
     * BonePoseInfoData(true) and all others as BonePoseInfoData(false).
     */
    private Map<String, BonePoseInfo> boneInfoMap = new HashMap<String, BonePoseInfo>();

    /**
     * When false, simpleUpdate ignores every shortcut except the control-visibility toggle.
     */
    private boolean enableShortcut = true;


    /**
     * Position of the last mouse click, shared by the four overlay buttons. Once
     * boneControlerFrame exists, a click at exactly the same component coordinates as the previous
     * one is ignored.
     */
    private Point lastClicked = new Point(0, 0);

    /**
     * Absolute-layout frame holding the file controls, joint buttons and editor cards; it is built
     * once during createDesktop and afterwards only shown.
     */
    JFrame boneControlerFrame;

    JLabel lastSavedLabel;

    PoseEditorSettingSwingWindow settingFrame;

    PoseSelectSwingWindow poseSelectFrame;

    /**
     * Set by finishCreateDesktop after the default model is opened. Until then
     * updateStillAnimation returns at once, so simpleUpdate does not touch the animator early.
     */
    private boolean modelLoaded;

    /**
     * True while the anime check box is on; simpleUpdate then stops rebuilding the still pose, so
     * the generated animation keeps playing.
     */
    private boolean doAnimation;

    float angle = 0, add = 1;

    /**
     * ボーン情報のマップ
     */
    private BoneInfoDataHash poseInfoDataHash = new BoneInfoDataHash(
            new HashMap<String, String>());

    /**
     * スクリーンショットをとるフラグ
     */
    private boolean doShot = false;

    /**
     * Swing overlay rendered as a quad in guiNode; it is hidden for screenshots and by the
     * control-visibility key.
     */
    private JMEDesktop desktop;

    /**
     * Extra Y turn appended to cameraAngle after every recomputation, passed to
     * MotionToolsUtils.getRotateY.
     */
    private float blenderTurn = -90;

    /**
     * View angles fed to MotionToolsUtils.getRotate; the numpad keys change them, and each change
     * is wrapped with % 360.
     */
    private float cameraNodeAngleY = 0, cameraNodeAngleX = 0, cameraNodeAngleZ = 0;

    /**
     * Amount each held numpad key adds to or subtracts from a view angle per frame.
     */
    private float cameraNodeAngleAdd = 5;

    private Quaternion blender90turn = new Quaternion(new float[] { 0,
            -FastMath.HALF_PI, 0 });

    /**
     * Combined view rotation. It never turns the camera: syncBoneAngles and switchAnime multiply
     * it into the root joint, so the model turns in front of a fixed camera.
     */
    private Quaternion cameraAngle = new Quaternion();

    /**
     * Whether the overlay is shown; simpleRender reads it to decide whether to restore the desktop
     * after a screenshot.
     */
    private boolean visibleControls = true;

    /**
     * Wraps the jME camera; the arrow keys and W/S move its local translation.
     */
    private CameraNode cameraNode;

    /**
     * Background quad attached to the camera node, culled at start; its reference is handed to the
     * setting window.
     */
    private Quad backgroundGuad;

    /**
     * Entry point: start runs the jME loop, which calls simpleInitGame once and then the per-frame
     * update and render methods.
     */
    public static void main(String[] args) {
        // 設定ダイアログを毎回表示する
        PoseEditor app = new PoseEditor();
        app.setConfigShowMode(ConfigShowMode.AlwaysShow);
        app.start();

    }

    public PoseEditor() {

    }

    /**
     * Reads every line of the stream with IOUtils.readLines and hands them to openData. Read
     * failures reported as UncheckedIOException are only printed, and the current pose stays
     * unchanged.
     */
    public void loadPose(InputStream inputStream) {
        try {
            openData(IOUtils.readLines(inputStream));
        } catch (UncheckedIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a pose file the same way openData does, but without touching the editor, and returns
     * the pairs as a BoneInfoDataHash. It returns null when the file is missing or unreadable, so
     * callers must check.
     */
    public static BoneInfoDataHash loadDataHash(File loadedPoseFile) {
        try {
            List lastOpenedData = IOUtils.readLines(new FileInputStream(
                    loadedPoseFile));

            Map<String, String> dataMap = new HashMap<String, String>();

            for (int i = 0; i < lastOpenedData.size(); i++) {
                String line = (String) lastOpenedData.get(i);

                // A line exactly equal to #end_data stops parsing; getExportData writes that
                // marker after the last key, so any text after it is ignored.
                if (line.equals("#end_data")) {
                    // 終了
                    break;
                } else {
                    // Only lines that start with # and contain = carry data. Split keeps just the
                    // text between the first and second =, so '#a=1=2' stores key a with value 1.
                    // '#a=' is skipped because split drops the empty trailing part.
                    if (line.startsWith("#") && line.indexOf("=") != -1) {
                        String[] splitted = line.substring(1).split("=");

                        if (splitted.length > 1) {
                            String key = splitted[0];
                            String value = splitted[1];
                            // A later line with the same key overwrites the earlier value, because
                            // put replaces the map entry.
                            dataMap.put(key, value);
                            System.out.println("pud-data:" + key + "," + value);
                        }

                    }

                }
            }

            return new BoneInfoDataHash(dataMap);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies pose data lines to the editor. It parses #key=value pairs up to #end_data, makes
     * them the revert point in poseInfoDataHash, and copies angles, limits, lock, label, enabled
     * state and sync settings into each joint's BonePoseInfo. It then reorders the joint buttons.
     * Errors are printed, and the panels are refreshed and the step slider reset to 0 in every
     * case.
     */
    public void openData(List lastOpenedData) {
        // Stored before parsing, so even data that fails part-way is replayed on the next model
        // load.
        this.lastOpenedData = lastOpenedData;
        try {
            Map<String, String> dataMap = new HashMap<String, String>();

            for (int i = 0; i < lastOpenedData.size(); i++) {
                String line = (String) lastOpenedData.get(i);

                if (line.equals("#end_data")) {
                    // 終了
                    break;
                } else {
                    if (line.startsWith("#") && line.indexOf("=") != -1) {
                        String[] splitted = line.substring(1).split("=");

                        if (splitted.length > 1) {
                            String key = splitted[0];
                            String value = splitted[1];
                            dataMap.put(key, value);
                        }

                    }

                }
            }



            // データからポーズを取得
            poseInfoDataHash = new BoneInfoDataHash(dataMap);

            // Joint names come from the current model, so keys for joints the model lacks are
            // never applied to any editor state.
            String[] boneNames = getBoneKeyNames();

            for (int i = 0; i < boneNames.length; i++) {
                BonePoseInfo boneInfo = findBonePoseInfo(boneNames[i]);

                if (boneInfo != null) {
                    // Each getter receives the joint's current value cast to int as its fallback
                    // argument, so a fractional 12.7 is passed as 12.
                    boneInfo.setAngleX(poseInfoDataHash.getRotX(boneNames[i],
                            (int) boneInfo.getAngleX()));
                    boneInfo.setAngleY(poseInfoDataHash.getRotY(boneNames[i],
                            (int) boneInfo.getAngleY()));
                    boneInfo.setAngleZ(poseInfoDataHash.getRotZ(boneNames[i],
                            (int) boneInfo.getAngleZ()));

                    boneInfo.setMinAngleX(poseInfoDataHash.getMinRotX(
                            boneNames[i], (int) boneInfo.getMinAngleX()));

                    boneInfo.setMinAngleY(poseInfoDataHash.getMinRotY(
                            boneNames[i], (int) boneInfo.getMinAngleY()));

                    boneInfo.setMinAngleZ(poseInfoDataHash.getMinRotZ(
                            boneNames[i], (int) boneInfo.getMinAngleZ()));

                    boneInfo.setMaxAngleX(poseInfoDataHash.getMaxRotX(
                            boneNames[i], (int) boneInfo.getMaxAngleX()));

                    boneInfo.setMaxAngleY(poseInfoDataHash.getMaxRotY(
                            boneNames[i], (int) boneInfo.getMaxAngleY()));

                    boneInfo.setMaxAngleZ(poseInfoDataHash.getMaxRotZ(
                            boneNames[i], (int) boneInfo.getMaxAngleZ()));


                    // Lock, label and sync settings are set from the data with no fallback, unlike
                    // the angles and limits, which pass the current value as fallback.
                    boneInfo.setLock(poseInfoDataHash.isLocked(boneNames[i]));

                    // ボーンラベル設定

                    String boneLabel = poseInfoDataHash
                            .getLabelName(boneNames[i]);
                    boneInfo.setLabelName(boneLabel);

                    // A null label only affects the button text, which falls back to the joint
                    // name; the BonePoseInfo keeps the null label.
                    if (boneLabel == null) {
                        boneLabel = boneNames[i];
                    }

                    // Buttons are found by tool tip, which still holds the joint name after the
                    // text has been replaced by a label.
                    JButton boneButton = findBoneInfoButton(boneNames[i]);

                    if (boneButton != null) {
                        boneButton
                                .setText(boneLabel);

                    }

                    // This branch only disables. A joint that is enabled in the data is not
                    // re-enabled here; only openModel, which rebuilds the buttons and editor
                    // entries, starts them enabled again.
                    if (poseInfoDataHash.isDisabled(boneNames[i])) {
                        if (boneButton != null) {
                            boneButton.setEnabled(false);
                        }

                        boneInfo = findBonePoseInfo(boneNames[i]);
                        if (boneInfo != null) {
                            boneInfo.setEnabled(false);
                        }
                    }

                    // シンクロ設定
                    boneInfo
                            .setSyncTarget(findBonePoseInfo(poseInfoDataHash
                                    .getSyncTargetName(boneNames[i])));

                    // Mirror factors for the sync target; getExportData writes them only when they
                    // differ from 1.
                    boneInfo.setSyncMirrorX(poseInfoDataHash.getSyncMirrorX(boneNames[i]));
                    boneInfo.setSyncMirrorY(poseInfoDataHash.getSyncMirrorY(boneNames[i]));
                    boneInfo.setSyncMirrorZ(poseInfoDataHash.getSyncMirrorZ(boneNames[i]));


                } else {
                    logger.warning("no pose info:" + boneNames[i]);
                }
            }

            // データのボタンをデータ順に並べ直す

            Map buttonMap = new HashMap();

            // The list's buttons are moved into a map keyed by tool tip and re-added in three
            // passes. Joints named in the data's bone list come first, in that order. Enabled
            // joints follow in model order, then the remaining ones, so disabled joints end up
            // last.
            Component[] components = boneInfoButtonList.getComponents();

            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof JButton) {
                    buttonMap.put(((JButton) components[i]).getToolTipText(),
                            (JButton) components[i]);

                    boneInfoButtonList.remove(components[i]);
                }

            }

            // ボーンリストに入っているデータのボタンを優先して加え
            String[] boneList = poseInfoDataHash.getBoneList();
            // The data's getBoneList order comes first; a listed name with no matching button is
            // skipped.
            for (int i = 0; i < boneList.length; i++) {
                JButton button = (JButton) buttonMap.get(boneList[i]);
                if (button != null) {
                    boneInfoButtonList.add(button);
                    buttonMap.remove(boneList[i]);
                }
            }


            // 残り(モデルに入っているもの)のボタンを加え
            for (int i = 0; i < boneNames.length; i++) {


                JButton button = (JButton) buttonMap.get(boneNames[i]);
                if (button != null && button.isEnabled()) {
                    boneInfoButtonList.add(button);
                    buttonMap.remove(boneNames[i]);
                }
            }

            // 残りのボタンをすべて追加
            for (int i = 0; i < boneNames.length; i++) {


                JButton button = (JButton) buttonMap.get(boneNames[i]);
                if (button != null) {
                    boneInfoButtonList.add(button);
                    buttonMap.remove(boneNames[i]);
                }
            }



            // Refreshes the panel after its children were removed and re-added in the new order.
            boneInfoButtonList.updateUI();

            boneInfoRootPanel.update();
            boneInfoPanel.update();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after an exception, so the child card shows whatever was applied before the
        // failure.
        boneInfoPanel.update();

        // ポーズをセット

        poseStepsSlider.setValue(0);
    }

    /**
     * Linear search over the list's components by tool tip. It returns null when no button
     * matches, including when the list holds no buttons.
     */
    private JButton findBoneInfoButton(String key) {
        Component[] components = boneInfoButtonList.getComponents();


        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JButton) {
                JButton button = (JButton) components[i];

                if (button.getToolTipText().equals(key)) {

                    return (JButton) components[i];
                }
            }
        }



        return null;
    }

    /**
     * Loads a model file through loadModel and opens it. A missing file is only logged and a read
     * error only printed; in both cases the current model stays in place.
     */
    public void openModel(File modelFile) {
        if (!modelFile.exists()) {
            logger.warning("not found:" + modelFile.getAbsolutePath());


            return;
        }
        SkeletalModel model;
        try {

            model = (SkeletalModel) loadModel(modelFile);
            logger.info("model loaded:" + model);
            openModel(model);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the File overload but takes a URL. Textures are then resolved without the model's
     * folder, because loadModel(URL) gives CustomLoader no file.
     */
    public void openModel(URL modelURL) {
        SkeletalModel skel;
        try {
            skel = (SkeletalModel) loadModel(modelURL);
            openModel(skel);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Installs a model. It keeps a deep copy of the bind frame as baseKeyFrame, snapshots the old
     * pose, rebuilds the joint buttons and BonePoseInfo map, swaps the model instance under
     * rootNode, and replays lastOpenedData. It needs boneInfoButtonList, both editor panels and
     * settingFrame to exist. createDesktop guarantees this by building them before
     * finishCreateDesktop calls here.
     */
    public void openModel(SkeletalModel model) {
        model.getMeshes();

        this.skeltonModel = model;

        try {
            // A deep copy, so later set calls on generated frames never alter the model's own bind
            // frame.
            baseKeyFrame = cloneSkeletalKeyFrame(skeltonModel.getBindSkeletal());

            // Still animation built from the bind frame; it becomes the first animation on the new
            // controller.
            bodyAnimation = createStillAnimation(skeltonModel.getSkeleton());


            // Snapshot of the pose before the rebuild, read from the old editor entries by joint
            // name at the current step; it is used at the end to restore angles on the new model.
            // On the first load the map is empty, so every joint is marked disabled in it.
            BoneInfoDataHash dataHash = toBoneInfoDataHash();

            String[] boneNames = getBoneKeyNames();

            // Old buttons are removed; map entries for the new joint names are replaced below,
            // since put with an existing name overwrites.
            boneInfoButtonList.removeAll();
            boneInfoMap.remove(boneInfoMap);

            boolean boneInfoPanelSelected = false;

            // Joint 0 is treated as the root: it gets the movable root editor and a button that
            // shows the first card. Every other joint shares the children card.
            for (int i = 0; i < boneNames.length; i++) {
                // ボーンのパネルを作成
                JButton button = null;
                if (i == 0) {

                    // 移動
                    BonePoseInfo rootBonePoseInfo = new BonePoseInfoData(true);
                    rootBonePoseInfo.setKeyName(boneNames[i]);

                    // The root editor is bound once here; the root button afterwards only flips
                    // the card.
                    boneInfoRootPanel.setTargetInfo(rootBonePoseInfo);

                    boneInfoMap.put(rootBonePoseInfo.getKeyName(),
                            rootBonePoseInfo);

                    // 選択ボタン
                    JButton selectButton = new JButton(boneNames[i]);
                    selectButton.setToolTipText(boneNames[i]);
                    selectButton.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            JButton jButton = (JButton) e.getSource();

                            BonePoseInfo info = findBonePoseInfo(jButton
                                    .getToolTipText());
                            if (info != null) {
                                // Card order follows the adds in createBoneContolerWindow: first
                                // is the root card, last is the children card.
                                infoCardLayout.first(infoCardLayoutPanel);
                            } else {
                                logger
                                        .warning("no info:"
                                                + jButton.getToolTipText());
                            }
                        }
                    });

                    selectButton.setMargin(new Insets(3, 0, 3, 0));

                    boneInfoButtonList.add(selectButton);
                } else {

                    JButton jButton = new JButton(boneNames[i]);

                    jButton.setToolTipText(boneNames[i]);
                    jButton.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            JButton jButton = (JButton) e.getSource();
                            BonePoseInfo info = findBonePoseInfo(jButton
                                    .getToolTipText());
                            if (info != null) {
                                boneInfoPanel.setTargetInfo(info);
                                infoCardLayout.last(infoCardLayoutPanel);
                            } else {
                                logger.warning("no info:"
                                        + jButton.getToolTipText());
                            }
                        }
                    });

                    jButton.setMargin(new Insets(3, 0, 3, 0));

                    boneInfoButtonList.add(jButton);

                    // Built with false, whereas the root entry above uses true.
                    BonePoseInfo bonePoseInfo = new BonePoseInfoData(false);
                    bonePoseInfo.setKeyName(boneNames[i]);

                    // ボーン設定のセット
                    boneInfoMap.put(bonePoseInfo.getKeyName(), bonePoseInfo);

                    // The first non-root joint becomes the child editor shown at start.
                    if (!boneInfoPanelSelected) {
                        boneInfoPanel.setTargetInfo(bonePoseInfo);
                        boneInfoPanelSelected = true;
                    }

                }

            }

            // The previous instance is detached, so only one model instance sits in rootNode.
            if (bodyInstance != null) {
                rootNode.detachChild(bodyInstance);
                bodyInstance = null;
            }

            // New instance of the skeletal model with a bounding box; the bound is refreshed after
            // the first animation update below.
            bodyInstance = new SkeletalModelInstance(skeltonModel);
            bodyInstance.updateGeometricState(0, true);
            bodyInstance.setModelBound(new BoundingBox());

            settingFrame.setBodyBrightTarget(bodyInstance);
            // Emissive colour uses the setting window's body brightness, cast to int, for all
            // three channels.
            MotionToolsUtils.setEmissiveState(bodyInstance, (int)settingFrame.getBodyBright(), (int)settingFrame.getBodyBright(), (int)settingFrame.getBodyBright());
            bodyAnimator = bodyInstance.addAnimationController();
            animationAnimator = bodyAnimator.addAnimation(bodyAnimation);
            animationAnimator.setInterpolationThreshold(0f);

            // Evaluates the animation once at time 0, so the mesh is posed before its bound is
            // updated.
            bodyAnimator.update(0);
            bodyInstance.updateModelBound();

            // updateRenderState after attaching, so the instance picks up the light state that
            // simpleInitGame set on rootNode.
            rootNode.attachChild(bodyInstance);
            rootNode.updateRenderState();

            // Only when pose data was loaded earlier: the data is reapplied to the new joints.
            // Then every joint that has editor state gets its angles back from the snapshot, with
            // 0 when the snapshot has none.
            if (lastOpenedData != null) {

                openData(lastOpenedData);
                // データにより角度を変更
                for (int i = 0; i < boneNames.length; i++) {
                    Vector3f angle = getSteppedAngles(boneNames[i],
                            currentPoseSteps);
                    if (angle != null) {

                        BonePoseInfo poseInfo = findBonePoseInfo(boneNames[i]);
                        if (poseInfo != null) {
                            poseInfo.setAngleX(dataHash.getRotX(boneNames[i],
                                    0));
                            poseInfo.setAngleY(dataHash.getRotY(boneNames[i],
                                    0));
                            poseInfo.setAngleZ(dataHash.getRotZ(boneNames[i],
                                    0));
                        }
                    }
                }

                boneInfoPanel.update();
                boneInfoRootPanel.update();

                // Steps back to 0, so the restored angles are what is displayed.
                resetStepPoseSlider();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * this will enable/disable all shortcut key
     *
     * @param enabled
     */
    public void enableKeyboardInput(boolean enabled) {
        // Turns both the first-person keyboard handler and this class's shortcuts on or off.
        // KeyInputControler calls it as the pointer enters and leaves the joint button list, and
        // hiding the overlay forces it back on.
        logger.info("set key input:" + enabled + "");
        ((FirstPersonHandler) input).getKeyboardLookHandler().setEnabled(enabled);
        enableShortcut = enabled;
    }

    /**
     * Builds the GUI node and JMEDesktop on the calling thread, then queues the Swing widgets onto
     * the event thread. That queued job also builds the controller and setting windows and ends by
     * calling finishCreateDesktop, so model loading waits until every widget it touches exists.
     */
    public void createDesktop() {
        guiNode = new Node("gui");
        guiNode.setRenderQueueMode(Renderer.QUEUE_ORTHO);

        // Height of the Swing panel in pixels; it is also used to place the desktop quad.
        int bottomPanelHeight = 460;
        // 300 pixels wide and as tall as the display, driven by the game's input handler.
        desktop = new JMEDesktop("desktop", 300, display.getHeight(), input);

        desktop.getJDesktop().setBackground(new Color(1f, 1f, 1f, 1f));
        guiNode.attachChild(desktop);
        // Places the desktop by its centre: half the desktop width on x and half of 460, that is
        // 230, on y.
        desktop.getLocalTranslation().set(desktop.getJDesktop().getSize().width / 2,
                bottomPanelHeight / 2, 0);

        display
                .setTitle(Messages.getString("version"));

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Alpha 0 makes the desktop backdrop see-through, replacing the opaque white set
                // above.
                desktop.getJDesktop().setBackground(new Color(0f, 0f, 1f, 0f));
                JPanel bottomPanel = new JPanel();
                bottomPanel.setBackground(new Color(0f, 0f, 0f, 0f));
                bottomPanel.setLocation(0, 0);
                bottomPanel.setSize(300, bottomPanelHeight);

                desktop.getJDesktop().add(bottomPanel);


                {
                    JPanel randomPanel = new JPanel();
                    bottomPanel.add(randomPanel);

                    // Preferred size is fixed at 60 by 10, whatever the layout asks for.
                    randomLevel = new JSlider() {

                        @Override
                        public Dimension getPreferredSize() {

                            return new Dimension(60, 10);
                        }

                    };

                    randomLevel.setToolTipText(Messages.getString("random_level_tooltip"));
                    randomLevel.addChangeListener(new ChangeListener() {

                        public void stateChanged(ChangeEvent e) {
                            JSlider slider = (JSlider) e.getSource();
                            slider.setToolTipText("" + slider.getValue());

                        }
                    });
                    randomLevel.setMaximum(MAX_RANDOMLEVEL);
                    // Starts at half of MAX_RANDOMLEVEL, that is 25, which randomAll turns into a
                    // factor of 0.5.
                    randomLevel.setValue(MAX_RANDOMLEVEL / 2);

                    randomPanel.add(randomLevel);

                    // 手足ランダム
                    // ランダムボタン
                    JButton randButton = new JButton(Messages.getString("rand"));
                    randButton.setToolTipText(Messages.getString("rand_tooltip"));
                    randButton.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent arg0) {
                            randomAll();

                        }
                    });

                    randomPanel.add(randButton);
                }


                // window

                {
                    JPanel windowsPanel = new JPanel();
                    bottomPanel.add(windowsPanel);
                    windowsPanel.setBorder(new TitledBorder(Messages.getString("show_windows")));
                    // ボーン操作
                    JButton buttonControler = new JButton(Messages.getString("controler"));

                    // Opens the controller frame; the click filter on lastClicked is shared with
                    // the other overlay buttons.
                    buttonControler.addMouseListener(new MouseListener() {


                        public void mouseClicked(MouseEvent e) {
                            // Skips a click that lands on exactly the same coordinates as the last
                            // one, unless the controller frame doesn't exist yet.
                            if (lastClicked.x != e.getX()
                                    || lastClicked.y != e.getY()
                                    || boneControlerFrame == null) {
                                showBoneControlerWindow();
                            }

                            lastClicked = new Point(e.getX(), e.getY());
                        }

                        public void mouseEntered(MouseEvent e) {

                        }

                        public void mouseExited(MouseEvent e) {

                        }

                        public void mousePressed(MouseEvent e) {

                        }

                        public void mouseReleased(MouseEvent e) {

                        }
                    });
                    buttonControler.setToolTipText(Messages.getString("controler_tooltip"));

                    windowsPanel.add(buttonControler);

                    // モデル読み込み

                    JButton buttonLoadModel = new JButton(Messages.getString("load_model"));
                    buttonLoadModel.setToolTipText(Messages.getString("load_model_tooltip"));
                    // The load button goes on bottomPanel rather than windowsPanel, but it uses
                    // the same lastClicked filter.
                    bottomPanel.add(buttonLoadModel);

                    buttonLoadModel.addMouseListener(new MouseListener() {


                        public void mouseClicked(MouseEvent e) {
                            if (lastClicked.x != e.getX()
                                    || lastClicked.y != e.getY()
                                    || boneControlerFrame == null) {
                                openModel();
                            }

                            lastClicked = new Point(e.getX(), e.getY());
                        }

                        public void mouseEntered(MouseEvent e) {

                        }

                        public void mouseExited(MouseEvent e) {

                        }

                        public void mousePressed(MouseEvent e) {

                        }

                        public void mouseReleased(MouseEvent e) {

                        }
                    });

                    windowsPanel.setLayout(new FlowLayout());



                    // 設定画面

                    JButton buttonSettings = new JButton(Messages.getString("settings"));
                    buttonSettings.setToolTipText(Messages.getString("settings_tooltip"));

                    buttonSettings.addMouseListener(new MouseListener() {


                        public void mouseClicked(MouseEvent e) {
                            if (lastClicked.x != e.getX()
                                    || lastClicked.y != e.getY()
                                    || boneControlerFrame == null) {
                                showSettingWindow();
                            }

                            lastClicked = new Point(e.getX(), e.getY());
                        }

                        public void mouseEntered(MouseEvent e) {

                        }

                        public void mouseExited(MouseEvent e) {

                        }

                        public void mousePressed(MouseEvent e) {

                        }

                        public void mouseReleased(MouseEvent e) {

                        }
                    });

                    windowsPanel.add(buttonSettings);

                    // ポーズ選択

                    JButton buttonPoses = new JButton(Messages.getString("poses"));
                    buttonPoses.setToolTipText(Messages.getString("poses_tooltip"));

                    buttonPoses.addMouseListener(new MouseListener() {


                        public void mouseClicked(MouseEvent e) {
                            if (lastClicked.x != e.getX()
                                    || lastClicked.y != e.getY()
                                    || boneControlerFrame == null) {
                                showPoseWindow();
                            }

                            lastClicked = new Point(e.getX(), e.getY());
                        }

                        public void mouseEntered(MouseEvent e) {

                        }

                        public void mouseExited(MouseEvent e) {

                        }

                        public void mousePressed(MouseEvent e) {

                        }

                        public void mouseReleased(MouseEvent e) {

                        }
                    });

                    windowsPanel.add(buttonPoses);
                }

                {
                    JPanel defaultPanel = new JPanel();
                    bottomPanel.add(defaultPanel);
                    // 直前のポーズ

                    JButton buttonLast = new JButton(Messages.getString("last"));
                    buttonLast.setToolTipText(Messages.getString("last_tooltip"));

                    buttonLast.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            defaultAll();

                        }
                    });

                    defaultPanel.add(buttonLast);

                    // ゼロポーズへ
                    JButton buttonZero = new JButton(Messages.getString("zero"));
                    buttonZero.setToolTipText(Messages.getString("zero_tooltip"));
                    buttonZero.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent arg0) {
                            zeroAll();

                        }
                    });

                    defaultPanel.add(buttonZero);
                }



                {
                    JPanel configPanel = new JPanel();
                    configPanel.setLayout(new GridLayout(0, 2));
                    configPanel.setBorder(new TitledBorder(Messages.getString("set_as")));
                    bottomPanel.add(configPanel);

                    // ランダムポーズにセット

                    JButton buttonAsRandom = new JButton(Messages.getString("as_random"));
                    buttonAsRandom.setToolTipText(Messages.getString("as_random_tooltip"));

                    buttonAsRandom.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {

                            // Stores the pose as shown at the current step, not the raw edited
                            // angles, as the per-joint angles randomAll passes to random.
                            randomPoseDataHash = toBoneInfoDataHash();
                        }
                    });
                    configPanel.add(buttonAsRandom);

                    // アニメーションポーズにセット

                    JButton buttonAsAnime = new JButton(Messages.getString("as_anime"));
                    buttonAsAnime.setToolTipText(Messages.getString("as_anime_tooltip"));

                    buttonAsAnime.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {

                            // Sets pose B from the displayed pose, then returns the slider to 0 so
                            // the view shows the edited angles against the new target.
                            animePoseDataHash = toBoneInfoDataHash();
                            poseStepsSlider.setValue(0);
                        }
                    });
                    configPanel.add(buttonAsAnime);

                    // 現在のステップのポーズにセット

                    JButton buttonAsCurrent = new JButton(Messages.getString("as_current"));
                    buttonAsCurrent.setToolTipText(Messages.getString("as_current_tooltip"));

                    // Bakes the blended pose at the current step into the edited angles. With the
                    // slider then reset to 0, step 0 shows exactly those angles, so the view does
                    // not jump.
                    buttonAsCurrent.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            String[] boneNames = getBoneKeyNames();

                            for (int i = 0; i < boneNames.length; i++) {
                                Vector3f newAngle = getSteppedAngles(
                                        boneNames[i], currentPoseSteps);

                                if (newAngle != null) {
                                    BonePoseInfo boneinfo = findBonePoseInfo(boneNames[i]);
                                    if (boneinfo != null) {
                                        boneinfo.setAngleX(newAngle.x);
                                        boneinfo.setAngleY(newAngle.y);
                                        boneinfo.setAngleZ(newAngle.z);
                                    }
                                }

                            }

                            boneInfoPanel.update();
                            boneInfoRootPanel.update();
                            resetStepPoseSlider();
                        }
                    });
                    configPanel.add(buttonAsCurrent);




                }



                {

                    JPanel animePanel = new JPanel();
                    bottomPanel.add(animePanel);
                    // Preferred size fixed at 120 by 10.
                    poseStepsSlider = new JSlider() {

                        @Override
                        public Dimension getPreferredSize() {

                            return new Dimension(120, 10);
                        }

                    };

                    poseStepsSlider.setToolTipText(Messages.getString("pose_step_tooltip"));
                    // This listener is the only writer of currentPoseSteps; setValue calls
                    // elsewhere change the step through it.
                    poseStepsSlider.addChangeListener(new ChangeListener() {

                        public void stateChanged(ChangeEvent e) {
                            JSlider slider = (JSlider) e.getSource();
                            slider.setToolTipText("" + slider.getValue());

                            currentPoseSteps = slider.getValue();
                        }
                    });
                    // Range 0 to MAX_POSE_STEPS, matching the clamp in getSteppedAngles.
                    poseStepsSlider.setMaximum(MAX_POSE_STEPS);
                    poseStepsSlider.setValue(0);

                    animePanel.add(poseStepsSlider);



                    // アニメ
                    JCheckBox animeModeChk = new JCheckBox(Messages.getString("anime"));
                    animeModeChk.setToolTipText(Messages.getString("anime_tooltip"));

                    animeModeChk.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            // Checking builds and plays the A-B animation. Unchecking only clears
                            // doAnimation, after which simpleUpdate replaces the animation with
                            // the still pose.
                            switchAnime(((JCheckBox) e.getSource()).isSelected());
                        }
                    });
                    animePanel.add(animeModeChk);

                }

                // 画像

                {
                    JPanel screenshotPanel = new JPanel();
                    bottomPanel.add(screenshotPanel);
                    JButton buttonImage = new JButton(Messages.getString("image"));
                    buttonImage.setToolTipText(Messages.getString("image_tooltip"));

                    // Queued on the render thread, so screenShot's cull changes happen there.
                    buttonImage.addActionListener(new ErrorCatchingGLActionListener() {
                        public void doGLAction(ActionEvent e) {
                            screenShot();
                        }
                    });

                    screenshotPanel.add(buttonImage);

                }

                // Built before finishCreateDesktop, because openModel fills boneInfoButtonList and
                // reads settingFrame.
                createBoneContolerWindow();
                createSettingWindow();

                desktop.getJDesktop().updateUI();

                // Runs on the Swing event thread as the last step of this job.
                finishCreateDesktop();

            }
        });

        // The overlay is never culled and ignores lights; simpleRender draws guiNode explicitly.
        guiNode.setCullHint(Spatial.CullHint.Never);
        guiNode.setLightCombineMode(Spatial.LightCombineMode.Off);
        guiNode.updateRenderState();
        guiNode.updateGeometricState(0, true);
        // The cursor is shown so the Swing overlay can be clicked; mouse look is disabled in
        // simpleInitGame.
        final MouseInput mouse = MouseInput.get();
        mouse.setCursorVisible(true);

    }

    /**
     * Sends the step slider back to 0 through its listener, so currentPoseSteps becomes 0 and the
     * edited angles are shown.
     */
    private void resetStepPoseSlider() {

        poseStepsSlider.setValue(0);
    }

    private void unfocusButton() {

    }

    /*
     * ボーンコントロール
     */
    private void createBoneContolerWindow() {

        // Built hidden; a click on the controller button makes it visible.
        boneControlerFrame = new JFrame();

        // With a null layout every child is placed by setLocation and setSize: top controls at 0
        // to 50 on y, button list at 50 to 310, editor cards at 310 to 490.
        boneControlerFrame.setLayout(null);
        boneControlerFrame.setLocation(16, 16);
        boneControlerFrame.setSize(460, 640);

        boneControlerFrame.setVisible(false);

        // 上ボタン

        JPanel topPanel = new JPanel();
        topPanel.setSize(440, 50);
        topPanel.setLocation(0, 0);

        boneControlerFrame.add(topPanel);

        // ファイル名

        fileName = new JTextField();
        fileName.setText(Messages.getString("pose_data"));

        fileName.setColumns(12);
        topPanel.add(fileName);

        // ボタン
        JButton saveButton = new JButton(Messages.getString("save"));
        saveButton.setToolTipText(Messages.getString("save_tooltip"));

        topPanel.add(saveButton);

        saveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // When overwrite is off, save may replace the field with a free file name. The
                // label below reads the field afterwards, so it shows the name actually written.
                save(fileName.getText(), overwrite.isSelected());
                lastSavedLabel.setText(Messages.getString("last_saved") + ":"
                        + fileName.getText() + ".txt");
            }
        });

        // 上書き

        overwrite = new JCheckBox(Messages.getString("ow"));
        overwrite.setToolTipText(Messages.getString("ow_tooltip"));
        topPanel.add(overwrite);

        JButton buttonLoad = new JButton(Messages.getString("load"));
        buttonLoad.setToolTipText(Messages.getString("load_tooltip"));

        topPanel.add(buttonLoad);

        // Runs through the render queue, so the file chooser opens from the render thread.
        buttonLoad.addActionListener(new ErrorCatchingGLActionListener() {
            public void doGLAction(ActionEvent e) {
                openData();
                unfocusButton();

                lastSavedLabel.setText("");
            }
        });

        // Preferred width 440 keeps the label on its own row in the 440-wide top panel.
        lastSavedLabel = new JLabel() {



            @Override
            public Dimension getPreferredSize() {
                return new Dimension(440, 16);
            }

        };

        topPanel.add(lastSavedLabel);


        boneInfoButtonList = new JPanel();
        // Four columns, with as many rows as the joints need.
        boneInfoButtonList.setLayout(new GridLayout(0, 4));

        // Keyboard shortcuts are off while the pointer is over the button list and back on when it
        // leaves.
        boneInfoButtonList.addMouseListener(new KeyInputControler());

        JScrollPane buttonScroll = new JScrollPane(boneInfoButtonList);

        buttonScroll.setLocation(0, 50);
        buttonScroll.setSize(440, 260);


        boneControlerFrame.add(buttonScroll);

        buttonScroll.setVisible(true);

        logger.info("desktop updated");

        logger.info("top-panel:" + boneControlerFrame.getSize());

        logger.info("desktop" + desktop.getJDesktop().getSize());

        // CardLayout
        // panels
        infoCardLayoutPanel = new JPanel();
        infoCardLayoutPanel.setSize(440, 180);
        infoCardLayoutPanel.setLocation(0, 310);

        infoCardLayout = new CardLayout();

        infoCardLayoutPanel.setLayout(infoCardLayout);

        infoCardLayoutPanel.setVisible(true);

        // ルート

        boneInfoRootPanel = new BonePoseInfoPanel(true);
        // Card names are root and children. The joint buttons switch cards with first and last, so
        // this add order must stay.
        infoCardLayoutPanel.add(boneInfoRootPanel, "root");
        infoCardLayout.first(infoCardLayoutPanel);

        // 子のウィジェット
        boneInfoPanel = new BonePoseInfoPanel(false);
        infoCardLayoutPanel.add(boneInfoPanel, "children");

        boneControlerFrame.add(infoCardLayoutPanel);

    }

    /**
     * Shows the existing frame; if none exists, it is only built, not shown.
     */
    private void showBoneControlerWindow() {
        if (boneControlerFrame != null) {
            boneControlerFrame.setVisible(true);
        } else {
            createBoneContolerWindow();
        }

    }

    public void loadSettings(InputStream resourceAsStream) {
        Properties prop = new Properties();
        try {
            prop.load(resourceAsStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the settings window and gives it the background quad, the bloom pass and this
     * editor; both scene objects come from simpleInitGame, which runs before createDesktop.
     */
    private void createSettingWindow() {
        settingFrame = new PoseEditorSettingSwingWindow();

        settingFrame.setBackgroundTarget(backgroundGuad);
        settingFrame.setBloomRenderPass(bloomRenderPass);
        settingFrame.setPoseBoneInfoDataHashContainer(this);

    }

    /**
     * Creates the window on first use, then shows it.
     */
    private void showSettingWindow() {
        if (settingFrame != null) {
            settingFrame.setVisible(true);
        } else {
            createSettingWindow();
            settingFrame.setVisible(true);
        }

    }

    /**
     * Creates the pose selection window with this editor as its container and points it at the
     * setting window's export path.
     */
    private void createPoseWindow() {
        poseSelectFrame = new PoseSelectSwingWindow(this);

        poseSelectFrame.setExportDir(settingFrame.getExportPath());

    }

    private void showPoseWindow() {
        if (poseSelectFrame != null) {
            poseSelectFrame.setVisible(true);
            // Re-syncs the export directory each time the window is shown again, since the
            // settings may have changed it.
            if (!settingFrame.getExportPath().equals(
                    poseSelectFrame.getExportDir())) {
                poseSelectFrame.setExportDir(settingFrame.getExportPath());
            }
        } else {
            createPoseWindow();
            poseSelectFrame.setVisible(true);
        }

    }

    /**
     * Final startup step. It opens the default model from a path relative to the working directory
     * and loads the default pose resource named in the messages bundle. It then sets modelLoaded,
     * so simpleUpdate starts building still poses.
     */
    private void finishCreateDesktop() {
        openModel(new File("datas/models/model001/model001.md5mesh"));
        loadPose(getClass().getResourceAsStream("/jp/quadevex/akjrcp/motiontools/"+Messages.getString("default_pose_file")));

        modelLoaded = true;

    }

    /**
     * Lets the user pick a model file; the load is queued on the render queue, so the scene change
     * happens on the render thread.
     */
    public void openModel() {
        final JFileChooser fc = new JFileChooser(".");
        // The extension filter is added only when the running Java version number exceeds 1.6.
        if (SystemUtils.JAVA_VERSION_FLOAT > 1.6) {

            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    "Model Data(*.md5mesh)", "md5mesh");
            fc.addChoosableFileFilter(filter);
        }

        // Dialog parented to the settings window.
        int selected = fc.showOpenDialog(settingFrame);
        if (selected == JFileChooser.APPROVE_OPTION) {
            final File loadedModelFile = fc.getSelectedFile();

            if (loadedModelFile != null) {
                GameTaskQueueManager.getManager().getQueue("render").enqueue(new Callable<Object>() {
                    public Object call() {
                        openModel(loadedModelFile);
                        return null;
                    }
                });
            }

        }

    }

    /**
     * Lets the user pick a pose file, starting in the export folder. It loads the file and shows
     * its base name in the file name field for a later save.
     */
    public void openData() {
        final JFileChooser fc = new JFileChooser(settingFrame
                .getExportPath());
        if (SystemUtils.JAVA_VERSION_FLOAT > 1.6) {

            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    "Pose Data(*.txt)", "txt");
            fc.addChoosableFileFilter(filter);
        }

        int selected = fc.showOpenDialog(settingFrame);

        if (selected == JFileChooser.APPROVE_OPTION) {
            File loadedPoseFile = fc.getSelectedFile();

            if (loadedPoseFile != null) {
                try {
                    loadPose(new FileInputStream(loadedPoseFile));
                    // Removes the extension, so saving appends .txt only once.
                    fileName.setText(FileNameUtils.getRemovedExtensionName(loadedPoseFile.getName()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * アニメーションの切り替え
     * @param selected
     */
    private void switchAnime(boolean selected) {
        // アニメーションモードかどうか
        doAnimation = selected;

        // Builds a new SkeletalAnimation from the edited pose (A) and the anime pose (B). Each
        // frame is a clone of baseKeyFrame with per-joint rotations blended in degrees. The
        // settings choose the direction, A to B or B to A, and ABA mode appends a return leg.
        if (doAnimation) {
            SkeletalAnimation animation = new SkeletalAnimation();
            // 15 samples per second over 3 seconds gives 45 samples, spaced 1/15 s apart.
            float animDelta = 15;

            float animTime = 3;
            int samples = (int) (animDelta * animTime);
            float timeStep = 1f / animDelta;

            // A copy of the base frame, so the animation doesn't share quaternions with
            // baseKeyFrame.
            animation.setBaseFrame(cloneSkeletalKeyFrame(baseKeyFrame));
            String[] boneNames = skeltonModel.getSkeleton().getJointNames();

            logger.info("joint names=" + boneNames.length);
            animation.setSkeleton(skeltonModel.getSkeleton());
            // Every joint has positions and rotations flagged as supplied, unlike the still
            // animations, which flag only index 0.
            for (int i = 0; i < boneNames.length; i++) {
                animation.getSuppliedPositions().set(i, true);

                animation.getSuppliedRotations().set(i, true);

            }

            // Default direction A to B: i runs from 44 down to 0 with factor i/44. At i = 44 the
            // frame is the edited pose at 1/15 s; at i = 0 it is the anime pose at 45/15 = 3 s.
            if (!settingFrame.isStartAnimationFromAnimePose()) {
                for (int i = samples - 1; i >= 0; i--) {
                    // フレーム追加
                    // a baseにする

                    SkeletalKeyFrame frame = cloneSkeletalKeyFrame(baseKeyFrame);

                    for (int j = 0; j < boneNames.length; j++) {

                        // ボーン検索して角度順
                        BonePoseInfo bonePoseInfo = findBonePoseInfo(boneNames[j]);

                        float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                        if (animePoseDataHash != null) {
                            animeAngleX = animePoseDataHash.getRotX(
                                    boneNames[j], 0);
                            animeAngleY = animePoseDataHash.getRotY(
                                    boneNames[j], 0);
                            animeAngleZ = animePoseDataHash.getRotZ(
                                    boneNames[j], 0);
                        }

                        // Per-axis delta from B to A; each frame's angle is B + factor * delta.
                        float angleXDelta = bonePoseInfo.getAngleX()
                                - animeAngleX;
                        float angleYDelta = bonePoseInfo.getAngleY()
                                - animeAngleY;
                        float angleZDelta = bonePoseInfo.getAngleZ()
                                - animeAngleZ;

                        if (bonePoseInfo != null) {
                            Quaternion q = new Quaternion();

                            // 角度設定
                            if (i != 0) {
                                // Factor i/44 here: i = 22 gives 0.5, halfway between B and A. The
                                // i = 0 branch below gives the same B angles directly.
                                q
                                        .fromAngles(
                                                ((float) i / (samples - 1) * angleXDelta + animeAngleX)
                                                        * FastMath.DEG_TO_RAD,
                                                ((float) i / (samples - 1) * angleYDelta + animeAngleY)
                                                        * FastMath.DEG_TO_RAD,
                                                ((float) i / (samples - 1) * angleZDelta + animeAngleZ)
                                                        * FastMath.DEG_TO_RAD);
                            } else {
                                //animeを初期角度にする

                                q.fromAngles(animeAngleX * FastMath.DEG_TO_RAD,
                                        animeAngleY * FastMath.DEG_TO_RAD,
                                        animeAngleZ * FastMath.DEG_TO_RAD);
                            }

                            // The root joint also gets the view rotation, as in the still pose, so
                            // the model keeps its orientation when animation starts.
                            if (bonePoseInfo.isRoot()) {
                                q.multLocal(cameraAngle);
                            }

                            // Editor rotation times base rotation, written into the frame's own
                            // quaternion.
                            frame.rotations[j].set(q.mult(baseKeyFrame.rotations[j]));

                        }
                    }

                    // Frame times rise as i falls, so frames are added in increasing time order.
                    frame.time = timeStep * (samples - i);

                    animation.addKeyFrame(frame);
                }

                // Return leg B to A: i runs 0 to 45 with factor i/45 at times (i + 46)/15. It
                // starts at about 3.07 s on B and ends at about 6.07 s back on A.
                if (settingFrame.isABAAnimation()) {
                    // a -> b で戻る

                    for (int i = 0; i <= samples; i++) {
                        // フレーム追加
                        // a baseにする

                        SkeletalKeyFrame frame = cloneSkeletalKeyFrame(baseKeyFrame);

                        for (int j = 0; j < boneNames.length; j++) {

                            // ボーン検索して角度順
                            BonePoseInfo bonePoseInfo = findBonePoseInfo(boneNames[j]);

                            float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                            if (animePoseDataHash != null) {
                                animeAngleX = animePoseDataHash.getRotX(
                                        boneNames[j], 0);
                                animeAngleY = animePoseDataHash.getRotY(
                                        boneNames[j], 0);
                                animeAngleZ = animePoseDataHash.getRotZ(
                                        boneNames[j], 0);
                            }

                            float angleXDelta = bonePoseInfo.getAngleX()
                                    - animeAngleX;
                            float angleYDelta = bonePoseInfo.getAngleY()
                                    - animeAngleY;
                            float angleZDelta = bonePoseInfo.getAngleZ()
                                    - animeAngleZ;

                            if (bonePoseInfo != null) {
                                Quaternion q = new Quaternion();

                                // 角度設定
                                if (i != 0) {
                                    q.fromAngles(((float) i / samples
                                            * angleXDelta + animeAngleX)
                                            * FastMath.DEG_TO_RAD,
                                            ((float) i / samples * angleYDelta + animeAngleY)
                                                    * FastMath.DEG_TO_RAD,
                                            ((float) i / samples * angleZDelta + animeAngleZ)
                                                    * FastMath.DEG_TO_RAD);
                                } else {
                                    //animeを初期角度にする

                                    q
                                            .fromAngles(animeAngleX
                                                    * FastMath.DEG_TO_RAD,
                                                    animeAngleY
                                                            * FastMath.DEG_TO_RAD,
                                                    animeAngleZ
                                                            * FastMath.DEG_TO_RAD);
                                }

                                if (bonePoseInfo.isRoot()) {
                                    q.multLocal(cameraAngle);
                                }

                                frame.rotations[j].set(q.mult(baseKeyFrame.rotations[j]));

                            }
                        }

                        frame.time = (timeStep * (i))
                                + (timeStep * (samples + 1));

                        animation.addKeyFrame(frame);

                    }
                }
            } else {


                // Reverse direction B to A: i runs 0 to 45 with factor i/45 at time i/15, giving B
                // at 0 s and A at 3 s.
                for (int i = 0; i <= samples; i++) {
                    // フレーム追加
                    // a baseにする

                    SkeletalKeyFrame frame = cloneSkeletalKeyFrame(baseKeyFrame);

                    for (int j = 0; j < boneNames.length; j++) {

                        // ボーン検索して角度順
                        BonePoseInfo bonePoseInfo = findBonePoseInfo(boneNames[j]);

                        float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                        if (animePoseDataHash != null) {
                            animeAngleX = animePoseDataHash.getRotX(
                                    boneNames[j], 0);
                            animeAngleY = animePoseDataHash.getRotY(
                                    boneNames[j], 0);
                            animeAngleZ = animePoseDataHash.getRotZ(
                                    boneNames[j], 0);
                        }

                        float angleXDelta = bonePoseInfo.getAngleX()
                                - animeAngleX;
                        float angleYDelta = bonePoseInfo.getAngleY()
                                - animeAngleY;
                        float angleZDelta = bonePoseInfo.getAngleZ()
                                - animeAngleZ;

                        if (bonePoseInfo != null) {
                            Quaternion q = new Quaternion();

                            // 角度設定
                            if (i != 0) {
                                q.fromAngles(((float) i / samples
                                        * angleXDelta + animeAngleX)
                                        * FastMath.DEG_TO_RAD,
                                        ((float) i / samples * angleYDelta + animeAngleY)
                                                * FastMath.DEG_TO_RAD,
                                        ((float) i / samples * angleZDelta + animeAngleZ)
                                                * FastMath.DEG_TO_RAD);
                            } else {
                                //animeを初期角度にする

                                q.fromAngles(animeAngleX * FastMath.DEG_TO_RAD,
                                        animeAngleY * FastMath.DEG_TO_RAD,
                                        animeAngleZ * FastMath.DEG_TO_RAD);
                            }

                            if (bonePoseInfo.isRoot()) {
                                q.multLocal(cameraAngle);
                            }

                            frame.rotations[j].set(q.mult(baseKeyFrame.rotations[j]));

                        }
                    }

                    frame.time = timeStep * (i);

                    animation.addKeyFrame(frame);
                }

                // Return leg A to B: i runs from 44 down to 0 at times (91 - i)/15. It starts at
                // about 3.13 s and ends on B at about 6.07 s.
                if (settingFrame.isABAAnimation()) {
                    // a -> b で戻る

                    for (int i = samples - 1; i >= 0; i--) {
                        // フレーム追加
                        // a baseにする

                        SkeletalKeyFrame frame = cloneSkeletalKeyFrame(baseKeyFrame);

                        for (int j = 0; j < boneNames.length; j++) {

                            // ボーン検索して角度順
                            BonePoseInfo bonePoseInfo = findBonePoseInfo(boneNames[j]);

                            float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                            if (animePoseDataHash != null) {
                                animeAngleX = animePoseDataHash.getRotX(
                                        boneNames[j], 0);
                                animeAngleY = animePoseDataHash.getRotY(
                                        boneNames[j], 0);
                                animeAngleZ = animePoseDataHash.getRotZ(
                                        boneNames[j], 0);
                            }

                            float angleXDelta = bonePoseInfo.getAngleX()
                                    - animeAngleX;
                            float angleYDelta = bonePoseInfo.getAngleY()
                                    - animeAngleY;
                            float angleZDelta = bonePoseInfo.getAngleZ()
                                    - animeAngleZ;

                            if (bonePoseInfo != null) {
                                Quaternion q = new Quaternion();

                                // 角度設定
                                if (i != 0) {
                                    q
                                            .fromAngles(
                                                    ((float) i / samples
                                                            * angleXDelta + animeAngleX)
                                                            * FastMath.DEG_TO_RAD,
                                                    ((float) i / samples
                                                            * angleYDelta + animeAngleY)
                                                            * FastMath.DEG_TO_RAD,
                                                    ((float) i / samples
                                                            * angleZDelta + animeAngleZ)
                                                            * FastMath.DEG_TO_RAD);
                                } else {
                                    //animeを初期角度にする

                                    q
                                            .fromAngles(animeAngleX
                                                    * FastMath.DEG_TO_RAD,
                                                    animeAngleY
                                                            * FastMath.DEG_TO_RAD,
                                                    animeAngleZ
                                                            * FastMath.DEG_TO_RAD);
                                }

                                if (bonePoseInfo.isRoot()) {
                                    q.multLocal(cameraAngle);
                                }

                                frame.rotations[j].set(q.mult(baseKeyFrame.rotations[j]));

                            }
                        }

                        frame.time = (timeStep * (samples - i))
                                + (timeStep * (samples + 1));

                        animation.addKeyFrame(frame);

                    }
                }
            }

            // Replaces the animator at index 0, the same slot updateStillAnimation replaces.
            bodyAnimator.removeAnimator(0);
            AnimationAnimator addAnimation = bodyAnimator
                    .addAnimation(animation);
            addAnimation.fadeIn(0.01f);
            // Cycle type 1, whereas the still pose uses 0.
            addAnimation.setCycleType(1);

            animationAnimator = addAnimation;
        }

    }

    /**
     * すべての関節が変更前の角度に戻る
     */
    private void defaultAll() {
        // Reverts every joint's angles and limits to poseInfoDataHash, the last data applied by
        // openData, with current values cast to int as fallbacks. Lock, labels and sync settings
        // stay as they are, and the slider returns to 0.
        String[] boneNames = getBoneKeyNames();

        for (int i = 0; i < boneNames.length; i++) {

            BonePoseInfo boneInfo = findBonePoseInfo(boneNames[i]);
            if (boneInfo != null) {
                boneInfo.setAngleX(poseInfoDataHash.getRotX(boneNames[i],
                        (int) boneInfo.getAngleX()));
                boneInfo.setAngleY(poseInfoDataHash.getRotY(boneNames[i],
                        (int) boneInfo.getAngleY()));
                boneInfo.setAngleZ(poseInfoDataHash.getRotZ(boneNames[i],
                        (int) boneInfo.getAngleZ()));


                boneInfo.setMinAngleX(poseInfoDataHash.getMinRotX(
                        boneNames[i], (int) boneInfo.getMinAngleX()));

                boneInfo.setMinAngleY(poseInfoDataHash.getMinRotY(
                        boneNames[i], (int) boneInfo.getMinAngleY()));

                boneInfo.setMinAngleZ(poseInfoDataHash.getMinRotZ(
                        boneNames[i], (int) boneInfo.getMinAngleZ()));


                boneInfo.setMaxAngleX(poseInfoDataHash.getMaxRotX(
                        boneNames[i], (int) boneInfo.getMaxAngleX()));

                boneInfo.setMaxAngleY(poseInfoDataHash.getMaxRotY(
                        boneNames[i], (int) boneInfo.getMaxAngleY()));

                boneInfo.setMaxAngleZ(poseInfoDataHash.getMaxRotZ(
                        boneNames[i], (int) boneInfo.getMaxAngleZ()));

            } else {
                logger.warning("no pose info:" + boneNames[i]);
            }
        }

        resetStepPoseSlider();
        boneInfoPanel.update();
        boneInfoRootPanel.update();

    }

    /**
     * すべてのボーンがゼロとなる
     */
    private void zeroAll() {
        // Sets every joint's angles to 0, leaving limits, locks and labels untouched, then shows
        // step 0.
        String[] boneNames = getBoneKeyNames();

        for (int i = 0; i < boneNames.length; i++) {

            BonePoseInfo boneInfo = findBonePoseInfo(boneNames[i]);
            if (boneInfo != null) {

                boneInfo.setAngleX(0);
                boneInfo.setAngleY(0);
                boneInfo.setAngleZ(0);

            } else {
                logger.warning("no pose info:" + boneNames[i]);
            }
        }

        resetStepPoseSlider();

        boneInfoPanel.update();
        boneInfoRootPanel.update();

    }

    /**
     * すべてをランダムにする
     */
    public void randomAll() {

        // Starts from step 0, so the random angles are what is shown.
        poseStepsSlider.setValue(0);

        String[] boneNames = getBoneKeyNames();

        for (int i = 0; i < boneNames.length; i++) {
            BonePoseInfo boneInfo = findBonePoseInfo(boneNames[i]);

            // Level 0..50 maps to 0..1.0; the default 25 gives 25 * 0.01 * 2 = 0.5.
            float percent = randomLevel.getValue() * 0.01f * 2;

            float randomAngleX = 0, randomAngleY = 0, randomAngleZ = 0;

            // Without a stored random pose, 0 is passed for every axis.
            if (randomPoseDataHash != null) {
                randomAngleX = randomPoseDataHash.getRotX(boneNames[i], 0);
                randomAngleY = randomPoseDataHash.getRotY(boneNames[i], 0);
                randomAngleZ = randomPoseDataHash.getRotZ(boneNames[i], 0);
            }

            // Locked joints keep their angles.
            if (!boneInfo.isLock()) {
                boneInfo.random(randomAngleX, randomAngleY, randomAngleZ, percent);
            }

        }

        boneInfoRootPanel.update();
        boneInfoPanel.update();

        // アニメーションなら
        if (doAnimation) {
            // In animation mode the animation is rebuilt, so the new pose plays at once; otherwise
            // simpleUpdate picks it up on the next frame.
            switchAnime(true);
        }
    }

    /**
     * Hides the overlay and stats at once and sets doShot; simpleRender takes the picture on a
     * later frame and restores them.
     */
    public void screenShot() {
        desktop.setCullHint(Spatial.CullHint.Always);
        statNode.setCullHint(Spatial.CullHint.Always);

        doShot = true;

    }

    /**
     * Writes getExportData to exportPath/name.txt. Without overwrite, the path is replaced by
     * FileNameUtils.getNotFoundFileName and the field is updated to its base name. Write errors
     * are only printed.
     */
    public void save(String selectedFileName, boolean overwrite) {
        String exportData = getExportData();

        File saveFile = new File(settingFrame.getExportPath(), selectedFileName
                + ".txt");

        if (!overwrite) {
            String fileName = FileNameUtils.getNotFoundFileName(saveFile);

            logger.info("savedName:" + fileName);

            saveFile = new File(fileName);
            this.fileName.setText(FileNameUtils.getRemovedExtensionName(saveFile.getName()));
        }

        try {
            // writeStringToFile without a charset uses the platform default encoding.
            FileUtils.writeStringToFile(saveFile, exportData);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * One-time scene setup: key bindings, replacement lights, camera node and background quad.
     * Render passes are added in the order root scene, bloom (when GLSL is supported), then stats
     * and background. createDesktop runs last because the setting window needs objects made here.
     */
    protected void simpleInitGame() {

        JFileChooser fc = new JFileChooser();

        System.out.println(cam.getLeft() + "," + cam.getUp());

        // Numpad keys choose or turn views; simpleUpdate reads them.
        KeyBindingManager.getKeyBindingManager().set("num1", KeyInput.KEY_NUMPAD1);
        KeyBindingManager.getKeyBindingManager().set("num3", KeyInput.KEY_NUMPAD3);
        KeyBindingManager.getKeyBindingManager().set("num7", KeyInput.KEY_NUMPAD7);

        KeyBindingManager.getKeyBindingManager().set("num0", KeyInput.KEY_NUMPAD0);

        KeyBindingManager.getKeyBindingManager().set("num8", KeyInput.KEY_NUMPAD8);
        KeyBindingManager.getKeyBindingManager().set("num2", KeyInput.KEY_NUMPAD2);
        KeyBindingManager.getKeyBindingManager().set("num4", KeyInput.KEY_NUMPAD4);

        KeyBindingManager.getKeyBindingManager().set("num6", KeyInput.KEY_NUMPAD6);

        // F12 toggles the overlay even while shortcuts are disabled.
        KeyBindingManager.getKeyBindingManager().set("control_visible", KeyInput.KEY_F12);


        KeyBindingManager.getKeyBindingManager().set("screenshot", KeyInput.KEY_INSERT);
        KeyBindingManager.getKeyBindingManager().set("random", KeyInput.KEY_R);

        // W and S move the camera node along z.
        KeyBindingManager.getKeyBindingManager().set("out", KeyInput.KEY_W);
        KeyBindingManager.getKeyBindingManager().set("in", KeyInput.KEY_S);

        KeyBindingManager.getKeyBindingManager().set("up",
                KeyInput.KEY_UP);
        KeyBindingManager.getKeyBindingManager().set("down",
                KeyInput.KEY_DOWN);
        KeyBindingManager.getKeyBindingManager().set("right",
                KeyInput.KEY_RIGHT);
        KeyBindingManager.getKeyBindingManager().set("left",
                KeyInput.KEY_LEFT);

        ((FirstPersonHandler) input).getMouseLookHandler().setEnabled(false);

        sceneRootNode = new Node("sceneRootNode");
        rootNode.attachChild(sceneRootNode);

        // Light
        LightState sceneLightState = display.getRenderer().createLightState();

        // Two lights at y 7, one at z -25 and one at z 25, on opposite sides of the model.
        sceneLightState.attach(MotionToolsUtils.createLight(new Vector3f(0, 7, -25)));
        sceneLightState.attach(MotionToolsUtils.createLight(new Vector3f(0, 7, 25)));
        // 既定のライトを外す
        lightState.detachAll();
        // The base class's default lights were detached above, and this state is set on rootNode
        // instead.
        rootNode.setRenderState(sceneLightState);

        logger.info("" + cam.getDirection());

        // Removes the base class's default bindings, so those keys don't trigger its actions.
        KeyBindingManager.getKeyBindingManager().remove("toggle_pause");
        KeyBindingManager.getKeyBindingManager().remove("step");
        KeyBindingManager.getKeyBindingManager().remove("toggle_wire");
        KeyBindingManager.getKeyBindingManager().remove("toggle_lights");
        KeyBindingManager.getKeyBindingManager().remove("toggle_bounds");
        KeyBindingManager.getKeyBindingManager().remove("toggle_depth");
        KeyBindingManager.getKeyBindingManager().remove("toggle_normals");
        KeyBindingManager.getKeyBindingManager().remove("camera_out");
        KeyBindingManager.getKeyBindingManager().remove("screen_shot");
        KeyBindingManager.getKeyBindingManager().remove("parallel_projection");
        KeyBindingManager.getKeyBindingManager().remove("screen_shot");
        KeyBindingManager.getKeyBindingManager().remove("mem_report");
        KeyBindingManager.getKeyBindingManager().remove("screen_shot");


        // Camera node 19 units back on z with identity rotation; view turns go into cameraAngle
        // instead.
        cameraNode = new CameraNode("cameraNode", cam);
        cameraNode.setLocalTranslation(new Vector3f(0, 0, -19));
        cameraNode.setLocalRotation(new Quaternion());
        cameraNodeAngleX = 0;
        cameraNodeAngleY = 0;
        cameraNodeAngleZ = 0;

        // The same recomputation every view key uses: view angles first, then the fixed
        // blenderTurn about Y.
        cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                cameraNodeAngleY, cameraNodeAngleZ);
        cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));
        rootNode.attachChild(cameraNode);

        // backGround
        backgroundGuad = new Quad("bg", 4, 3);

        // The 4 by 3 quad scaled 134 times is 536 by 402 units; it is set 400 units along the
        // camera node's z and turned about Y.
        backgroundGuad.setLocalScale(134);
        backgroundGuad.setLocalRotation(MotionToolsUtils.getRotateY(180));
        backgroundGuad.setLocalTranslation(0, 0, 400);
        // Starts culled; the setting window receives it as its background target.
        backgroundGuad.setCullHint(Spatial.CullHint.Always);
        backgroundGuad.setLightCombineMode(Spatial.LightCombineMode.Off);


        backgroundGuad.setModelBound(new BoundingBox());

        MotionToolsUtils.setDiffuseState(backgroundGuad, 255, 255, 255);

        cameraNode.attachChild(backgroundGuad);

        // Passes render in the order they are added: scene, bloom over the scene, then stats and
        // background.
        RenderPass rootPass = new RenderPass();
        rootPass.add(rootNode);
        pManager.add(rootPass);

        bloomRenderPass = new BloomRenderPass(cam, 4);
        bloomRenderPass.setBlurSize(0.02f);
        bloomRenderPass.setExposurePow(10f);
        bloomRenderPass.setExposureCutoff(0f);
        bloomRenderPass.setBlurIntensityMultiplier(0.6f);
        bloomRenderPass.setThrottle(0.015f);
        // Without GLSL support a notice goes to statNode and the bloom pass is not added.
        if (!bloomRenderPass.isSupported()) {
            Text unsupported = new Text("Text",
                    "GLSL Not supported on this computer.");
            unsupported.setRenderQueueMode(Renderer.QUEUE_ORTHO);
            unsupported.setLightCombineMode(Spatial.LightCombineMode.Off);
            unsupported.setLocalTranslation(new Vector3f(0, 20, 0));
            statNode.attachChild(unsupported);
        } else {
            bloomRenderPass.add(rootNode);
            bloomRenderPass.setUseCurrentScene(true);
            pManager.add(bloomRenderPass);

        }

        RenderPass guiPass = new RenderPass();
        guiPass.add(statNode);
        guiPass.add(backgroundGuad);
        pManager.add(guiPass);

        // Bloom starts off whether or not it is supported; the 1 key toggles it.
        bloomRenderPass.setEnabled(false);

        ((FirstPersonHandler) input).getKeyboardLookHandler().setMoveSpeed(25);
        // Last, since the setting window built there takes the background quad and bloom pass
        // created above.
        createDesktop();

    }

    /**
     * Joint names of the current model in skeleton order; index 0 is treated as the root
     * elsewhere. Requires an opened model.
     */
    public String[] getBoneKeyNames() {
        return skeltonModel.getSkeleton().getJointNames();
    }

    /**
     * Debug dump that recurses through nodes. For each TriMesh it logs the vertex count as vertex
     * buffer capacity / 3, so 300 floats give 100 vertices.
     */
    public void printInfo(Spatial spatial) {
        if (spatial instanceof Node) {
            Node node = (Node) spatial;
            logger.info("node:" + node.getName());

            for (int i = 0; i < node.getQuantity(); i++) {
                printInfo(node.getChild(i));
            }
        } else if (spatial instanceof TriMesh) {
            TriMesh triMesh = (TriMesh) spatial;

            int batchCount = 1;
            logger.info("triMesh:" + triMesh.getName());
            for (int i = 0; i < batchCount; i++) {
                System.out.println(triMesh.getVertexBuffer());
                if (triMesh.getVertexBuffer() != null) {
                    logger.info(i + "=" + triMesh.getVertexBuffer().capacity()
                            / 3 + "");
                } else {
                    logger.warning("have empty batch make crash"
                            + triMesh.getName());
                }
            }
        }

    }

    /**
     * Debug dump of a bone tree; it assumes every child is a Bone.
     */
    public void printBone(Bone skin) {
        logger.info(skin.getName() + "," + skin.getLocalTranslation());

        for (int i = 0; i < skin.getQuantity(); i++) {
            printBone((Bone) skin.getChild(i));
        }

    }

    /**
     * フレーム毎に実行
     */

    protected void simpleUpdate() {
        // Camera and view keys. isValidCommand with true repeats every frame while the key is
        // held; with false it fires once per press.
        if (enableShortcut) {
            // Each held key moves the camera node 1 unit per frame along one axis.
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("out",
                    true)) {
                cameraNode.getLocalTranslation().addLocal(
                        new Vector3f(0, 0, 1f));
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("in",
                    true)) {
                cameraNode.getLocalTranslation().addLocal(
                        new Vector3f(0, 0, -1f));
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("down",
                    true)) {
                cameraNode.getLocalTranslation()
                        .addLocal(new Vector3f(0, 1f, 0));
            }

            if (KeyBindingManager.getKeyBindingManager().isValidCommand("up",
                    true)) {
                cameraNode.getLocalTranslation().addLocal(
                        new Vector3f(0, -1f, 0));
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "right", true)) {
                cameraNode.getLocalTranslation().addLocal(
                        new Vector3f(-1f, 0, 0));
            }

            if (KeyBindingManager.getKeyBindingManager().isValidCommand("left",
                    true)) {
                cameraNode.getLocalTranslation().addLocal(
                        new Vector3f(1f, 0, 0));
            }

            if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "bones", false)) {
                boneOn = !boneOn;
            }

            if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num1_ctrl", false)) {
                System.out.println("num1_c");
            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num0", false)) {
                // num0 view: camera at x 5 with the rotation and view angles reset.
                cameraNode.setLocalTranslation(new Vector3f(5, 0, -19));
                cameraNode.setLocalRotation(new Quaternion());
                cameraNodeAngleX = 0;
                cameraNodeAngleY = 0;
                cameraNodeAngleZ = 0;

                // Recomputed after each change; syncBoneAngles reads it later in the same frame
                // through updateStillAnimation.
                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num1", false)) {
                cameraNode.setLocalTranslation(new Vector3f(0, 0, -19));

                cameraNodeAngleX = 0;
                cameraNodeAngleY = 0;
                cameraNodeAngleZ = 0;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
            		"num3", false)) {
            	cameraNode.setLocalTranslation(new Vector3f(0, 0, -19));
            	//胴体右
            	cameraNode.setLocalRotation(new Quaternion());

            	cameraNodeAngleX = 0;
            	// Side view: Y angle -90 before the fixed turn is appended.
            	cameraNodeAngleY = -90;
            	cameraNodeAngleZ = 0;

            	cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
            			cameraNodeAngleY, cameraNodeAngleZ);
            	cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));


            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num7", false)) {
                //胴体トップ

                cameraNode.setLocalTranslation(new Vector3f(0, 0, -19));
                cameraNode.setLocalRotation(new Quaternion());

                // Top view: X angle -90.
                cameraNodeAngleX = -90;

                cameraNodeAngleY = 0;
                cameraNodeAngleZ = 0;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);

                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

                Quaternion topAngle = new Quaternion();
                topAngle.fromAngles(cameraNodeAngleX * FastMath.DEG_TO_RAD, 0,
                        0);

                topAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num8", true)) {
                cameraNodeAngleX += cameraNodeAngleAdd;

                // Java's % keeps the sign: 355 + 5 = 360 wraps to 0, while -10 - 5 stays -15.
                cameraNodeAngleX %= 360;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num2", true)) {
                cameraNodeAngleX -= cameraNodeAngleAdd;
                cameraNodeAngleX %= 360;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num4", true)) {
                cameraNodeAngleY -= cameraNodeAngleAdd;
                cameraNodeAngleY %= 360;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "num6", true)) {
                cameraNodeAngleY += cameraNodeAngleAdd;
                cameraNodeAngleY %= 360;

                cameraAngle = MotionToolsUtils.getRotate(cameraNodeAngleX,
                        cameraNodeAngleY, cameraNodeAngleZ);
                cameraAngle.multLocal(MotionToolsUtils.getRotateY(blenderTurn));

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "screenshot", false)) {
                screenShot();

            } else if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                    "random", false)) {
                randomAll();

            }

            // Bloom tuning keys: each press nudges one parameter, and several of them print the
            // new value.
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("1",
                    false)) {
                bloomRenderPass.setEnabled(!bloomRenderPass.isEnabled());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("2",
                    false)) {
                bloomRenderPass.setBlurSize(bloomRenderPass.getBlurSize()
                        - .001f);
                System.out.println("blurSize:" + bloomRenderPass.getBlurSize());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("3",
                    false)) {
                bloomRenderPass.setBlurSize(bloomRenderPass.getBlurSize()
                        + .001f);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("4",
                    false)) {
                bloomRenderPass.setExposurePow(bloomRenderPass.getExposurePow()
                        - 1f);
                System.out.println("ExposurePow:"
                        + bloomRenderPass.getExposurePow());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("5",
                    false)) {
                bloomRenderPass.setExposurePow(bloomRenderPass.getExposurePow()
                        + 1f);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("6",
                    false)) {
                bloomRenderPass
                        .setExposureCutoff(bloomRenderPass.getExposureCutoff()
                                - .1f);
                System.out.println("ExposureCutoff:"
                        + bloomRenderPass.getExposureCutoff());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("7",
                    false)) {
                bloomRenderPass
                        .setExposureCutoff(bloomRenderPass.getExposureCutoff()
                                + .1f);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("8",
                    false)) {
                bloomRenderPass.setBlurIntensityMultiplier(bloomRenderPass
                        .getBlurIntensityMultiplier() - .1f);
                System.out.println("BlurIntensityMultiplier:"
                        + bloomRenderPass.getBlurIntensityMultiplier());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("9",
                    false)) {
                bloomRenderPass.setBlurIntensityMultiplier(bloomRenderPass
                        .getBlurIntensityMultiplier() + .1f);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("0",
                    false)) {
                bloomRenderPass.resetParameters();
                bloomRenderPass.setUseCurrentScene(true);
                bloomRenderPass.setThrottle(0.02f);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("`",
                    false)) {
                bloomRenderPass.setUseCurrentScene(!bloomRenderPass
                        .useCurrentScene());
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("-",
                    false)) {
                float throttle = bloomRenderPass.getThrottle() - .005f;
                // Throttle stops at 0: 0.015 falls to 0.010, then 0.005, then 0.
                if (throttle < 0) {
                    throttle = 0;
                }
                logger.info("throttle: " + throttle);
                bloomRenderPass.setThrottle(throttle);
            }
            if (KeyBindingManager.getKeyBindingManager().isValidCommand("+",
                    false)) {
                float throttle = bloomRenderPass.getThrottle() + .005f;
                System.out
                        .println("getThrottle:" + bloomRenderPass.getThrottle());
                bloomRenderPass.setThrottle(throttle);
            }

        }

        // Checked outside the shortcut block, so F12 works even while the keyboard is handed to
        // Swing.
        if (KeyBindingManager.getKeyBindingManager().isValidCommand(
                "control_visible", false)) {
            visibleControls = !visibleControls;
            if (visibleControls) {
                desktop.setCullHint(Spatial.CullHint.Never);
                statNode.setCullHint(Spatial.CullHint.Never);
            } else {
                // Hiding the overlay switches keyboard input back on.
                enableKeyboardInput(true);
                desktop.setCullHint(Spatial.CullHint.Always);
                statNode.setCullHint(Spatial.CullHint.Always);
            }
        }

        // While not animating, the still pose is rebuilt from the editor every frame, so panel
        // edits show immediately.
        if (!doAnimation) {

            updateStillAnimation();
        }

    }

    /**
     * Deep copy: new arrays with each Vector3f cloned and each Quaternion copied, so setting
     * values on the copy leaves src alone. Both arrays must be non-null with no null entries.
     */
    public SkeletalKeyFrame cloneSkeletalKeyFrame(SkeletalKeyFrame src) {
        SkeletalKeyFrame frameClone = new SkeletalKeyFrame();

        frameClone.positions = new Vector3f[src.positions.length];

        frameClone.rotations = new Quaternion[src.rotations.length];

        for (int j = 0; j < frameClone.positions.length; j++) {
            frameClone.positions[j] = ((Vector3f) src.positions[j]).clone();

        }

        for (int j = 0; j < frameClone.rotations.length; j++) {
            frameClone.rotations[j] = new Quaternion(
                    (Quaternion) src.rotations[j]);

        }

        return frameClone;
    }

    /**
     * 現在のポーズの角度 を取得する
     *
     * @param boneName
     * @param poseStep
     * @return
     */
    private Vector3f getSteppedAngles(String boneName, int poseStep) {
        // Angle for one joint at a pose step. Step 0 gives the edited angles and step 100 the
        // anime pose (0 when none). In between it is anime + (edited - anime) * (100 - step) /
        // 100; with edited 30, anime 10 and step 25, that is 10 + 20 * 0.75 = 25. An unknown joint
        // returns null.
        BonePoseInfo bonePoseInfo = findBonePoseInfo(boneName);

        if (bonePoseInfo == null) {
            return null;
        }

        // Steps outside 0..100 are clamped.
        if (poseStep < 0) {
            poseStep = 0;
        }
        if (poseStep > MAX_POSE_STEPS) {
            poseStep = MAX_POSE_STEPS;
        }

        float angleX = 0f, angleY = 0f, angleZ = 0f;

        if (poseStep == 0) {
            // a
            // ランダム
            // バインド

            angleX = bonePoseInfo.getAngleX();
            angleY = bonePoseInfo.getAngleY();
            angleZ = bonePoseInfo.getAngleZ();
        } else {

            if (poseStep == MAX_POSE_STEPS) {
                // b
                // アニメ
                if (animePoseDataHash == null) {
                    angleX = 0;
                    angleY = 0;
                    angleZ = 0;
                } else {

                    angleX = animePoseDataHash.getRotX(boneName, 0);
                    angleY = animePoseDataHash.getRotY(boneName, 0);
                    angleZ = animePoseDataHash.getRotZ(boneName, 0);

                }
            } else {
                // a to b まで

                // アニメ

                float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                if (animePoseDataHash != null) {
                    animeAngleX = animePoseDataHash.getRotX(boneName, 0);
                    animeAngleY = animePoseDataHash.getRotY(boneName, 0);
                    animeAngleZ = animePoseDataHash.getRotZ(boneName, 0);
                }

                float angleXDelta = bonePoseInfo.getAngleX() - animeAngleX;
                float angleYDelta = bonePoseInfo.getAngleY() - animeAngleY;
                float angleZDelta = bonePoseInfo.getAngleZ() - animeAngleZ;

                //animeAngle+delta*stepped

                float delta = (MAX_POSE_STEPS - poseStep)
                        / ((float) MAX_POSE_STEPS);

                angleX = animeAngleX + angleXDelta * delta;
                angleY = animeAngleY + angleYDelta * delta;
                angleZ = animeAngleZ + angleZDelta * delta;


            }
        }

        return new Vector3f(angleX, angleY, angleZ);
    }

    /**
     * 実際のポーズにシンクさせる
     *
     * @return
     */
    private SkeletalKeyFrame syncBoneAngles() {
        // Builds one key frame from the editor at currentPoseSteps, using the same blend as
        // getSteppedAngles. Degree angles become a quaternion that is multiplied onto the base
        // rotation. Joints without editor state keep the base rotation.
        SkeletalKeyFrame poseKeyFrame = cloneSkeletalKeyFrame(baseKeyFrame);

        String[] boneNames = skeltonModel.getSkeleton().getJointNames();

        for (int i = 0; i < boneNames.length; i++) {
            BonePoseInfo bonePoseInfo = findBonePoseInfo(boneNames[i]);

            if (bonePoseInfo == null) {
                continue;
            }

            float poseStepResultAngleX = 0f, poseStepResultAngleY = 0f, poseStepResultAngleZ = 0f;

            // currentPoseSteps is not clamped here; it stays within 0..100 because only the slider
            // sets it.
            if (currentPoseSteps == 0) {
                // a
                // ランダム
                // バインド

                poseStepResultAngleX = bonePoseInfo.getAngleX();
                poseStepResultAngleY = bonePoseInfo.getAngleY();
                poseStepResultAngleZ = bonePoseInfo.getAngleZ();
            } else {

                if (currentPoseSteps == MAX_POSE_STEPS) {
                    // b
                    // アニメ
                    if (animePoseDataHash == null) {
                        poseStepResultAngleX = 0;
                        poseStepResultAngleY = 0;
                        poseStepResultAngleZ = 0;
                    } else {

                        poseStepResultAngleX = animePoseDataHash.getRotX(boneNames[i], 0);
                        poseStepResultAngleY = animePoseDataHash.getRotY(boneNames[i], 0);
                        poseStepResultAngleZ = animePoseDataHash.getRotZ(boneNames[i], 0);

                    }
                } else {
                    // a to b まで

                    // アニメ

                    float animeAngleX = 0, animeAngleY = 0, animeAngleZ = 0;
                    if (animePoseDataHash != null) {
                        animeAngleX = animePoseDataHash.getRotX(boneNames[i], 0);
                        animeAngleY = animePoseDataHash.getRotY(boneNames[i], 0);
                        animeAngleZ = animePoseDataHash.getRotZ(boneNames[i], 0);
                    }

                    float angleXDelta = bonePoseInfo.getAngleX() - animeAngleX;
                    float angleYDelta = bonePoseInfo.getAngleY() - animeAngleY;
                    float angleZDelta = bonePoseInfo.getAngleZ() - animeAngleZ;

                    //animeAngle+delta*stepped

                    float delta = (MAX_POSE_STEPS - currentPoseSteps)
                            / ((float) MAX_POSE_STEPS);

                    poseStepResultAngleX = animeAngleX + angleXDelta * delta;
                    poseStepResultAngleY = animeAngleY + angleYDelta * delta;
                    poseStepResultAngleZ = animeAngleZ + angleZDelta * delta;


                }
            }

            Quaternion quaternion = new Quaternion();

                quaternion
                        .fromAngles(
                                (poseStepResultAngleX) * FastMath.DEG_TO_RAD,
                                (poseStepResultAngleY) * FastMath.DEG_TO_RAD,
                                (poseStepResultAngleZ) * FastMath.DEG_TO_RAD);

            // Non-root joints: rotation = editor rotation * base rotation.
            if (!bonePoseInfo.isRoot()) {
                poseKeyFrame.rotations[i].set(quaternion
                        .mult(baseKeyFrame.rotations[i]));

            } else {
                // ルートはカメラの向きも合成する
                quaternion.multLocal(cameraAngle);

                poseKeyFrame.rotations[i].set(quaternion
                        .mult(baseKeyFrame.rotations[i]));

            }

        }

        return poseKeyFrame;

    }

    /**
     * Returns null for a null name or for a joint with no editor state.
     */
    private BonePoseInfo findBonePoseInfo(String boneName) {
        if (boneName == null) {
            return null;
        }
        return boneInfoMap.get(boneName);

    }

    /**
     * Called every frame from simpleUpdate when not animating. It wraps the synced key frame in a
     * one-frame SkeletalAnimation and swaps it in as animator 0.
     */
    public void updateStillAnimation() {
        if (!modelLoaded) {
            return;
        }


        // ボーンデータからkeyframeを生成
        final SkeletalKeyFrame poseKeyFrame = syncBoneAngles();

        // 停止アニメーション更新
        SkeletalAnimation animation = new SkeletalAnimation();
        // The same frame is both the base and the only key frame, so the pose holds still.
        animation.setBaseFrame(poseKeyFrame);
        animation.addKeyFrame(poseKeyFrame);

        // モデルデータとアニメーションをリンク
        animation.setSkeleton(skeltonModel.getSkeleton());

        // Only index 0 is flagged as supplied, as in createStillAnimation.
        animation.getSuppliedPositions().set(0, true);
        animation.getSuppliedRotations().set(0, true);

        // アニメーション設定
        bodyAnimator.removeAnimator(0);
        AnimationAnimator addAnimation = bodyAnimator.addAnimation(animation);
        addAnimation.fadeIn(0.01f);
        // Cycle type 0, whereas switchAnime uses 1.
        addAnimation.setCycleType(0);

        animationAnimator = addAnimation;

    }

    public Bone findBone(String string) {
        return null;
    }

    protected void simpleRender() {


        // The overlay node is drawn here explicitly, apart from the render passes.
        display.getRenderer().draw(guiNode);

        // Skeleton display mode 1 while bones are toggled on.
        if (boneOn) {
            bodyInstance.setSkeletonMode(1);
        }

        // screenShot culled the overlay and stats beforehand, so the picture shows the scene
        // alone.
        if (doShot) {
            String exportImagePath = settingFrame.getExportImagePath();

            File saveImageFile = new File(exportImagePath, "pose.png");

            // Picks an unused name based on exportImagePath/pose.png and drops the extension
            // before passing it to takeScreenShot.
            String pictureFileName = FileNameUtils.getNotFoundFileName(saveImageFile);
            pictureFileName = FileNameUtils.getRemovedExtensionName(pictureFileName);
            display.getRenderer().takeScreenShot(pictureFileName);
            doShot = false;

            // The desktop comes back only if the controls weren't hidden; stats always return.
            if (visibleControls) {
                desktop.setCullHint(Spatial.CullHint.Never);
            }
            statNode.setCullHint(Spatial.CullHint.Never);
        }
    }

    /**
     * Snapshots the editor as a BoneInfoDataHash. Each enabled joint gets its angles at the
     * current step, its limits, its label (the joint name if none) and its lock; disabled or
     * unknown joints get only a disable key of 1. Used by the as-random and as-anime buttons and
     * by openModel.
     */
    public BoneInfoDataHash toBoneInfoDataHash() {
        Map<String, String> dataMap = new HashMap<String, String>();
        String[] boneNames = getBoneKeyNames();

        for (int i = 0; i < boneNames.length; i++) {

            // ボーンの情報を取得
            BonePoseInfo poseInfo = findBonePoseInfo(boneNames[i]);


            if (poseInfo != null && poseInfo.isEnabled()) {

                // Stepped, not raw: at step 100 this records the anime pose itself.
                Vector3f resultAngle = getSteppedAngles(boneNames[i], currentPoseSteps);

                // 書き込み
                dataMap.put(BoneInfoDataHash.getRotKey(boneNames[i], "X"), ""
                        + resultAngle.x);
                dataMap.put(BoneInfoDataHash.getMinRotKey(boneNames[i], "X"), ""
                        + poseInfo.getMinAngleX());
                dataMap.put(BoneInfoDataHash.getMaxRotKey(boneNames[i], "X"), ""
                        + poseInfo.getMaxAngleX());

                dataMap.put(BoneInfoDataHash.getRotKey(boneNames[i], "Y"), ""
                        + resultAngle.y);
                dataMap.put(BoneInfoDataHash.getMinRotKey(boneNames[i], "Y"), ""
                        + poseInfo.getMinAngleY());
                dataMap.put(BoneInfoDataHash.getMaxRotKey(boneNames[i], "Y"), ""
                        + poseInfo.getMaxAngleY());


                dataMap.put(BoneInfoDataHash.getRotKey(boneNames[i], "Z"), ""
                        + resultAngle.z);
                dataMap.put(BoneInfoDataHash.getMinRotKey(boneNames[i], "Z"), ""
                        + poseInfo.getMinAngleZ());
                dataMap.put(BoneInfoDataHash.getMaxRotKey(boneNames[i], "Z"), ""
                        + poseInfo.getMaxAngleZ());

                String label = poseInfo.getLabelName();
                if(label==null){
                    label = poseInfo.getKeyName();
                }

                dataMap.put(BoneInfoDataHash.getLabelKey(boneNames[i]),
                        label);

                // The lock key is written only for locked joints.
                if (poseInfo.isLock()) {
                    dataMap.put(BoneInfoDataHash.getLockKey(boneNames[i]), "1");
                }


            } else {
                dataMap.put(BoneInfoDataHash.getDisableKey(boneNames[i]), "1");
            }
        }

        return new BoneInfoDataHash(dataMap);
    }

    /**
     * ボーンの情報を保存用の文字列にする
     *
     * @return 保存データ
     */
    public String getExportData() {
        System.out.println("exportdata");


        // Builds the pose text that openData reads back. After a header, each enabled joint writes
        // its angles and limits per axis, its sync target with mirror factors, its label and its
        // lock; disabled joints write only a disable key. Every entry is #key=value ending in
        // CRLF, and #end_data closes the text. Raw edited angles are written, not the step blend,
        // and any error leaves an empty string.
        String exportData = "";

        try {
            IOUtils.toString(getClass()
                    .getResourceAsStream(
                            "/jp/quadevex/akjrcp/motiontools/blender_export.txt"));

            // The header is also in #key=value form, so openData stores it like any other pair.
            String saveData = "#version=0.1\r\n#akJ motion tools - RandomPoseEditor\r\n";
            // 保存処理
            String poseScript = ""; // ボーンの設定情報
            String[] boneNames = getBoneKeyNames();
            for (int i = 0; i < boneNames.length; i++) {

                // ボーンの情報を取得
                BonePoseInfo poseInfo = findBonePoseInfo(boneNames[i]);
                // Enabled joints write their full record; disabled ones write only the disable
                // key.
                if (poseInfo.isEnabled()) {
                    // 書き込み
                    saveData += "#" + BoneInfoDataHash.getRotKey(boneNames[i], "X") + "="
                            + poseInfo.getAngleX() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMinRotKey(boneNames[i], "X") + "="
                            + poseInfo.getMinAngleX() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMaxRotKey(boneNames[i], "X") + "="
                            + poseInfo.getMaxAngleX() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getRotKey(boneNames[i], "Y") + "="
                            + poseInfo.getAngleY() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMinRotKey(boneNames[i], "Y") + "="
                            + poseInfo.getMinAngleY() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMaxRotKey(boneNames[i], "Y") + "="
                            + poseInfo.getMaxAngleY() + "\r\n";


                    saveData += "#" + BoneInfoDataHash.getRotKey(boneNames[i], "Z") + "="
                            + poseInfo.getAngleZ() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMinRotKey(boneNames[i], "Z") + "="
                            + poseInfo.getMinAngleZ() + "\r\n";

                    saveData += "#" + BoneInfoDataHash.getMaxRotKey(boneNames[i], "Z") + "="
                            + poseInfo.getMaxAngleZ() + "\r\n";

                    if (poseInfo.getSyncTarget() != null) {
                        saveData += "#" + BoneInfoDataHash.getSyncTargetKey(boneNames[i]) + "="
                                + poseInfo.getSyncTarget().getKeyName()
                                + "\r\n";

                        // Mirror factors equal to 1 are left out.
                        if(poseInfo.getSyncMirrorX()!=1){
                            saveData += "#" + BoneInfoDataHash.getSyncMirrorKey(boneNames[i], "X") + "="
                            + poseInfo.getSyncMirrorX()
                            + "\r\n";
                        }

                        if(poseInfo.getSyncMirrorY()!=1){
                            saveData += "#" + BoneInfoDataHash.getSyncMirrorKey(boneNames[i], "Y") + "="
                            + poseInfo.getSyncMirrorY()
                            + "\r\n";
                        }

                        if(poseInfo.getSyncMirrorZ()!=1){
                            saveData += "#" + BoneInfoDataHash.getSyncMirrorKey(boneNames[i], "Z") + "="
                            + poseInfo.getSyncMirrorZ()
                            + "\r\n";
                        }

                    }

                    String label = poseInfo.getLabelName();
                    if(label==null){
                        label = poseInfo.getKeyName();
                    }

                    saveData += "#" + BoneInfoDataHash.getLabelKey(boneNames[i]) + "="
                            + label + "\r\n";


                    if (poseInfo.isLock()) {
                        saveData += "#" + BoneInfoDataHash.getLockKey(boneNames[i]) + "="
                                + "1" + "\r\n";
                    }


                    // 保存ポーズとして
                    poseScript += "bone=pose.bones['" + boneNames[i] + "']"
                            + "\r\n";

                    // ポーズ設定命令
                    Quaternion quat = poseInfo.getRotation();
                    poseScript += "bone.quat=Quaternion(" + quat.w + "," + quat.x
                            + "," + quat.y + "," + quat.z + ")" + "\r\n";
                    poseScript += "bone.insertKey(obj,newFrame,Pose.ROT)"
                            + "\r\n";
                }else {
                    saveData += "#" + BoneInfoDataHash.getDisableKey(boneNames[i]) + "=" + "1"+ "\r\n";
                }

            }
            // 書き込み
            exportData += saveData + "#end_data" + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exportData;
    }

    /**
     * Reads an MD5 model file; the CustomLoader it receives lets texture names resolve relative to
     * the model's folder.
     */
    private Model loadModel(File modelFile) throws IOException {

        CustomMD5Reader md5reader = new CustomMD5Reader();


        // パスを入れることで、その先からデータを探す
        md5reader.setProperty("skin.classloader",
                new CustomLoader(modelFile));
        return md5reader.readModel(new FileInputStream(modelFile));
    }

    private Model loadModel(URL modelFile) throws IOException {

        CustomMD5Reader md5reader = new CustomMD5Reader();


        // Without a model file, //-prefixed texture paths can't be resolved and fall through to
        // the classpath lookup.
        md5reader.setProperty("skin.classloader",
                new CustomLoader(null));


        if (modelFile == null) {
            logger.warning("url is null.check resouces");

        }
        return md5reader.readModel(modelFile.openStream());
    }

    /**
     * Two-frame animation whose base frame and key frame both copy the bind frame's arrays. Array
     * clone copies references, so both frames share the bind frame's Vector3f and Quaternion
     * objects.
     */
    private Animation createStillAnimation(Skeleton model) {
        SkeletalAnimation anim = new SkeletalAnimation();

        SkeletalKeyFrame baseFrame = model.getBindFrame();

        SkeletalKeyFrame breathe1 = new SkeletalKeyFrame();
        breathe1.positions = (Vector3f[]) baseFrame.positions.clone();
        breathe1.rotations = (Quaternion[]) baseFrame.rotations.clone();
        anim.setBaseFrame(breathe1);

        SkeletalKeyFrame breathe2 = new SkeletalKeyFrame();
        breathe2.positions = (Vector3f[]) baseFrame.positions.clone();
        breathe2.rotations = (Quaternion[]) baseFrame.rotations.clone();
        anim.addKeyFrame(breathe2);

        anim.setSkeleton(model);

        // Only index 0 is flagged as supplied.
        anim.getSuppliedPositions().set(0, true);

        anim.getSuppliedRotations().set(0, true);

        return anim;
    }

    /**
     * Resolves texture names for the MD5 reader, which receives it as skin.classloader. A bare
     * .tga gets the default texture and doubled extensions are trimmed. The name is then tried as
     * a file, then, when prefixed with //, relative to the model's folder, then as a classpath
     * resource. Finally .png names fall back to the default texture; anything else returns null.
     */
    public class CustomLoader extends ClassLoader {




        /**
         * Classpath path of the fallback texture.
         */
        private String defaultResouce = "/textures/white.tga";


        /**
         * Model file whose parent folder anchors // paths; null for URL loads.
         */
        private File md5file;

        public CustomLoader(File file) {
            md5file = file;
        }

        public URL getResource(String name) {
            long s2 = System.currentTimeMillis();

            logger.info("resource:" + name);


            if (name.equals(".tga")) {
                // デフォルト
                logger.info("load default texture:" + defaultResouce);
                return this.getClass().getResource(defaultResouce);
            }
            // Drops the last four characters, so skin.tga.tga becomes skin.tga; the same happens
            // for .png.png below.
            if (name.endsWith(".tga.tga")) {
                name = name.substring(0, name.length() - 4);
            }

            if (name.endsWith(".png.png")) {
                name = name.substring(0, name.length() - 4);
            }

            // A relative name is resolved against the working directory.
            File filePath = new File(name);


            // ファイルパスの場合
            if (filePath.exists() && filePath.isFile()) {
                try {


                    logger.info("file:" + (System.currentTimeMillis() - s2)/1000 + " sec");
                    return filePath.toURL();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // BlenderからのEXPORTされたパスの場合
            String relativeName = name;

            // // marks a path relative to the model's folder: //tex/a.tga becomes tex/a.tga inside
            // that folder.
            if (relativeName.startsWith("//") && md5file != null) {
                filePath = new File(md5file.getParent(), name.substring(2));

                logger.info("try blender same directory:"
                        + filePath.getAbsolutePath());
                // 同一ディレクトリを参照するシンボル
                if (filePath.exists() && filePath.isFile()) {
                    try {


                        logger.info("file2:" + (System.currentTimeMillis() - s2)/1000 + " sec");
                        return filePath.toURL();

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                }

            }


            // resources
            URL resource = this.getClass().getResource("/" + relativeName);

            // The classpath lookup prefixes the name with /, making it absolute within the
            // classpath.
            if (resource != null) {


                logger.info("null:" + (System.currentTimeMillis() - s2)/1000 + " sec");
                return resource;
            }

            // .png names not resolved above get the default texture.
            if(relativeName.endsWith(".png")){
                if(!relativeName.endsWith("_d.tga")){
                    logger.info("load default texture:"+defaultResouce);

                    // デフォルト
                    logger.info("default:"+(System.currentTimeMillis()-s2)/1000+" sec");
                    return getClass().getResource(defaultResouce);
                }

            }

            // Returning null leaves the reader without this texture.
            return null;




        }
    }

    /**
     * Base for Swing listeners whose work touches GL. actionPerformed is final and queues
     * doGLAction on the render queue, logging any exception at SEVERE instead of letting it
     * escape.
     */
    public abstract static class ErrorCatchingGLActionListener implements
            ActionListener {
        public final void actionPerformed(final ActionEvent e) {
            final Callable<?> run = new Callable<Object>() {
                public Object call() {
                    try {
                        doGLAction(e);
                    } catch (final Exception ex) {
                        logger.log(Level.SEVERE, "Swing Action Error Caught!",
                                ex);
                    }

                    return null;
                }
            };
            // Returns at once; the action runs later on the render thread.
            GameTaskQueueManager.getManager().getQueue("render").enqueue(run);
        }

        public abstract void doGLAction(ActionEvent e);
    }

    /**
     * Attached to the joint button list: entering hands the keyboard to Swing, and leaving returns
     * it to the game.
     */
    public class KeyInputControler implements MouseListener {

        public void mouseClicked(MouseEvent e) {

        }

        public void mouseEntered(MouseEvent e) {
            enableKeyboardInput(false);
        }

        public void mouseExited(MouseEvent e) {
            enableKeyboardInput(true);
        }

        public void mousePressed(MouseEvent e) {

        }

        public void mouseReleased(MouseEvent e) {

        }
    }

    /**
     * Replaces pose B directly; unlike the as-anime button, it doesn't reset the step slider.
     */
    public void setAnimePose(BoneInfoDataHash animePoseDataHash) {
        this.animePoseDataHash = animePoseDataHash;
    }

    /**
     * Replaces the stored random pose that randomAll reads.
     */
    public void setRandomPose(BoneInfoDataHash randomPoseDataHash) {
        this.randomPoseDataHash = randomPoseDataHash;
    }

}
