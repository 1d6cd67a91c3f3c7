// Stand-in for Play Core in-app updates: download states.
package com.google.android.play.core.install.model;

public class InstallStatus {

    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 11;
}
