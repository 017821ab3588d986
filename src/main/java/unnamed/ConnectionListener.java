package unnamed;

import com.peldenex.wifi.api.MjpegPreviewInfo;

/**
 * Callbacks for the link to the card and for MJPEG playback.
 */
public interface ConnectionListener {
    /**
     * Called after repeated receive timeouts.
     */
    public void onNoReceivePacket();

    /**
     * Status 2 = a frame in info, 3 = end of file.
     */
    public void onMjpegPlayStatus(int status, MjpegPreviewInfo info);
}
