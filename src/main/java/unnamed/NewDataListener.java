package unnamed;

/**
 * Callback for new data written to the card by another client (command 9).
 */
public interface NewDataListener {
    public void onNewData();
}
