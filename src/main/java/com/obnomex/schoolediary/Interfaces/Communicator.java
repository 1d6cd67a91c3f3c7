/*
 * Declares the callbacks an implementer provides so callers can open a Fragment under a tag
 * string, go back, set the action bar's text and an int type, enable or disable the drawer,
 * refresh the profile, and set three separate badge counts.
 */
package com.obnomex.schoolediary.Interfaces;

import androidx.fragment.app.Fragment;

public interface Communicator {
    void openFragment(Fragment fragment, String tag);

    void goBack();

    void setActionBarText(String text);

    void setActionBarType(int type);

    void setDrawerEnabled(boolean enabled);

    void updateProfile();

    void setClassDiaryBadgeCount(int classDiaryBadgeCount);

    void setNoticeBadgeCount(int noticeBadgeCount);

    void setHomeWorkBadgeCount(int homeWorkBadgeCount);
}
