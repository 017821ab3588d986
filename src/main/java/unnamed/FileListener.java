package unnamed;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

/**
 * Callbacks for file loading, directory scans and thumbnails.
 */
public interface FileListener {
    public void onFileLoaded(FsDirectoryEntry file, Bitmap frame, ByteBuffer data);

    /**
     * loadedByte is the byte count so far and progress the fraction done, 0 to 1.
     */
    public void onFileLoading(FsDirectoryEntry file, long loadedByte, float progress);

    public void onFileLoadingError(FsDirectoryEntry file, int errorCode, String errorMsg);

    public void onScanNewFile(FsDirectory directory);

    public void onScanDone();

    public void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap thumbnailImage);
}
