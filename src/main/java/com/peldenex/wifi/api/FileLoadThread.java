/*
 * Copies the head entry of the manager's load queue from the card file system into a file in the
 * save folder on external storage, named with a leading underscore, starting at an optional
 * startPosition. The copy runs in chunks of at most 1 MiB and advances the shared fileBytesRead
 * counter. An abort request stops it early and deletes the partial file. Listeners get
 * onFileLoaded after a finished or aborted copy, and onFileLoadingError with 1001 for an abort or
 * 1002 for a failure. On both the success and exception paths the queue head is removed and
 * dataSending cleared.
 */
package com.peldenex.wifi.api;

import android.os.Environment;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

import unnamed.FileListener;

class FileLoadThread extends Thread {
    final DxtWiFiManager manager;

    FileLoadThread(DxtWiFiManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            File file = null;
            FileOutputStream fos = null;
            // currentEntry is shared static state; it is set here so every listener call below
            // receives this entry.
            HashMap<String, Object> loadInfo = this.manager.loadQueue.get(0);
            DxtWiFiManager.currentEntry = (FsDirectoryEntry) loadInfo.get("file");
            Long lStart = (Long) loadInfo.get("startPosition");
            long start = 0;
            // A missing startPosition means the copy starts at byte 0.
            if (lStart != null) {
                try {
                    start = lStart.longValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DXTdebug.debug_trace("DXT: doLoadFsFile:" + DxtWiFiManager.currentEntry + ",start=" + start);
            DxtWiFiManager.fileLoadingNotify.set(true);
            // A stale abort request is cleared so it cannot stop this copy before it starts.
            DxtWiFiManager.abortRequested.set(false);
            DxtWiFiManager.sectorCache.clear();
            try {
                File save_dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + this.manager.saveFolder);
                if (!save_dir.exists()) {
                    save_dir.mkdirs();
                }
                DxtWiFiManager.fileBytesRead = start;
                FsFile sf = DxtWiFiManager.currentEntry.getFile();
                String tmpName = "_" + DxtWiFiManager.currentEntry.getName();
                DXTdebug.debug_trace("DXT: loading Filename= " + tmpName);
                file = new File(save_dir, tmpName);
                // Rejects names that resolve outside the save folder, e.g. a name "/../../a" gives
                // "_/../../a", which resolves into the save folder's parent.
                if (!isInside(save_dir, file)) {
                    throw new IOException("Invalid file name: " + tmpName);
                }
                // An existing file of the same name is replaced.
                if (file.exists()) {
                    file.delete();
                }
                fos = new FileOutputStream(file);
                // Only the bytes from start to the end are copied; e.g. a 2.5 MiB file read from 0
                // takes reads of 1 MiB, 1 MiB and 0.5 MiB.
                long f_length = sf.getLength() - start;
                while (f_length > 0) {
                    DXTdebug.debug_trace("DXT: loading 1 mega bytes data, length left=" + f_length);
                    long length = f_length;
                    if (length > 1048576) {
                        length = 1048576;
                    }
                    f_length -= length;
                    ByteBuffer dst = ByteBuffer.allocate((int) length);
                    // Reads at fileBytesRead, which begins at start and grows by how far each read
                    // moved the buffer position.
                    sf.read(DxtWiFiManager.fileBytesRead, dst);
                    DxtWiFiManager.fileBytesRead += dst.position();
                    ((Buffer) dst).rewind();
                    fos.write(dst.array());
                    ((Buffer) dst).clear();
                    if (DxtWiFiManager.abortRequested.get()) {
                        for (FileListener fileListener : this.manager.fileListeners) {
                            fileListener.onFileLoadingError(DxtWiFiManager.currentEntry, 1001, "abort");
                        }
                        break;
                    }
                }
                fos.close();
                // The file is deleted only after an abort; abortRequested is then reset so the
                // next load starts clear.
                if (DxtWiFiManager.abortRequested.get() && file.exists()) {
                    file.delete();
                }
                DxtWiFiManager.fileLoadingNotify.set(false);
                DxtWiFiManager.abortRequested.set(false);
                for (FileListener fileListener : this.manager.fileListeners) {
                    fileListener.onFileLoaded(DxtWiFiManager.currentEntry, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy is closed, loses its partial file and is reported as an error.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    // file is non-null whenever fos is, because the stream was opened on it.
                    file.delete();
                }
                DxtWiFiManager.fileLoadingNotify.set(false);
                for (FileListener fileListener : this.manager.fileListeners) {
                    fileListener.onFileLoadingError(DxtWiFiManager.currentEntry, 1002, e.getMessage());
                }
            }
            // Runs after both the completed and the failed copy.
            this.manager.loadQueue.remove(0);
            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_trace("DXT: doLoadFiles,getDataSending.set(false)");
        } catch (Exception e) {
            e.printStackTrace();
            if (this.manager.loadQueue.size() > 0) {
                this.manager.loadQueue.remove(0);
            }
            DxtWiFiManager.dataSending.set(false);
            DXTdebug.debug_exception("DXT: doLoadFiles,getDataSending.set(false),Exception");
        }
    }

    /**
     * Compares canonical paths and adds a trailing separator to the folder, so a sibling such as
     * "saves2" does not count as inside "saves".
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
