package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

public abstract interface DxtWiFiManager$VideoFileListener
{
  public abstract void onStreamingModeCallback(FsDirectoryEntry entry, boolean streamable);
}
