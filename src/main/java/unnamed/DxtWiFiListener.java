package unnamed;

import com.peldenex.wifi.api.MjpegPreviewInfo;

/**
 * Callbacks for device errors and MJPEG playback.
 */
public interface DxtWiFiListener {
    public void onDeviceError(int code, String message);

    /**
     * Status 0 = no index, 1 = index ready, 2 = a frame in info, 3 = end of file.
     */
    public void onMjpegPlayStatus(int status, MjpegPreviewInfo info);
}
