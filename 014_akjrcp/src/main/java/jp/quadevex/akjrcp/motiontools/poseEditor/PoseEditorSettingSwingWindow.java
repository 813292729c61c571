/*
 * Builds the pose editor's settings frame: a background image picker, export folders for pose data
 * and images, pickers for a random and an animation pose file, animation checkboxes, bloom sliders
 * and bloom preset buttons. The frame does not create the scene objects it drives. The caller
 * injects the background node, the body-brightness node, the BloomRenderPass and the
 * PoseBoneInfoDataHashContainer through setters, and this must happen before the user touches the
 * matching controls because their listeners use those fields directly. Pose files picked here are
 * parsed by PoseEditor.loadDataHash and pushed into the container. The export paths and checkbox
 * states are read back through getters.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

import com.jme.image.Texture;
import com.jme.scene.Spatial;
import com.jme.scene.state.RenderState;
import com.jme.scene.state.TextureState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.effects.glsl.BloomRenderPass;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.motiontools.Messages;
import jp.quadevex.akjrcp.motiontools.PoseEditor;
import jp.quadevex.akjrcp.motiontools.utils.MotionToolsUtils;
import jp.quadevex.akjrcp.swing.FileChoicer;
import jp.quadevex.akjrcp.swing.NumberValueChanger;

import org.apache.commons.lang.SystemUtils;

public class PoseEditorSettingSwingWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Scene node that receives the background texture; its visibility is switched through its cull
	 * hint, where Always hides it and Never shows it.
	 */
	private Spatial backgroundTarget;

	/**
	 * Node whose emissive state the body brightness slider sets; injected through
	 * setBodyBrightTarget.
	 */
	private Spatial bodyBrightTarget;

	/**
	 * Read-only field showing the pose data folder; it is also the start folder of both pose file
	 * pickers.
	 */
	private JTextField exportDir;

	/**
	 * Read-only field showing the folder for exported images.
	 */
	private JTextField exportImageDir;

	/**
	 * Bloom effect driven by the blur checkbox, the five bloom sliders and the preset buttons;
	 * injected through setBloomRenderPass.
	 */
	private BloomRenderPass bloomRenderPass;

	/**
	 * Initial values of the matching sliders, restored together by the default and natural preset
	 * buttons.
	 */
	public final static float bodyBrightDefault = 80;
	public final static float blurSizeDefault = 0.02f;
	public final static float expowDefault = 10;
	public final static float excutOffDefault = 0;
	public final static float bimDefault = 0.6f;
	public final static float throttleDefault = 0.015f;

	/**
	 * Returns what the read-only field shows, so the path changes only when chooseEexportDir
	 * accepts a folder.
	 */
	public String getExportPath() {
		return exportDir.getText();
	}

	public String getExportImagePath() {
		return exportImageDir.getText();
	}

	private NumberValueChanger bodyBright;
	private NumberValueChanger throttle;
	/**
	 * Receiver of loaded random and animation poses; it must be set before either pose picker is
	 * used.
	 */
	private PoseBoneInfoDataHashContainer poseBoneInfoDataHashContainer;
	private NumberValueChanger bim;
	private NumberValueChanger excutOff;
	private NumberValueChanger expow;
	private NumberValueChanger blurSize;
	/**
	 * Ticked state meant to mirror whether the bloom pass is enabled; the presets set both so they
	 * stay in step.
	 */
	private JCheckBox bluarOnOff;
	private JCheckBox startAnimeFromAnime;
	private JCheckBox abaAnime;

	public float getBodyBright() {
		return bodyBright.getValue();
	}

	/**
	 * 設定です
	 */
	public PoseEditorSettingSwingWindow() {

		// With FlowLayout the grid panel of file and checkbox controls comes first, followed by
		// the sliders and the preset grid, which are added straight to the frame.
		setLayout(new FlowLayout());

		setSize(400, 680);

		setVisible(false);

		JPanel basePanel = new JPanel();
		// Zero rows and one column put each added control in its own full-width row, adding rows
		// as needed.
		basePanel.setLayout(new GridLayout(0, 1));
		add(basePanel);

		// An empty file name removes the texture and hides the background; any other name loads
		// the image into a new texture state and shows it.
		FileChoicer background = new FileChoicer(Messages
				.getString("background")) { //$NON-NLS-1$

			@Override
			public void fileChanged(String fileName) {
				if (fileName.equals("")) { //$NON-NLS-1$
					if (backgroundTarget != null) {
						// Clearing the texture state only takes effect in jME once
						// updateRenderState is called, so both calls are needed.
						backgroundTarget.clearRenderState(RenderState.RS_TEXTURE);
						backgroundTarget.updateRenderState();
						backgroundOnOff.setSelected(false);
						backgroundTarget.setCullHint(Spatial.CullHint.Always);
					}
				} else {
					try {
						// Without an injected background node, the chosen file is not loaded or
						// applied.
						if (backgroundTarget != null) {
							TextureState backgroundTextureState = DisplaySystem
									.getDisplaySystem().getRenderer()
									.createTextureState();
							// The image is read with ImageIO and loaded without mipmaps and with
							// nearest-neighbour filtering, so it is shown unsmoothed.
							backgroundTextureState
									.setTexture(TextureManager.loadTexture(
											ImageIO.read(new File(fileName)),
											Texture.MinificationFilter.NearestNeighborNoMipMaps,
											Texture.MagnificationFilter.NearestNeighbor, 1, true));
							backgroundTarget
									.setRenderState(backgroundTextureState);
							backgroundTarget.updateRenderState();
							backgroundOnOff.setSelected(true);
							// Loading a picture also ticks the show-background box and makes the
							// node visible. Both are done explicitly because setSelected does not
							// fire the box's action listener.
							backgroundTarget.setCullHint(Spatial.CullHint.Never);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		background.setFileFilter(new FileNameExtensionFilter(
				"Images (*.png;*.jpg;*.gif)", "png", "jpg", "gif")); //$NON-NLS-1$ //$NON-NLS-2$
		basePanel.add(background);

		backgroundOnOff = new JCheckBox(
				Messages.getString("show_background")); //$NON-NLS-1$
		// Shows or hides the background by its cull hint alone, so the texture stays attached
		// while hidden; a background node must already be set.
		backgroundOnOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (((JCheckBox) arg0.getSource()).isSelected()) {
					backgroundTarget.setCullHint(Spatial.CullHint.Never);
				} else {
					backgroundTarget.setCullHint(Spatial.CullHint.Always);
				}
			}
		});
		basePanel.add(backgroundOnOff);

		JPanel exportPanel = new JPanel();
		exportPanel.setLayout(new FlowLayout());

		final JButton export = new JButton(Messages.getString("export")); //$NON-NLS-1$
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Once the dialog closes, both pose pickers are pointed at the export folder, so
				// loading starts where poses are saved. This also runs after a cancel and then
				// re-applies the unchanged folder.
				chooseEexportDir((Component) arg0.getSource(), exportDir);
				animeFileChoicer.setDir(exportDir.getText());
				randomFileChoicer.setDir(exportDir.getText());
			}
		});
		exportPanel.add(export);

		exportDir = new JTextField();
		exportDir.setColumns(16);
		exportDir.setEditable(false);
		// A poses folder under the working directory is preferred. Otherwise Windows uses the My
		// Documents path and other systems the user's home folder.
		if(new File("poses").exists()) {
			exportDir.setText(new File("poses").getAbsolutePath());
		} else{
			if (SystemUtils.IS_OS_WINDOWS) {
				exportDir.setText(FileNameUtils.getMyDocumentsPath());
			} else {
				exportDir.setText(System.getProperty("user.home"));
			}
		}
		exportPanel.add(exportDir);
		basePanel.add(exportPanel);

		JPanel exportImagePanel = new JPanel();
		exportPanel.setLayout(new FlowLayout());

		final JButton exportImage = new JButton(Messages
				.getString("export_image"));
		exportImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				chooseEexportDir((Component) arg0.getSource(), exportImageDir);
			}
		});
		exportImagePanel.add(exportImage);

		exportImageDir = new JTextField();
		exportImageDir.setColumns(16);
		exportImageDir.setEditable(false);
		// The image export folder defaults to My Pictures on Windows and to the user's home folder
		// elsewhere.
		if (SystemUtils.IS_OS_WINDOWS) {
			exportImageDir.setText(FileNameUtils.getMyPicturesPath());
		} else {
			exportImageDir.setText(System.getProperty("user.home"));
		}
		exportImagePanel.add(exportImageDir);
		basePanel.add(exportImagePanel);

		// An empty name clears the random pose by passing null to the container; otherwise the
		// file is parsed by PoseEditor.loadDataHash and the result is handed over.
		randomFileChoicer = new FileChoicer(Messages
				.getString("random_pose")) {

			@Override
			public void fileChanged(String fileName) {
				if (fileName.equals("")) {
					poseBoneInfoDataHashContainer.setRandomPose(null);
				} else {
					poseBoneInfoDataHashContainer.setRandomPose(PoseEditor
							.loadDataHash(new File((fileName))));
				}
			}
		};
		// One filter instance is shared by both pose pickers and limits them to .txt files.
		FileNameExtensionFilter filechooceFilter = new FileNameExtensionFilter(
				"Pose Data (*.txt)", "txt");
		randomFileChoicer.setFileFilter(filechooceFilter);

		// The pose pickers start in the export folder, so exportDir has to be filled before this
		// point.
		randomFileChoicer.setDir(exportDir.getText());
		basePanel.add(randomFileChoicer);

		// Works like the random pose picker but feeds the container's animation pose.
		animeFileChoicer = new FileChoicer(Messages
				.getString("anime_pose")) {

			@Override
			public void fileChanged(String fileName) {
				if (fileName.equals("")) {
					poseBoneInfoDataHashContainer.setAnimePose(null);
				} else {
					poseBoneInfoDataHashContainer.setAnimePose(PoseEditor
							.loadDataHash(new File((fileName))));
				}
			}
		};

		animeFileChoicer.setDir(exportDir.getText());
		animeFileChoicer.setFileFilter(filechooceFilter);

		basePanel.add(animeFileChoicer);

		JPanel animePanel = new JPanel();
		basePanel.add(animePanel);

		startAnimeFromAnime = new JCheckBox(Messages
				.getString("start_anime")); //$NON-NLS-1$
		// Starts unticked; its state is read through isStartAnimationFromAnimePose and can be
		// changed with setStartAnimationFromAnimePose.
		startAnimeFromAnime.setSelected(false);
		startAnimeFromAnime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

			}
		});
		animePanel.add(startAnimeFromAnime);

		abaAnime = new JCheckBox(Messages.getString("ABA_anime")); //$NON-NLS-1$
		abaAnime.setToolTipText(Messages.getString("ABA_anime_tooltip")); //$NON-NLS-1$
		// Starts ticked; its state is read through isABAAnimation.
		abaAnime.setSelected(true);
		abaAnime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		});
		animePanel.add(abaAnime);

		bluarOnOff = new JCheckBox(Messages.getString("use_bluar")); //$NON-NLS-1$
		bluarOnOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Enables or disables the bloom pass straight from the tick, so a bloom pass must
				// be injected before the box is clicked.
				bloomRenderPass.setEnabled(((JCheckBox) arg0.getSource()).isSelected());
			}
		});
		basePanel.add(bluarOnOff);

		// Each bloom slider's listener casts the event source back to the slider and writes its
		// value into a single bloom pass setting.
		blurSize = new NumberValueChanger("BlurSize", //$NON-NLS-1$
				0.00f, 1f, blurSizeDefault, 0.001f, 0.01f);
		blurSize.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				bloomRenderPass.setBlurSize(numberValue.getValue());
			}
		});
		add(blurSize);

		expow = new NumberValueChanger("Expow", 0, 100, expowDefault, //$NON-NLS-1$
				1f, 5f);
		expow.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				bloomRenderPass.setExposurePow(numberValue.getValue());
			}
		});
		add(expow);

		// The cutoff is the only bloom slider that can go below zero, ranging from -100 up to 1;
		// the fairy preset uses -0.52.
		excutOff = new NumberValueChanger("ExCOff", -100.0f, 1f, //$NON-NLS-1$
				 excutOffDefault, 0.01f, 0.1f);
		excutOff.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				bloomRenderPass.setExposureCutoff(numberValue.getValue());
			}
		});
		add(excutOff);

		bim = new NumberValueChanger("BIM", 0f, 100f, bimDefault, //$NON-NLS-1$
				0.1f, 1f);
		bim.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				bloomRenderPass.setBlurIntensityMultiplier(numberValue.getValue());
			}
		});
		add(bim);

		throttle = new NumberValueChanger("throttle", 0f, 100f, //$NON-NLS-1$
				 throttleDefault, 0.01f, 0.25f);
		throttle.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				bloomRenderPass.setThrottle(numberValue.getValue());
			}
		});
		add(throttle);

		// Brightness runs from 0 to 255 and starts at bodyBrightDefault, which is 80.
		bodyBright = new NumberValueChanger(Messages
				.getString("body_bright"), 0.0f, 255f,//$NON-NLS-1$
				bodyBrightDefault, 1f, 5f);
		bodyBright.setToolTipText(Messages
				.getString("body_bright_tooltip")); //$NON-NLS-1$
		bodyBright.setListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NumberValueChanger numberValue = (NumberValueChanger)arg0.getSource();
				float value = numberValue.getValue();
				// The float is truncated to int and passed for all three arguments, so 80.7
				// becomes 80 in each. updateRenderState then applies the new emissive state.
				MotionToolsUtils.setEmissiveState(bodyBrightTarget, (int) value, (int) value, (int) value);
				bodyBrightTarget.updateRenderState();
			}
		});
		add(bodyBright);

		JPanel fillPanel = new JPanel( );
		// Four columns place the ten preset buttons in three rows, with two buttons in the last
		// row.
		fillPanel.setLayout(new GridLayout(0, 4));
		add(fillPanel) ;

		JButton bloomDefaultReset = new JButton(Messages.getString("bluar_default")) ;
		bloomDefaultReset.addActionListener(new ActionListener() {
			// Restores every slider default and turns bloom off. The pass is disabled explicitly
			// because ticking the box through setSelected does not fire its listener.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(blurSizeDefault);
				expow.setValue(expowDefault);
				excutOff.setValue(excutOffDefault);
				bim.setValue(bimDefault);
				throttle.setValue(throttleDefault);
				bodyBright.setValue(bodyBrightDefault);
				bluarOnOff.setSelected(false);
				bloomRenderPass.setEnabled(false);
			}
		});
		fillPanel.add(bloomDefaultReset);

		JButton bloomNatural = new JButton(Messages.getString("bluar_natural")) ;
		bloomNatural.addActionListener(new ActionListener() {
			// Uses the same defaults as the reset button but turns bloom on.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(blurSizeDefault);
				expow.setValue(expowDefault);
				excutOff.setValue(excutOffDefault);
				bim.setValue(bimDefault);
				throttle.setValue(throttleDefault);
				bodyBright.setValue(bodyBrightDefault);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bloomNatural);

		JButton bluarReal = new JButton(Messages.getString("bluar_real")) ;
		bluarReal.addActionListener(new ActionListener() {
			// Only body brightness changes, to 0, and bloom goes off; the other bloom sliders keep
			// their current values.
			public void actionPerformed(ActionEvent arg0) {
				bodyBright.setValue(0f);
				bluarOnOff.setSelected(false);
				bloomRenderPass.setEnabled(false);
			}
		});
		fillPanel.add(bluarReal);

		JButton bluarComic = new JButton(Messages.getString("bluar_comic")) ;
		bluarComic.addActionListener(new ActionListener() {
			// Sets body brightness to its maximum of 255 and turns bloom off, leaving the other
			// sliders as they are.
			public void actionPerformed(ActionEvent arg0) {
				bodyBright.setValue(255f);
				bluarOnOff.setSelected(false);
				bloomRenderPass.setEnabled(false);
			}
		});
		fillPanel.add(bluarComic);

		JButton bluarWarm = new JButton(Messages.getString("bluar_warm")) ;
		bluarWarm.addActionListener(new ActionListener() {
			// This preset and the ones below it set all six sliders and turn bloom on. Warm
			// differs from natural only in exposure power 30 and intensity multiplier 0.8.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.02f);
				expow.setValue(30f);
				excutOff.setValue(0f);
				bim.setValue(0.8f);
				throttle.setValue(0.015f);
				bodyBright.setValue(80f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarWarm);

		JButton bluarLight = new JButton(Messages.getString("bluar_light")) ;
		bluarLight.addActionListener(new ActionListener() {
			// Drops body brightness to 0 and raises the intensity multiplier to 3.6.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.02f);
				expow.setValue(10f);
				excutOff.setValue(0f);
				bim.setValue(3.6f);
				throttle.setValue(0.015f);
				bodyBright.setValue(0f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarLight);

		JButton bluarAura = new JButton(Messages.getString("bluar_aura")) ;
		bluarAura.addActionListener(new ActionListener() {
			// Uses the highest exposure power of all presets, 50, with a multiplier of 7.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.02f);
				expow.setValue(50f);
				excutOff.setValue(0f);
				bim.setValue(7f);
				throttle.setValue(0.015f);
				bodyBright.setValue(80f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarAura);

		JButton bluarFire = new JButton(Messages.getString("bluar_fire")) ;
		bluarFire.addActionListener(new ActionListener() {
			// Widens the blur size to 0.15, with a multiplier of 4.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.15f);
				expow.setValue(10f);
				excutOff.setValue(0f);
				bim.setValue(4f);
				throttle.setValue(0.015f);
				bodyBright.setValue(80f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarFire);

		JButton bluarFog = new JButton(Messages.getString("bluar_fog")) ;
		bluarFog.addActionListener(new ActionListener() {
			// Uses the widest blur of all presets, 0.42, with a low exposure power of 2.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.42f);
				expow.setValue(2f);
				excutOff.setValue(0f);
				bim.setValue(3.4f);
				throttle.setValue(0.015f);
				bodyBright.setValue(0f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarFog);

		JButton bluarFairEffect= new JButton(Messages.getString("bluar_fairy")) ;
		bluarFairEffect.addActionListener(new ActionListener() {
			// The only preset with a negative exposure cutoff, -0.52.
			public void actionPerformed(ActionEvent arg0) {
				blurSize.setValue(0.03f);
				expow.setValue(2.0f);
				excutOff.setValue(-0.52f);
				bim.setValue(1f);
				throttle.setValue(0.015f);
				bodyBright.setValue(80f);
				bluarOnOff.setSelected(true);
				bloomRenderPass.setEnabled(true);
			}
		});
		fillPanel.add(bluarFairEffect);
	}

	public void loadSettings(InputStream settingInput) {
	}


	public void saveSettings(File settingSaveDir) {
	}

	public Spatial getBackgroundTarget() {
		return backgroundTarget;
	}

	/**
	 * Only stores the node. A background already picked is not applied to a newly set node until a
	 * file is chosen again.
	 */
	public void setBackgroundTarget(Spatial target) {
		backgroundTarget = target;
	}

	/**
	 * Opens a folders-only dialog at the field's current path and writes the absolute path back
	 * only on approval, so cancelling leaves the field unchanged.
	 */
	private void chooseEexportDir(Component component, JTextField targetDir) {
		JFileChooser chooser;
		chooser = new JFileChooser(targetDir.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		chooser.setVisible(true);
		if (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
			File selectFile = chooser.getSelectedFile();
			if (selectFile != null) {
				targetDir.setText(selectFile.getAbsolutePath());
			}
		}

	}

	public boolean isABAAnimation() {
		return abaAnime.isSelected();
	}

	public boolean isStartAnimationFromAnimePose() {
		return startAnimeFromAnime.isSelected();
	}

	public void setStartAnimationFromAnimePose(boolean selected) {
		startAnimeFromAnime.setSelected(selected);
	}

	public Spatial getBodyBrightTarget() {
		return bodyBrightTarget;
	}

	/**
	 * Must be set before the body brightness slider moves, because its listener uses this node
	 * directly.
	 */
	public void setBodyBrightTarget(Spatial bodyBrightTarget) {
		this.bodyBrightTarget = bodyBrightTarget;
	}

	private FileChoicer animeFileChoicer;
	private FileChoicer randomFileChoicer;
	private JCheckBox backgroundOnOff;

	public BloomRenderPass getBloomRenderPass() {
		return bloomRenderPass;
	}

	/**
	 * Only stores the pass; current slider values are not pushed to it here, so it keeps its own
	 * settings until a slider or preset changes them.
	 */
	public void setBloomRenderPass(BloomRenderPass bloomRenderPass) {
		this.bloomRenderPass = bloomRenderPass;
	}

	public PoseBoneInfoDataHashContainer getPoseBoneInfoDataHashContainer() {
		return poseBoneInfoDataHashContainer;
	}

	/**
	 * Must be set before either pose picker reports a file, because both pass their result
	 * straight to this container.
	 */
	public void setPoseBoneInfoDataHashContainer(
			PoseBoneInfoDataHashContainer poseBoneInfoDataHashContainer) {
		this.poseBoneInfoDataHashContainer = poseBoneInfoDataHashContainer;
	}

}
