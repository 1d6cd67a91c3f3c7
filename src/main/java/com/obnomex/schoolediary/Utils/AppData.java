/*
 * Keeps the logged-in user's profile, session and school details, feature flags and per-module
 * permission codes as string values in Android SharedPreferences, so they survive restarts and can
 * be read anywhere through one shared instance. Callers get the instance with getInstance. Each
 * setter then writes one fixed key and applies it at once, and the matching getter reads that key
 * back with a fallback. Two preference files are used: the main one holds everything above, and a
 * separate one holds only the FCM token. Clearing the main file therefore leaves the token in
 * place.
 */
package com.obnomex.schoolediary.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.schoolediary.R;

import java.util.ArrayList;
import java.util.List;

/*
    STORE IN INTERNAL storage
 */

@SuppressWarnings("unused")
public class AppData {

    /**
     * Holds the single instance built on the first getInstance call. The Context passed on that
     * call decides which preference files are opened, and contexts passed on later calls are
     * ignored.
     */
    private static AppData INSTANCE = null;

    // FEEDS_PERMISSION is never assigned, so the feeds permission is stored under a null key
    private String activeSessionName, activeSessionCode, FEEDS_PERMISSION;

    /**
     * sp is the main preference file and fcmSp the token-only file. Both are opened with
     * MODE_PRIVATE, so only this app can read them through the preferences API.
     */
    private final SharedPreferences sp, fcmSp;
    /**
     * One Editor per file is created once and reused by every setter. Puts on a shared Editor
     * accumulate until apply, so a setter that skipped apply would have its value written by
     * whichever setter applies next.
     */
    private final SharedPreferences.Editor ed, fcmEd;

    private final List<String> permissionList = new ArrayList<>();

    private AppData(Context context) {
        // The file name is the app_name string resource. Changing that resource points the app at
        // a new, empty file, and every getter then falls back to its default.
        sp = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        ed = sp.edit();
        ed.apply();

        // Uses the same base name plus the _fcm suffix. Keeping the token in its own file is what
        // lets clearAppData wipe the main file without losing it.
        fcmSp = context.getSharedPreferences(context.getString(R.string.app_name) + "_fcm", Context.MODE_PRIVATE);
        fcmEd = fcmSp.edit();
        fcmEd.apply();
    }

