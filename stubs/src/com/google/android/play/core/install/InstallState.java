// Stand-in for Play Core in-app updates: progress of an update download.
package com.google.android.play.core.install;

public interface InstallState {

    int installStatus();

    long bytesDownloaded();

    long totalBytesToDownload();
}
