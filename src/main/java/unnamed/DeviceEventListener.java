package unnamed;

/**
 * Card-side callbacks: device and file events plus card discovery, data updates, capacity and
 * free space.
 */
public interface DeviceEventListener extends DeviceListener, FileListener {
    public void onDeviceFound(CardInfo cardInfo);

    public void onFileLoadingThumb();

    public void onSDDataUpdated();

    public void onCardCapacityStatus(boolean empty);

    /**
     * Carries the card's free space; DxtWiFi forwards it as FILE_MSG_FREE_SPACE.
     */
    public void onGetLongValue(long value);
}