    /**
     * Lazily creates the instance on first use and returns the same one afterwards, so every
     * caller shares sp, fcmSp and their editors.
     */
    public static AppData getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppData(context);
        }
        return INSTANCE;
    }

    /**
     * Removes every key from the main file only. Afterwards the getters return their defaults:
     * getName gives an empty string, getFeesPermission gives 0 and getAppLanguage gives en, while
     * getFcmToken still returns the stored token.
     */
    public void clearAppData() {
        ed.clear().apply();
    }

    /**
     * Writes to the token file under the key FCM_TOEKN. getFcmToken reads that exact spelling, so
     * both must change together or readers will no longer find the stored token.
     */
    public void setFcmToken(String FCM_TOKEN) {
        fcmEd.putString("FCM_TOEKN", FCM_TOKEN).apply();
    }

    /**
     * Returns an empty string, not null, when no token has been saved yet.
     */
    public String getFcmToken() {
        return fcmSp.getString("FCM_TOEKN", "");
    }

    /**
     * Every setter below follows this pattern: put one string under a fixed key on the shared
     * editor, then apply. Apply updates the in-memory map at once and writes the file in the
     * background. Passing null as the value removes the key, so the matching getter then returns
     * its default.
     */
    public void setDBToken(String db_token) {
        ed.putString("DB_TOKEN", db_token);
        ed.apply();
    }

    public void setHid(String hid) {
        ed.putString("HID", hid);
        ed.apply();
    }

    /**
     * Stores under AUTH_TOKEN, a different key from the DB_TOKEN used by setDBToken. getAuthToken
     * and getDbToken read the two values separately.
     */
    public void setAuthToken(String db_token) {
        ed.putString("AUTH_TOKEN", db_token);
        ed.apply();
    }

    public void setLoggedInAs(String uType) {
        ed.putString("LOGGED_IN_AS", uType);
        ed.apply();
    }

    public void setActiveSessionName(String as) {
        ed.putString("ACTIVE_SESSION_NAME", as);
        ed.apply();
    }


    public void setActiveSessionCode(String as) {
        ed.putString("ACTIVE_SESSION_CODE", as);
        ed.apply();
    }

    public void setUserId(String userId) {
        ed.putString("USER_ID", userId);
        ed.apply();
    }

    public void setName(String name) {
        ed.putString("NAME", name);
        ed.apply();
    }


    public void setPhoneNo(String phoneNo) {
        ed.putString("PHONE_NO", phoneNo);
        ed.apply();
    }


    public void setEmail(String email) {
        ed.putString("EMAIL", email);
        ed.apply();
    }


    public void setUserImage(String userImage) {
        ed.putString("USER_IMAGE", userImage);
        ed.apply();
    }


    public void setPin(String pin) {
        ed.putString("PIN", pin);
        ed.apply();
    }


    public void setSchoolCode(String schoolCode) {
        ed.putString("SCHOOL_CODE", schoolCode);
        ed.apply();
    }


    public void setUniqueCode(String uniqueCode) {
        ed.putString("UNIQUE_CODE", uniqueCode);
        ed.apply();
    }


    public void setClassName(String className) {
        ed.putString("CLASS_NAME", className);
        ed.apply();
    }


    /**
     * The SP_ keys written here are distinct from SP_PERMISSION below. Saving these fields never
     * changes the value returned by getStudentProfilePermission.
     */
    public void setSpName(String spName) {
        ed.putString("SP_NAME", spName);
        ed.apply();
    }


    public void setSpImage(String spImage) {
        ed.putString("SP_IMAGE", spImage);
        ed.apply();
    }


    public void setSpClass(String spClass) {
        ed.putString("SP_CLASS", spClass);
        ed.apply();
    }


    public void setSpSection(String spSection) {
        ed.putString("SP_SECTION", spSection);
        ed.apply();
    }


    public void setSpRoll(String spRoll) {
        ed.putString("SP_ROLL", spRoll);
        ed.apply();
    }


    public void setStudentId(String studentId) {
        ed.putString("STUDENT_ID", studentId);
        ed.apply();
    }


    public void setStaffId(String staffId) {
        ed.putString("STAFF_ID", staffId);
        ed.apply();
    }


    public void setStaffSchoolId(String staffSchoolId) {
        ed.putString("STAFF_SCHOOL_ID", staffSchoolId);
        ed.apply();
    }


    public void setTeacherDesignation(String designation) {
        ed.putString("DESIGNATION", designation);
        ed.apply();
    }


    public void setClassId(String classId) {
        ed.putString("CLASS_ID", classId);
        ed.apply();
    }


    public void setSchoolName(String schoolName) {
        ed.putString("SCHOOL_NAME", schoolName);
        ed.apply();
    }


    public void setSchoolImage(String schoolImage) {
        ed.putString("SCHOOL_IMAGE", schoolImage);
        ed.apply();
    }


    public void setUserRefId(String userRefId) {
        ed.putString("USER_REF_ID", userRefId);
        ed.apply();
    }


    public void setUserEncryptedId(String userEncryptedId) {
        ed.putString("USER_ENCRYPTED_ID", userEncryptedId);
        ed.apply();
    }


    public void setUserPhoneNo(String userPhoneNo) {
        ed.putString("USER_PHONE_NO", userPhoneNo);
        ed.apply();
    }


    public void setFeedbackEnable(String feedbackEnable) {
        ed.putString("FEEDBACK_ENABLE", feedbackEnable);
        ed.apply();
    }


    public void setRcode(String rcode) {
        ed.putString("RCODE", rcode);
        ed.apply();
    }


    public void setActivityGradeEnable(String activityGradeEnable) {
        ed.putString("ACTIVITY_GRADE_ENABLE", activityGradeEnable);
        ed.apply();
    }


    /**
     * Latitude and longitude are kept as strings exactly as given, and nothing here parses them. A
     * caller that needs numbers must convert them and handle the empty string returned when none
     * was saved.
     */
    public void setSchoolLat(String lat) {
        ed.putString("SCHOOL_LAT", lat);
        ed.apply();
    }


    public void setSchoolLng(String lng) {
        ed.putString("SCHOOL_LNG", lng);
        ed.apply();
    }


    public void setIsBusTrackingEnable(String busTrackingEnable) {
        ed.putString("IS_BUS_TRACKING_ENABLE", busTrackingEnable);
        ed.apply();
    }


    public void setOtpVerified(String otpVerified) {
        ed.putString("OTP_VERIFIED", otpVerified);
        ed.apply();
    }


    /**
     * The NEW_USER_ tokens are held under their own keys, so setting them leaves DB_TOKEN and
     * AUTH_TOKEN unchanged.
     */
    public void setNewUserDbToken(String newUserDbToken) {
        ed.putString("NEW_USER_DB_TOKEN", newUserDbToken);
        ed.apply();
    }


    public void setNewUserAuthToken(String newUserAuthToken) {
        ed.putString("NEW_USER_AUTH_TOKEN", newUserAuthToken);
        ed.apply();
    }


    public void setOnlinePaymentEnable(String onlinePaymentEnable) {
        ed.putString("ONLINE_PAYMENT_ENABLE", onlinePaymentEnable);
        ed.apply();
    }


    /**
     * Whatever is stored here replaces the en fallback that getAppLanguage returns when the key is
     * absent.
     */
    public void setAppLanguage(String language) {
        ed.putString("APP_LANGUAGE", language);
        ed.apply();
    }


    public void setSessionStartDate(String date) {
        ed.putString("SESSION_START_DATE", date);
        ed.apply();
    }


    public void setSessionEndDate(String date) {
        ed.putString("SESSION_END_DATE", date);
        ed.apply();
    }


    /**
     * Writes the literal key FEEDS_PERMISSION, which getLiveClassesPermission reads back with a
     * fallback of 0.
     */
    public void setLiveClassPermission(String permission) {
        ed.putString("FEEDS_PERMISSION", permission);
        ed.apply();
    }

    public void setNoticeBoardPermission(String permission) {
        ed.putString("NB_PERMISSION", permission);
        ed.apply();
    }


    public void setHomeworkPermission(String permission) {
        ed.putString("HW_PERMISSION", permission);
        ed.apply();
    }

    public void setPermissionList(List<String> permissions) {
    }

    public void setClassDiaryPermission(String permission) {
        ed.putString("CD_PERMISSION", permission);
        ed.apply();
    }

    public String getFeedsPermission() {
        return sp.getString(FEEDS_PERMISSION, "0");
    }

    /**
     * Reads the same literal key that setLiveClassPermission writes, and returns 0 when that key
     * is absent.
     */
    public String getLiveClassesPermission() {
        return sp.getString("FEEDS_PERMISSION", "0");
    }

    public void setStudentProfilePermission(String permission) {
        ed.putString("SP_PERMISSION", permission);
        ed.apply();
    }

    public void setTeacherProfilePermission(String permission) {
        ed.putString("TP_PERMISSION", permission);
        ed.apply();
    }

    public void setAttendancePermission(String permission) {
        ed.putString("ATT_PERMISSION", permission);
        ed.apply();
    }

    public void setTimeTablePermission(String permission) {
        ed.putString("TT_PERMISSION", permission);
        ed.apply();
    }

    public void setAcademicReportPermission(String permission) {
        ed.putString("AR_PERMISSION", permission);
        ed.apply();
    }

    public void setFeesPermission(String permission) {
        ed.putString("FE_PERMISSION", permission);
        ed.apply();
    }

    public void setBusInfoPermission(String permission) {
        ed.putString("BT_PERMISSION", permission);
        ed.apply();
    }

    public void setFeedbackPermission(String permission) {
        ed.putString("FB_PERMISSION", permission);
        ed.apply();
    }

    public void setApprovalPermission(String permission) {
        ed.putString("AP_PERMISSION", permission);
        ed.apply();
    }

    /**
     * APPLY_FOR_LEAVE_PERMISSION and LEAVE_APPLICATION_PERMISSION are distinct keys, so these two
     * setters store independent values.
     */
    public void setApplyForLeavePermission(String permission) {
        ed.putString("APPLY_FOR_LEAVE_PERMISSION", permission);
        ed.apply();
    }

    public void setLeaveApplicationPermission(String permission) {
        ed.putString("LEAVE_APPLICATION_PERMISSION", permission);
        ed.apply();
    }

    public void setMarksEntryPermission(String permission) {
        ed.putString("MARKS_ENTRY_PERMISSION", permission);
        ed.apply();
    }

    /**
     * The getters below return an empty string for a key that was never written or was removed.
     * The exceptions are the permission getters and getOnlinePaymentEnable, which return 0, and
     * getAppLanguage, which returns en.
     */
    public String getDbToken() {
        return sp.getString("DB_TOKEN", "");
    }

    public String getHid() {
        return sp.getString("HID", "");
    }

    public String getAuthToken() {
        return sp.getString("AUTH_TOKEN", "");
    }

    public String getLoggedInAs() {
        return sp.getString("LOGGED_IN_AS", "");
    }

    public String getUserId() {
        return sp.getString("USER_ID", "");
    }


    public String getName() {
        return sp.getString("NAME", "");
    }


    public String getPhoneNo() {
        return sp.getString("PHONE_NO", "");
    }


    public String getEmail() {
        return sp.getString("EMAIL", "");
    }


    public String getUserImage() {
        return sp.getString("USER_IMAGE", "");
    }


    public String getPin() {
        return sp.getString("PIN", "");
    }

    /**
     * Reads the stored preference, so the value survives a process restart until clearAppData or
     * another setActiveSessionName call replaces it.
     */
    public String getActiveSessionName() {
        return sp.getString("ACTIVE_SESSION_NAME", "");
    }

    public String getActiveSessionCode() {
        return sp.getString("ACTIVE_SESSION_CODE", "");
    }

    public String getSchoolCode() {
        return sp.getString("SCHOOL_CODE", "");
    }


    public String getUniqueCode() {
        return sp.getString("UNIQUE_CODE", "");
    }


    public String getClassName() {
        return sp.getString("CLASS_NAME", "");
    }


    public String getSpName() {
        return sp.getString("SP_NAME", "");
    }


    public String getSpImage() {
        return sp.getString("SP_IMAGE", "");
    }


    public String getSpClass() {
        return sp.getString("SP_CLASS", "");
    }


    public String getSpSection() {
        return sp.getString("SP_SECTION", "");
    }


    public String getSpRoll() {
        return sp.getString("SP_ROLL", "");
    }


    public String getStudentId() {
        return sp.getString("STUDENT_ID", "");
    }


    public String getStaffId() {
        return sp.getString("STAFF_ID", "");
    }


    public String getStaffSchoolId() {
        return sp.getString("STAFF_SCHOOL_ID", "");
    }


    public String getTeacherDesignation() {
        return sp.getString("DESIGNATION", "");
    }


    public String getClassId() {
        return sp.getString("CLASS_ID", "");
    }


    public String getSchoolName() {
        return sp.getString("SCHOOL_NAME", "");
    }


    public String getSchoolImage() {
        return sp.getString("SCHOOL_IMAGE", "");
    }


    public String getUserRefId() {
        return sp.getString("USER_REF_ID", "");
    }


    public String getUserEncryptedId() {
        return sp.getString("USER_ENCRYPTED_ID", "");
    }


    public String getUserPhoneNo() {
        return sp.getString("USER_PHONE_NO", "");
    }


    public String getFeedbackEnable() {
        return sp.getString("FEEDBACK_ENABLE", "");
    }


    public String getRcode() {
        return sp.getString("RCODE", "");
    }

    public String getActivityGradeEnable() {
        return sp.getString("ACTIVITY_GRADE_ENABLE", "");
    }


    public String getSchoolLat() {
        return sp.getString("SCHOOL_LAT", "");
    }

    public String getSchoolLng() {
        return sp.getString("SCHOOL_LNG", "");
    }

    public String getIsBusTrackingEnable() {
        return sp.getString("IS_BUS_TRACKING_ENABLE", "");
    }

    public String getOtpVerified() {
        return sp.getString("OTP_VERIFIED", "");
    }

    public String getNewUserDbToken() {
        return sp.getString("NEW_USER_DB_TOKEN", "");
    }

    /**
     * Returns what setNewUserAuthToken stored under NEW_USER_AUTH_TOKEN, or an empty string if
     * nothing was set.
     */
    public String getNewUserAUthToken() {
        return sp.getString("NEW_USER_AUTH_TOKEN", "");
    }

    /**
     * Falls back to 0 rather than an empty string, so an unset flag reads the same as one
     * explicitly stored as 0.
     */
    public String getOnlinePaymentEnable() {
        return sp.getString("ONLINE_PAYMENT_ENABLE", "0");
    }

    /**
     * Falls back to en when no language has been chosen or after clearAppData. The result is
     * therefore a non-empty code unless an empty string was saved explicitly.
     */
    public String getAppLanguage() {
        return sp.getString("APP_LANGUAGE", "en");
    }

    public String getSessionStartDate() {
        return sp.getString("SESSION_START_DATE", "");
    }

    public String getSessionEndDate() {
        return sp.getString("SESSION_END_DATE", "");
    }


    /**
     * The permission getters share one rule: the stored string is returned unchanged, and 0 is
     * returned when the key is missing. After clearAppData, every one of them reports 0.
     */
    public String getNoticeBoardPermission() {
        return sp.getString("NB_PERMISSION", "0");
    }


    public String getHomeworkPermission() {
        return sp.getString("HW_PERMISSION", "0");
    }

    public String getClassDiaryPermission() {
        return sp.getString("CD_PERMISSION", "0");
    }

    public void setFeedsPermission(String permission) {
        ed.putString(FEEDS_PERMISSION, permission);
        ed.apply();
    }

    public String getStudentProfilePermission() {
        return sp.getString("SP_PERMISSION", "0");
    }

    public String getTeacherProfilePermission() {
        return sp.getString("TP_PERMISSION", "0");
    }

    public String getAttendancePermission() {
        return sp.getString("ATT_PERMISSION", "0");
    }

    public String getTimeTablePermission() {
        return sp.getString("TT_PERMISSION", "0");
    }

    public String getAcademicReportPermission() {
        return sp.getString("AR_PERMISSION", "0");
    }

    public String getFeesPermission() {
        return sp.getString("FE_PERMISSION", "0");
    }

    public String getBusInfoPermission() {
        return sp.getString("BT_PERMISSION", "0");
    }

    public String getFeedbackPermission() {
        return sp.getString("FB_PERMISSION", "0");
    }

    public String getApprovalPermission() {
        return sp.getString("AP_PERMISSION", "0");
    }

    public String getApplyForLeavePermission() {
        return sp.getString("APPLY_FOR_LEAVE_PERMISSION", "0");
    }

    public String getLeaveApplicationPermission() {
        return sp.getString("LEAVE_APPLICATION_PERMISSION", "0");
    }

    /**
     * Last of the permission readers. Like the others, it does not interpret the value, so
     * comparing it with a particular code is left to the caller.
     */
    public String getMarksEntryPermission() {
        return sp.getString("MARKS_ENTRY_PERMISSION", "0");
    }

}
