/*
 * Swing panel that edits one bone's pose: a name label, a lock box and, for each axis, an angle
 * plus its min and max limits. Any widget change calls readWidgets, which writes the limits and
 * the clamped angles into the target, copies the angles to a sync bone if there is one, then
 * redraws through update. The updating flag turns any listener call made during update() into a
 * no-op.
 */
package jp.quadevex.akjrcp.motiontools.bone;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.quadevex.akjrcp.motiontools.Messages;
import jp.quadevex.akjrcp.swing.NumberValueChanger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edits one bone: X/Y/Z angles kept within the bone's min/max, the limits and the lock. An angle
 * change is copied, times the mirror factor, to the sync target.
 */
public class BonePoseInfoPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(BonePoseInfoPanel.class);

	private static final String[] AXES = { "X", "Y", "Z" };

	private BonePoseInfo target;

	private JLabel nameLabel = new JLabel();

	private JCheckBox lock = new JCheckBox(Messages.getString("lock"));

	private NumberValueChanger[] angles = new NumberValueChanger[3];

	private NumberValueChanger[] mins = new NumberValueChanger[3];

	private NumberValueChanger[] maxs = new NumberValueChanger[3];

	/**
	 * True only while update() writes the target's values into the widgets.
	 */
	private boolean updating;

	public BonePoseInfoPanel(boolean root) {
		setLayout(new GridLayout(0, 1));
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(nameLabel);
		top.add(lock);
		add(top);
		lock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no target, the checkbox changes only itself.
				if (target != null) {
					target.setLock(lock.isSelected());
				}
			}
		});
		ActionListener changed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updating) {
					readWidgets();
				}
			}
		};
		// Each axis adds two rows: the angle, then its min and max.
		for (int i = 0; i < 3; i++) {
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			// the limits get a row of their own: all three do not fit in the 440 px card
			JPanel limits = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			angles[i] = new NumberValueChanger(AXES[i], -180, 180, 0, 1, 10);
			mins[i] = new NumberValueChanger(Messages.getString("min"), -180, 180, -180, 5, 0);
			maxs[i] = new NumberValueChanger(Messages.getString("max"), -180, 180, 180, 5, 0);
			angles[i].getInput().setColumns(4);
			mins[i].getInput().setColumns(3);
			maxs[i].getInput().setColumns(3);
			angles[i].setListener(changed);
			mins[i].setListener(changed);
			maxs[i].setListener(changed);
			row.add(angles[i]);
			limits.add(mins[i]);
			limits.add(maxs[i]);
			add(row);
			add(limits);
		}
	}

	public void setTargetInfo(BonePoseInfo info) {
		target = info;
		update();
	}

	public BonePoseInfo getTargetInfo() {
		return target;
	}

	/** Limits first, then each angle clamped into them; the result goes to the target. */
	private void readWidgets() {
		if (target == null) {
			return;
		}
		// The limits are stored before the angles so that clamping uses the new range.
		try {
			target.setMinAngleX(mins[0].getValue());
			target.setMinAngleY(mins[1].getValue());
			target.setMinAngleZ(mins[2].getValue());
			target.setMaxAngleX(maxs[0].getValue());
			target.setMaxAngleY(maxs[1].getValue());
			target.setMaxAngleZ(maxs[2].getValue());
			// Clamp example: typing 200 with limits -90..90 stores 90.
			target.setAngleX(clamp(angles[0].getValue(), target.getMinAngleX(), target.getMaxAngleX()));
			target.setAngleY(clamp(angles[1].getValue(), target.getMinAngleY(), target.getMaxAngleY()));
			target.setAngleZ(clamp(angles[2].getValue(), target.getMinAngleZ(), target.getMaxAngleZ()));
		} catch (NumberFormatException e) {
			log.warn("not a number:" + e.getMessage());
		}
		// The sync bone gets each target angle times its mirror factor: X 30 with mirror -1 gives
		// -30 on the other bone.
		BonePoseInfo sync = target.getSyncTarget();
		if (sync != null) {
			sync.setAngleX(target.getAngleX() * target.getSyncMirrorX());
			sync.setAngleY(target.getAngleY() * target.getSyncMirrorY());
			sync.setAngleZ(target.getAngleZ() * target.getSyncMirrorZ());
		}
		// The redraw puts the clamped values back into the widgets, not the typed ones.
		update();
	}

	/**
	 * If min exceeds max, the result is min: clamp(20, 30, 10) is max(30, min(10, 20)) = 30.
	 */
	static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	/** Shows the target's values. */
	public void update() {
		if (target == null) {
			return;
		}
		updating = true;
		// The label name is preferred; the key name is shown when the label name is null.
		nameLabel.setText(target.getLabelName() != null ? target.getLabelName() : target.getKeyName());
		lock.setSelected(target.isLock());
		angles[0].setValue(target.getAngleX());
		angles[1].setValue(target.getAngleY());
		angles[2].setValue(target.getAngleZ());
		mins[0].setValue(target.getMinAngleX());
		mins[1].setValue(target.getMinAngleY());
		mins[2].setValue(target.getMinAngleZ());
		maxs[0].setValue(target.getMaxAngleX());
		maxs[1].setValue(target.getMaxAngleY());
		maxs[2].setValue(target.getMaxAngleZ());
		setEnabled(target.isEnabled());
		updating = false;
	}
}
