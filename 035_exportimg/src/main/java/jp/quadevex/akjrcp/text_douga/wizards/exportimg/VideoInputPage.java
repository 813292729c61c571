/*
 * Wizard page where the user picks an input video and sees its frame size and frame rate in two
 * read-only combos. When a file is added to the chooser, its listener probes the file through
 * ffmpeg and fills both combos; when the file is removed, the listener clears them. The page is
 * complete only after a probe has run. Later steps read the choice through the three getters,
 * which work only after createControl has built the widgets.
 */
package jp.quadevex.akjrcp.text_douga.wizards.exportimg;

import java.io.File;

import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FLVInfomation;
import jp.quadevex.akjrcp.text_douga.rcp.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class VideoInputPage extends WizardPage
{
    /**
     * Frame size as "WIDTHxHEIGHT" text, filled from the probe or from the preset list.
     */
    private CCombo size;

    private CCombo fps;

    private FileDirChoicer inputVideo;

    protected VideoInputPage(String pageName)
    {
        super(pageName);
        setTitle(Messages.getString("exportimg.input_title")); //$NON-NLS-1$

        setDescription(Messages.getString("exportimg.input_description")); //$NON-NLS-1$

        // Stays incomplete until a video has been probed, so the wizard cannot advance with no
        // input.
        setPageComplete(false);

    }

    /**
     * Returns the combo text, which may be the blank entry.
     */
    public String getSize()
    {
        return size.getText();
    }

    public String getFps()
    {
        return fps.getText();
    }

    public String getPath()
    {
        return this.inputVideo.getAbsoluteFilePath();
    }

    public void createControl(Composite parent)
    {
        Composite base = new Composite(parent, SWT.NONE);
        base.setLayout(new GridLayout());
        setControl(base);

        this.inputVideo = new FileDirChoicer(base, SWT.NONE, 0,
                Messages.getString("exportimg.input")); //$NON-NLS-1$
        this.inputVideo.setLayoutData(LayoutDataBuilder
                .fillHorizontalGridData());
        this.inputVideo
                .addFileListChangeListener(new AbstractFileDirChoicer.FileStatusChangeListener()
                {

                    public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event)
                    {
                        // Cleared first so the page stays incomplete when no ffmpeg executable is
                        // found; in that case the combos keep their earlier values.
                        setPageComplete(false);
                        String ffmpeg = FFMpegUI.getFFmpegOrPureFFMpeg();
                        if (ffmpeg != null)
                        {

                            FFMpegFLVParser parser = new FFMpegFLVParser(
                                    ffmpeg);
                            FLVInfomation info = parser.parseFile(new File(
                                    event.getFilePath()));
                            // A 320 by 240 video gives "320x240", the same form as the preset
                            // entries.
                            size.setText(info.getVideoWidth() + "x"
                                    + info.getVideoHeight());
                            // Concatenating with "" turns the numeric rate into its string form,
                            // for example "29.97".
                            fps.setText(info.getVideoRate() + "");
                            setPageComplete(true);
                        }
                    }

                    public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event)
                    {
                        // Blank text matches the empty first entry of each combo list.
                        size.setText("");
                        fps.setText("");
                        setPageComplete(false);
                    }

                });

        // The combos are created after the listener is registered, which works because the
        // listener only runs on later user actions.
        Composite p1 = WidgetBuilder.createTwoGridLayoutComposite(base,
                SWT.NONE);
        WidgetBuilder
                .createLabel(p1, Messages.getString("exportimg.size")); //$NON-NLS-1$
        size = new CCombo(p1, SWT.READ_ONLY);
        size.setLayoutData(LayoutDataBuilder.hintGridData(200, 0));
        {
            // The empty first entry lets the size be shown as unset.
            String[] texts = new String[]{"", "160x120",
                    "320x240", "640x480", "720x480"};
            for (int i = 0; i < texts.length; i++)
            {
                size.add(texts[i]);
            }

        }

        Composite p2 = WidgetBuilder.createTwoGridLayoutComposite(base,
                SWT.NONE);
        WidgetBuilder
                .createLabel(p2, Messages.getString("exportimg.fps")); //$NON-NLS-1$
        fps = new CCombo(p2, SWT.READ_ONLY);
        fps.setLayoutData(LayoutDataBuilder.hintGridData(200, 0));
        {
            // Preset rates include fractional values such as 29.97, so getFps can return
            // non-integer text.
            String[] texts = new String[]{"", "1", "5", "10", "12", "14.895",
                    "15", "24", "25", "29.97", "30"};
            for (int i = 0; i < texts.length; i++)
            {
                fps.add(texts[i]);
            }

        }
    }

}
