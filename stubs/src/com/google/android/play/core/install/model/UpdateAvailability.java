// Stand-in for Play Core in-app updates: whether the store has a newer version.
package com.google.android.play.core.install.model;

public class UpdateAvailability {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}
