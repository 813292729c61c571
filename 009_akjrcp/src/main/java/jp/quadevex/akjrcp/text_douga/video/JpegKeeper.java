/*
 * Bounded hand-off queue of encoded images between a producer thread and a consumer, built on
 * polling rather than wait/notify. addImage sleeps while maxKeep images are queued, and nextImage
 * sleeps until one arrives or the producer sets finished.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JpegKeeper {
    public static Log log = LogFactory.getLog(JpegKeeper.class);

    int maxKeep = 30;

    private List<byte[]> byteList = Collections.synchronizedList(new ArrayList<byte[]>());

    private volatile boolean finished = false;

    /**
     * Returns null only when finished is set and the queue is empty, so queued images are still
     * drained after finishing.
     */
    public byte[] nextImage() {
        byte[] bts;
        while (finished == false && byteList.size() == 0) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (byteList.size() > 0) {
            bts = byteList.remove(0);
        } else {
            bts = null;
        }
        return bts;
    }

    int debug = 0;

    public void addImage(byte[] bytes) {
        while (byteList.size() >= maxKeep) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        debug++;
        byteList.add(bytes);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
