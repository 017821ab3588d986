package unnamed;

import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import java.util.ArrayList;

/**
 * Link-side callbacks: connection and playback events plus Wi-Fi settings, login, device
 * parameters, live view, battery and logo.
 */
public interface WiFiEventListener extends DxtWiFiListener, ConnectionListener {
    public void onWiFiInfoReceived(WiFiInfo info);

    public void onAutehenticateResult(int result);

    /**
     * list holds ElemIdInfo entries.
     */
    public void onQueryDeviceParameter(ArrayList list);

    public void onSetDeviceParameter(boolean result);

    public void onSetDeviceParameter(boolean result, int pos);

    public void onReceiveNewBmp(MjpegInfo info);

    public void onLiveViewStatus(boolean status);

    public void onLiveViewStatusForWSDV(boolean status, int frameNum);

    public void onBatteryChange(int status);

    /**
     * logo holds encoded image bytes.
     */
    public void onDisplayLogo(byte[] logo);
}
