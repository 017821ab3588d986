package unnamed;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

/**
 * Callbacks for card mounting and directory listing.
 */
public interface DeviceListener {
    /**
     * Codes 101 (mount failed or card unformatted) and 102.
     */
    public void onDeviceError(int code, String message);

    public void onDeviceReady(int opMode);

    public void onDirectoryReady(FsDirectoryEntry directory);

    public void onRootDirectoryReady(FsDirectory rootDirectory);
}
