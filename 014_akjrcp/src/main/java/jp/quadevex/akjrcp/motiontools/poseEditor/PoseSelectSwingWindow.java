/*
 * A window that shows every ".txt" pose file under an export folder as a tree, and passes the
 * chosen file to a PoseFileChangeListener. setExportDir stores the folder and rebuilds the tree
 * inside the scroll pane, and the refresh button calls it again with the same stored path.
 * createTree builds the node hierarchy through createTreeNode and adds a double-click handler.
 * That handler maps the clicked TreePath back to a File with toPathFile, and poseChanged opens a
 * stream on it for the listener. Layout is absolute (null layout), so the panel and scroll pane
 * keep the fixed pixel bounds set in the constructor.
 */
package jp.quadevex.akjrcp.motiontools.poseEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.quadevex.akjrcp.motiontools.Messages;

/**
 * 下のツリーを選んだときに処理を実行する
 */
public class PoseSelectSwingWindow extends JFrame {
    private static final long serialVersionUID = 1L;
    private JScrollPane scrollPane;
    /**
     * Last folder given to setExportDir; refresh reuses it, so setExportDir must run before
     * refresh is pressed, or new File(null) throws.
     */
    private String path;
    private PoseFileChangeListener poseFileChangeListener;

    public PoseSelectSwingWindow(PoseFileChangeListener poseFileChangeListener) {
        this.poseFileChangeListener = poseFileChangeListener;

        setSize(400, 680);
        setVisible(false);
        // With a null layout, each child below needs its own location and size to appear at all.
        setLayout(null);

        JPanel panel = new JPanel();
        panel.setLocation(0, 0);
        panel.setSize(400, 50);
        JButton refreshButton = new JButton(Messages.getString("refresh"));
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setExportDir(path);
            }
        });
        panel.add(refreshButton);

        add(panel);

        scrollPane = new JScrollPane();
        scrollPane.setLocation(0, 50);
        scrollPane.setSize(400, 630);
        add(scrollPane);
        scrollPane.setVisible(true);
    }

    public String getExportDir() {
        return path;
    }

    public void setExportDir(String path) {
        this.path = path;
        // Drops the previous tree before setting the new one, so a refresh swaps the view instead
        // of stacking trees.
        if (scrollPane.getViewport().getView() != null) {
            scrollPane.getViewport().remove(scrollPane.getViewport().getView());
        }
        scrollPane.getViewport().setView(createTree(new File(path)));
    }

    public JTree createTree(File file) {
        // The root holds the absolute path and child nodes hold bare names, which toPathFile
        // relies on to rebuild full paths.
        DefaultMutableTreeNode topNode = new DefaultMutableTreeNode(file.getAbsolutePath());
        createTreeNode(topNode, file);
        final JTree tree = new JTree(topNode);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                // -1 means the press was not on any row, so there is no path to act on.
                if (selRow == -1) {
                    return;
                }
                // Single clicks are ignored; only a double-click loads a pose.
                if (e.getClickCount() == 1) {
                } else if (e.getClickCount() == 2) {
                    poseChanged(selPath);
                }
            }
        });
        return tree;
    }

    public void poseChanged(TreePath selPath) {
        if (poseFileChangeListener != null) {
            try {
                File file = toPathFile(selPath);
                // Directory nodes also fire on double-click; this check skips them so only files
                // reach the listener.
                if (file.isFile()) {
                    // The open stream goes to the listener, and this method does not close it.
                    poseFileChangeListener.loadPose(new FileInputStream(file));
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Joins the node labels with the platform separator, e.g. root "/poses", "arm", "wave.txt"
     * gives "/poses/arm/wave.txt".
     */
    private File toPathFile(TreePath selPath) {
        String strPath = "";
        Object[] paths = selPath.getPath();
        for (int i = 0; i < paths.length; i++) {
            strPath += paths[i];
            if (i != paths.length - 1) {
                strPath += File.separatorChar;
            }
        }
        return new File(strPath);
    }

    private DefaultMutableTreeNode createTreeNode(DefaultMutableTreeNode parentNode, File file) {
        // list() returns null when the path is not a readable directory; the parent is then
        // returned with no children.
        String[] files = file.list();
        if (files == null) {
            return parentNode;
        }
        for (int i = 0; i < files.length; i++) {
            File f = new File(file, files[i]);
            if (f.isDirectory()) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(f.getName());
                parentNode.add(node);
                createTreeNode(node, f);
                // Directories with no pose files anywhere below them are pruned, so the tree shows
                // only branches that lead to a pose.
                if (node.getChildCount() == 0) {
                    parentNode.remove(node);
                }
            } else if (isPoseFile(f)) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(f.getName());
                parentNode.add(node);
            }
        }
        return parentNode;
    }
    private boolean isPoseFile(File f) {
        // The match is case-sensitive, so "POSE.TXT" is not listed.
        return f.getName().endsWith(".txt");
    }
}
