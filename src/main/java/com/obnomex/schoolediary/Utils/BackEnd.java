/*
 * Builds the server addresses the app uses as plain strings. Each one adds a fixed path, and for
 * some a query string, to one of three base fields. Methods that use a base field read it on every
 * call, so reassigning BASE_URL, SOW_BASE_URL or ZOOM_BASE_URL at run time changes every URL built
 * after that point. Most methods take no arguments. Paged list methods add a page number, and the
 * routine, fees and exam methods build a full query from their arguments. The class keeps no state
 * beyond the three fields, and its methods can be called in any order.
 */
package com.obnomex.schoolediary.Utils;

public class BackEnd {

    /**
     * Root for most endpoints. It is public and not final, so any code can reassign it. Every
     * no-argument method below adds a path with no leading slash to this field or to
     * ZOOM_BASE_URL, which relies on the base ending in a slash; without it the two parts would
     * run together.
     */
    public static String BASE_URL = "https://portal.example/api/public/api/";
    /**
     * Root used only by SP_TIME_TABLE_URL and SP_FEES_HISTORY_URL. The exam list, report card and
     * teacher routine methods write their host out in full and do not read this field, so changing
     * it leaves those three unchanged.
     */
    public static String SOW_BASE_URL = "https://records.example/private/api/";
    /**
     * Holds the same value as BASE_URL but is a separate field, so the two can be pointed at
     * different roots. Most live class methods read it, but GET_LIVE_CLASS_START_URL reads
     * BASE_URL instead.
     */
    public static String ZOOM_BASE_URL = "https://portal.example/api/public/api/";


    public static String postLoginUrl() {
        String url = BASE_URL + "login";
        return url;
    }

    public static String GET_OTP_URL() {
        String url = BASE_URL + "login-otp";
        return url;
    }

    public static String VERIFY_OTP_URL() {
        String url = BASE_URL + "otp-verify";
        return url;
    }

    public static String RESET_PASS_URL() {
        String url = BASE_URL + "update-password";
        return url;
    }

    public static String postGetSessionUrl() {
        String url = BASE_URL + "get-session";
        return url;
    }

    public static String postGetUserInfoUrl() {
        String url = BASE_URL + "login-user-info";
        return url;
    }

    public static String postGetUserRolesUrl() {
        String url = BASE_URL + "user-role";
        return url;
    }

    /**
     * The page is added as a plain decimal with no range check. Page 2 ends the URL with
     * "?page=2", and zero or negative values are sent as they are.
     */
    public static String postGetAllNoticeBoardInformationUrl(int page) {

        String url = BASE_URL + "get-all-notice-board-information?page=" + page;
        return url;
    }

    public static String GET_SINGLE_NOTICE_BOARD_EDIT_URL() {
        String url = BASE_URL + "get-edit-notice-board-information";
        return url;
    }

    public static String GET_SINGLE_NOTICE_BOARD_URL() {
        String url = BASE_URL + "get-single-notice-board-information";
        return url;
    }

    /**
     * Liking and unliking use two separate paths, so the caller picks the path by the current like
     * state; this method does not toggle.
     */
    public static String postNoticeLikeUrl() {
        String url = BASE_URL + "add-notice-board-like";
        return url;
    }

    public static String postRemoveLikeUrl() {
        String url = BASE_URL + "remove-notice-board-like";
        return url;
    }

    public static String postCommentToNoticeUrl() {

        String url = BASE_URL + "add-notice-board-comment";
        return url;
    }

    public static String postReplyToNoticeCommentUrl() {

        String url = BASE_URL + "add-notice-board-comment-reply";

        return url;
    }

    public static String postEditCommentToNoticeUrl() {
        String url = BASE_URL + "edit-notice-board-comment";
        return url;

    }

    /**
     * Follows the same paging rule as the notice list: the int is added to the query unchecked.
     */
    public static String getHomeWorkListUrl(int page) {

        String url = BASE_URL + "get-all-homework?page=" + page;
        return url;

    }

    public static String GET_SINGLE_HOMEWORK_EDIT_URL() {

        String url = BASE_URL + "get-edit-homework";
        return url;
    }

    public static String GET_SINGLE_HOMEWORK_URL() {
        String url = BASE_URL + "get-single-homework";
        return url;
    }

    public static String ADD_HOME_WORK_LIKE_URL() {
        String url = BASE_URL + "add-homework-like";
        return url;
    }

    public static String REMOVE_HOME_WORK_LIKE() {
        String url = BASE_URL + "remove-homework-like";
        return url;
    }

    public static String ADD_COMMENT_HOME_WORK_URL() {
        String url = BASE_URL + "add-homework-comment";
        return url;
    }

    public static String EDIT_COMMENT_HOME_WORK_URL() {
        String url = BASE_URL + "edit-homework-comment";
        return url;
    }

    public static String REPLY_COMMENT_HOME_WORK_URL() {
        String url = BASE_URL + "reply-homework-comment";
        return url;
    }

    public static String CHANGE_HOMEWORK_STATUS_URL_SP() {
        String url = BASE_URL + "add-homework-complete-status";
        return url;
    }


    /**
     * Paged like the homework and notice lists, so page 1 ends the URL with "?page=1".
     */
    public static String GET_ALL_CLASS_DIARY_URL(int page) {

        String url = BASE_URL + "get-all-classdiary?page=" + page;
        return url;
    }


    public static String GET_SINGLE_CLASS_DIARY_EDIT_URL() {

        String url = BASE_URL + "get-edit-classdiary";
        return url;
    }


    /**
     * Marked final, as are the methods after it. On a static method this only stops a subclass
     * from hiding the method; it has no effect on the string returned.
     */
    public static final String GET_SINGLE_CLASS_DIARY_URL() {

        String url = BASE_URL + "get-single-classdiary";
        return url;
    }


    /**
     * Adds the same path to BASE_URL as GET_CLASS_DIARY_CLASS_LIST_URL, so the two return
     * identical strings.
     */
    public static final String CLASS_DIARY_DETAILS_URL() {
        String url = BASE_URL + "get-classdiary-class-details";
        return url;
    }

    public static final String ADD_CLASS_DIARY_LIKE_URL() {
        String url = BASE_URL + "add-classdiary-like";
        return url;
    }

    public static final String REMOVE_CLASS_DIARY_LIKE_URL() {
        String url = BASE_URL + "remove-classdiary-like";
        return url;
    }


    /**
     * Adds the same path as ADD_CLASS_DIARY_URL, so both methods return an identical URL despite
     * their different names.
     */
    public static final String EDIT_CLASS_DIARY() {
        String url = BASE_URL + "add-classdiary";
        return url;
    }

    public static final String ADD_COMMENT_CLASS_DIARY_URL() {
        String url = BASE_URL + "add-classdiary-comment";
        return url;
    }

    public static final String EDIT_COMMENT_CLASS_DIARY_URL() {
        String url = BASE_URL + "edit-classdiary-comment";
        return url;
    }


    public static final String REPLY_COMMENT_CLASS_DIARY_URL() {

        String url = BASE_URL + "reply-classdiary-comment";
        return url;
    }

    /**
     * Returns the same string as GET_STUDENT_PROFILE_BY_ID_URL, since both add the same path to
     * BASE_URL.
     */
    public static final String PROFILE_URL() {

        String url = BASE_URL + "get-student-personal-details";
        return url;
    }

    public static final String SP_ATTENDANCE_URL() {
        String url = BASE_URL + "student-personal-attendance";
        return url;
    }

    /**
     * Builds a full query in the order schoolCode, sessionCode, classSection, token. Each argument
     * is inserted with no encoding, so it must already be safe in a query string. A null argument
     * becomes the text "null". For example, code "S1", session "2" and classSec "5A" give a tail
     * of "?schoolCode=S1&sessionCode=2&classSection=5A&token=" followed by the token.
     */
    public static final String SP_TIME_TABLE_URL(String code, String session, String classSec, String token) {
        String url = SOW_BASE_URL + "routine/by/class/section?schoolCode=" + code + "&sessionCode=" + session + "&classSection=" + classSec + "&token=" + token;
        return url;
    }

    /**
     * Follows the same rules as SP_TIME_TABLE_URL. The arguments map in order to schoolCode, sid,
     * sessionCode and token, and none of them is encoded.
     */
    public static final String SP_FEES_HISTORY_URL(String code, String sid, String session, String token) {
        String url = SOW_BASE_URL + "fees/history?schoolCode=" + code + "&sid=" + sid + "&sessionCode=" + session + "&token=" + token;
        return url;
    }

    public static final String CHANGE_PASSWORD() {
        String url = BASE_URL + "change-password";
        return url;
    }

    public static final String GET_OFF_DAYS_URL() {
        String url = BASE_URL + "get-attendance-off-days";
        return url;
    }

    /**
     * Does not read SOW_BASE_URL: the host, path and token value are all part of the literal, so
     * only the school code varies from call to call.
     */
    public static final String GET_SP_EXAM_LIST_URL(String code) {
        String url = "https://records.example/private/api/exam/list?schoolCode=" + code + "&token=YOUR_API_TOKEN";
        return url;
    }

    /**
     * The query order differs from the argument order: the fixed token comes right after
     * schoolCode, then cid, sessionCode, stdClass (from cls) and exam (from exmId). With code
     * "S1", cid "7", sessionCode "3", cls "10" and exmId "4", the tail reads
     * "&cid=7&sessionCode=3&stdClass=10&exam=4". Arguments are inserted unencoded.
     */
    public static final String GET_SP_REPORT_CARD(String code, String cid, String sessionCode, String cls, String exmId) {

        String url = "https://records.example/private/api/exam/tabulation?schoolCode=" + code + "&token=YOUR_API_TOKEN" + "&cid=" + cid + "&sessionCode=" + sessionCode + "&stdClass=" + cls + "&exam=" + exmId;
        return url;
    }

    public static final String GET_HOLIDAY_LIST_URL() {
        String url = BASE_URL + "get-holiday-list";
        return url;
    }

    /**
     * Returns the same string as GET_ALL_NOTICE_CATEGORY, which adds the same path.
     */
    public static final String getCategoriesUrl() {
        String url = BASE_URL + "get-notice-board-category";
        return url;
    }

    /**
     * Adds the same path as GET_CT_ST_ATTENDANCE_CLASS_LIST, so both return one identical URL.
     */
    public static final String getRecipientClassListUrl() {
        String url = BASE_URL + "get-class";
        return url;
    }

    public static final String postNoticeUrl() {

        String url = BASE_URL + "add-notice-board";
        return url;
    }


    public static final String getRecipientStudentListUrl() {
        String url = BASE_URL + "get-notice-board-student-information";
        return url;
    }


    public static final String getRecipientStaffListUrl() {
        String url = BASE_URL + "get-notice-board-staff-information";
        return url;
    }

    /**
     * Like the exam methods, this writes the host and token out in full and ignores SOW_BASE_URL.
     * The staffId goes just before the token and is not encoded.
     */
    public static final String CT_ST_TIME_TABLE_URL(String code, String session, String staffId) {
        String url = "https://records.example/private/api/routine/by/teacher?schoolCode=" + code + "&sessionCode=" + session + "&staffId=" + staffId + "&token=YOUR_API_TOKEN";
        return url;
    }


    public static final String CT_ST_PROFILE_URL() {

        String loginUrl = BASE_URL + "get-staff-personal-details";
        return loginUrl;
    }

    public static final String CT_ST_PERSONAL_ATTENDANCE_URL() {
        String loginUrl = BASE_URL + "get-staff-personal-attendance";
        return loginUrl;
    }

    public static final String GET_CT_ST_ATTENDANCE_CLASS_LIST() {
        String loginUrl = BASE_URL + "get-class";
        return loginUrl;
    }

    public static final String GET_ALL_STUDENT_ATTENDANCE_LIST_URL() {
        String loginUrl = BASE_URL + "get-student-attendance";
        return loginUrl;
    }

    public static final String GET_ALL_STUDENT_BY_CLASS_SECTION_URL() {
        String loginUrl = BASE_URL + "get-student-list-by-class";
        return loginUrl;
    }

    public static final String UPDATE_STUDENT_ATTENDANCE_URL() {
        String loginUrl = BASE_URL + "update-student-attendance";
        return loginUrl;
    }


    /**
     * Identical to PROFILE_URL; both add the same path to BASE_URL.
     */
    public static final String GET_STUDENT_PROFILE_BY_ID_URL() {

        String loginUrl = BASE_URL + "get-student-personal-details";
        return loginUrl;
    }

    /**
     * Uses a different path from getCategoriesUrl and GET_ALL_NOTICE_CATEGORY, so it is not
     * interchangeable with those two.
     */
    public static final String GET_NOTICE_CATEGORY_LIST_URL() {

        String loginUrl = BASE_URL + "get-categories";
        return loginUrl;
    }


    public static final String GET_HOMEWORK_CLASS_LIST_URL() {

        String loginUrl = BASE_URL + "get-homework-class-details";
        return loginUrl;
    }

    public static final String GET_HOMEWORK_SUBJECT_LIST_URL() {
        String loginUrl = BASE_URL + "get-homework-subject-by-class-code";
        return loginUrl;

    }

    public static final String ADD_HOMEWORK_URL() {
        String loginUrl = BASE_URL + "add-homework";
        return loginUrl;

    }

    /**
     * Returns the same string as CLASS_DIARY_DETAILS_URL.
     */
    public static final String GET_CLASS_DIARY_CLASS_LIST_URL() {

        String loginUrl = BASE_URL + "get-classdiary-class-details";
        return loginUrl;
    }

    public static final String GET_CLASS_DIARY_SUBJECT_LIST_URL() {
        String loginUrl = BASE_URL + "get-classdiary-subject-by-class-code";
        return loginUrl;

    }

    /**
     * Returns the same string as EDIT_CLASS_DIARY.
     */
    public static final String ADD_CLASS_DIARY_URL() {
        String loginUrl = BASE_URL + "add-classdiary";
        return loginUrl;

    }


    public static String VIEW_STUDENT_MONTHLY_ATTENDANCE_URL() {
        String loginUrl = BASE_URL + "get-student-attendance-information-total";
        return loginUrl;
    }

    public static final String ADD_TO_PIN_URL() {
        String loginUrl = BASE_URL + "add-pin-message";
        return loginUrl;

    }

    public static final String FEEDBACK_URL() {
        String loginUrl = BASE_URL + "add-edit-feedback";
        return loginUrl;

    }

    public static final String RATE_US_URL() {
        String loginUrl = BASE_URL + "add-app-rating";
        return loginUrl;

    }

    public static final String GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL() {
        String loginUrl = BASE_URL + "get-teacher-class-subject";
        return loginUrl;

    }

    public static final String ACADEMIC_REPORT_EXAM_URL() {

        String loginUrl = BASE_URL + "exam-list";
        return loginUrl;
    }

    public static final String ACADEMIC_REPORT_STUDENTS_LIST() {
        String loginUrl = BASE_URL + "exam-list-total-mask-by-class";
        return loginUrl;
    }

    public static final String ACADEMIC_REPORT_SINGLE_STUDENT_URL() {

        String loginUrl = BASE_URL + "exam-subject-mask-by-student";
        return loginUrl;
    }

    /**
     * Paged like the other lists, so page 0 ends the URL with "?page=0" without any check.
     */
    public static final String CT_HOMEWORK_APPROVAL_URL(int page) {

        String loginUrl = BASE_URL + "pending-approval-homework-list?page=" + page;
        return loginUrl;
    }

    /**
     * This path, and the approve path after it, spell classDiary with a capital D, unlike the
     * other class diary paths. A search for the all-lowercase form will miss them.
     */
    public static final String CT_CLASS_DIARY_APPROVAL_URL(int page) {
        String loginUrl = BASE_URL + "pending-approval-classDiary-list?page=" + page;
        return loginUrl;
    }

    public static final String CT_CLASS_DIARY_APPROVAL_STATUS_CHANGE_URL() {
        String loginUrl = BASE_URL + "approve-classDiary";
        return loginUrl;
    }

    public static final String CT_HW_APPROVAL_STATUS_CHANGE_URL() {
        String loginUrl = BASE_URL + "approve-homework";
        return loginUrl;
    }

    public static final String UPDATE_FCM_TOKEN_URL() {

        String loginUrl = BASE_URL + "add-user-token";
        return loginUrl;

    }

    public static final String GET_USER_NOTIFICATION_LIST_URL() {

        String loginUrl = BASE_URL + "get-push-notification";
        return loginUrl;
    }

    public static final String SHOW_LIKED_STUDENT_URL() {
        String loginUrl = BASE_URL + "get-student-like-by-type";
        return loginUrl;

    }

    public static final String GET_MONTH_LIST_BY_SESSION_URL() {
        String loginUrl = BASE_URL + "get-month-by-session";
        return loginUrl;
    }

    public static final String GET_COMPLETED_HW_LIST_URL() {
        String loginUrl = BASE_URL + "submitted-hw-student-list";
        return loginUrl;
    }

    /**
     * Read and update for exam marks use separate paths; UPDATE_TABULATION_MARKS_URL is the
     * matching write path.
     */
    public static final String GET_TABULATION_MARKS_URL() {
        String loginUrl = BASE_URL + "exam-marks-tabulation-list";
        return loginUrl;
    }

    public static final String UPDATE_TABULATION_MARKS_URL() {
        String loginUrl = BASE_URL + "exam-marks-tabulation-update";
        return loginUrl;
    }

    /**
     * The activity grade methods follow the same pattern: one path lists the exams, another lists
     * the grades, a third updates them, and a fourth lists the students.
     */
    public static final String GET_ACTIVITY_EXAM_LIST_URL() {
        String loginUrl = BASE_URL + "exam-list-activity";
        return loginUrl;
    }

    public static final String GET_GRADE_ACTIVITY_LIST_URL() {
        String loginUrl = BASE_URL + "exam-activity-tabulation-list";
        return loginUrl;
    }

    public static final String UPDATE_ACTIVITY_GRADE_URL() {
        String loginUrl = BASE_URL + "exam-activity-tabulation-update";
        return loginUrl;
    }

    public static final String GET_ACTIVITY_STUDENT_LIST() {
        String loginUrl = BASE_URL + "exam-activity-tabulation-student-list";
        return loginUrl;
    }


    /**
     * Today's status and the status history for a date use separate paths; neither method takes a
     * date, so its URL is the same on every call.
     */
    public static final String GET_TODAY_STATUS_URL() {
        String loginUrl = BASE_URL + "get-student-tracking-status";
        return loginUrl;
    }

    public static final String GET_STATUS_HISTORY_URL() {
        String loginUrl = BASE_URL + "get-student-tracking-status-by-date";
        return loginUrl;
    }


    public static final String GET_DRIVER_INFO_URL() {
        String loginUrl = BASE_URL + "get-convey-driver-profile";
        return loginUrl;

    }

    /**
     * The get and add methods for notification settings and reminder settings come in pairs, each
     * pair with its own read path and write path.
     */
    public static final String GET_NOTIFICATION_SETTINGS_URL() {

        String loginUrl = BASE_URL + "get-bus-notification-setting";
        return loginUrl;

    }

    public static final String UPDATE_NOTI_SETTINGS_URL() {
        String loginUrl = BASE_URL + "add-bus-notification-setting";
        return loginUrl;

    }

    public static final String GET_REMINDER_SETTINGS() {
        String loginUrl = BASE_URL + "get-bus-reminder-setting";
        return loginUrl;

    }


    public static final String UPDATE_REMINDER_SETTING_URL() {

        String loginUrl = BASE_URL + "add-bus-reminder-setting";
        return loginUrl;
    }


    public static String GET_BUS_LOCATION_URL() {
        String loginUrl = BASE_URL + "bus-current-location";
        return loginUrl;
    }

    public static String GET_DUE_FEES_URL() {
        String loginUrl = BASE_URL + "fees-due";
        return loginUrl;
    }


    public static String GET_PAYU_DETAILS_URL() {
        String loginUrl = BASE_URL + "get-payment-gateway-detail";
        return loginUrl;
    }

    public static String UPDATE_PAYU_RESPONSE_TO_SERVER_URL() {
        String loginUrl = BASE_URL + "payumoney-payment";
        return loginUrl;
    }

    public static String APPLY_LEAVE_URL_FOR_STUDENT() {
        String loginUrl = BASE_URL + "add-leave-request";
        return loginUrl;
    }

    public static String APPLY_LEAVE_URL_FOR_STAFF() {
        String loginUrl = BASE_URL + "add-leave-request-staff";
        return loginUrl;
    }

    /**
     * Paged with the unchecked int rule. The student and staff leave lists below follow the same
     * rule.
     */
    public static String GET_ALL_LEAVE_REQUEST_URL(int page) {
        String loginUrl = BASE_URL + "get-all-leave-request?page=" + page;
        return loginUrl;
    }

    public static String APPROVE_LEAVE_REQUEST_URL() {

        String loginUrl = BASE_URL + "update-approval-leave-request";
        return loginUrl;
    }

    public static String FORWARD_LEAVE_REQUEST_TO_ADMIN_URL() {
        String loginUrl = BASE_URL + "add-forward-leave-request-admin";
        return loginUrl;
    }

    public static String GET_SINGLE_LEAVE_DETAILS_URL() {
        String loginUrl = BASE_URL + "get-single-leave-request";
        return loginUrl;
    }

    /**
     * Separate from GET_ALL_LEAVE_REQUEST_URL: a different path with the same page parameter.
     */
    public static String GET_ALL_STUDENT_APPLIED_LEAVE_URL(int page) {
        String loginUrl = BASE_URL + "get-all-signin-student-leave?page=" + page;
        return loginUrl;
    }

    public static String GET_ALL_STAFF_APPLIED_LEAVE_URL(int page) {
        String loginUrl = BASE_URL + "get-all-staff-leave-request?page=" + page;
        return loginUrl;
    }

    public static String GET_SINGLE_STUDENT_LEAVE_DETAILS() {
        String loginUrl = BASE_URL + "get-single-student-leave-request";
        return loginUrl;
    }

    public static String GET_SINGLE_STAFF_LEAVE_DETAILS() {

        String loginUrl = BASE_URL + "get-single-staff-leave-request";
        return loginUrl;

    }

    public static String GET_BIRTHDAY_MESSAGE_URL() {
        String billUrl = BASE_URL + "check-birthday";
        return billUrl;
    }

    public static String UPDATE_BIRTHDAY_STATUS_URL() {

        String billUrl = BASE_URL + "update-birthday-status";

        return billUrl;
    }


    /**
     * Paged as elsewhere: GET_ALL_FEEDS_URL(3) returns BASE_URL followed by
     * "get-all-daily-feed?page=3".
     */
    public static String GET_ALL_FEEDS_URL(int page) {

        String url = BASE_URL + "get-all-daily-feed?page=" + page;
        return url;
    }

    public static String GET_SINGLE_FEED_URL() {

        String billUrl = BASE_URL + "get-single-daily-feed";
        return billUrl;
    }

    public static String GET_LIKE_A_FEED_URL() {
        String billUrl = BASE_URL + "add-feed-like";
        return billUrl;
    }

    public static String GET_ADD_FEED_URL() {
        String billUrl = BASE_URL + "daily-feed-add";
        return billUrl;
    }

    public static String GET_DELETE_FEED_URL() {
        String billUrl = BASE_URL + "delete-daily-feed";
        return billUrl;
    }

    public static String GET_ANSWER_POLL_URL() {
        String billUrl = BASE_URL + "add-feed-answer";
        return billUrl;
    }

    public static String GET_ADD_FEED_COMMENT_URL() {
        String billUrl = BASE_URL + "add-feed-comment";
        return billUrl;
    }


    public static String GET_REPLY_FEED_COMMENT_URL() {
        String billUrl = BASE_URL + "add-feed-comment-reply";
        return billUrl;
    }

    /**
     * Paged like the feed list; the single-item method that follows takes no page.
     */
    public static String GET_HOMEWORK_LIST_WITH_IMAGE_URL(int page) {
        String billUrl = BASE_URL + "get-all-submitted-homework?page=" + page;
        return billUrl;
    }

    public static String GET_SINGLE_STUDENT_HOMEWORK_WITH_IMAGE_URL() {

        String billUrl = BASE_URL + "get-single-submitted-homework";
        return billUrl;
    }

    public static String GET_SUBMIT_HOMEWORK_URL() {
        String billUrl = BASE_URL + "add-student-submitted-homework";
        return billUrl;
    }


    public static String GET_TEACHER_VERIFY_HW_URL() {
        String billUrl = BASE_URL + "teacher-verify-submitted-homework";
        return billUrl;
    }


    /**
     * Identical to getCategoriesUrl, since both add the same path to BASE_URL.
     */
    public static String GET_ALL_NOTICE_CATEGORY() {
        String billUrl = BASE_URL + "get-notice-board-category";
        return billUrl;
    }

    public static String DELETE_NOTICE_URL() {
        String billUrl = BASE_URL + "remove-noticeboard";
        return billUrl;
    }

    public static String DELETE_HOMEWORK_URL() {
        String billUrl = BASE_URL + "remove-home-work";
        return billUrl;
    }

    public static String DELETE_CLASS_DIARY_URL() {
        String billUrl = BASE_URL + "remove-classdiary";
        return billUrl;
    }

    public static String GET_DOWNLOAD_RECEIPT_URL() {
        String billUrl = BASE_URL + "fees-receipt-print";
        return billUrl;
    }

    /**
     * From here, the live class methods use ZOOM_BASE_URL, so repointing that field moves all of
     * them except GET_LIVE_CLASS_START_URL.
     */
    public static String CREATE_LIVE_CLASS_URL() {
        String billUrl = ZOOM_BASE_URL + "live-class-create";
        return billUrl;
    }

    public static String GET_LIVE_CLASS_DETAILS_URL() {
        String billUrl = ZOOM_BASE_URL + "live-class-detail";
        return billUrl;
    }

    public static String GET_PAST_LIVE_CLASS_LIST_STCT_URL() {
        String billUrl = ZOOM_BASE_URL + "past-live-class-list";
        return billUrl;
    }

    public static String GET_TODAYS_LIVE_CLASS_LIST_STCT_URL() {
        String billUrl = ZOOM_BASE_URL + "today-live-class-list";
        return billUrl;
    }

    public static String GET_UPCOMING_LIVE_CLASS_LIST_STCT_URL() {
        String billUrl = ZOOM_BASE_URL + "upcoming-live-class-list";
        return billUrl;
    }

    public static String UPDATE_LIVE_CLASS_URL() {
        String billUrl = ZOOM_BASE_URL + "live-class-update";
        return billUrl;
    }

    public static String DELETE_LIVE_CLASS_URL() {
        String billUrl = ZOOM_BASE_URL + "live-class-delete";
        return billUrl;
    }

    public static String CHANGE_CLASS_STATUS_ACTIVE_INACTIVE_URL() {
        String billUrl = ZOOM_BASE_URL + "live-class-status";
        return billUrl;
    }

    /**
     * Reads BASE_URL rather than ZOOM_BASE_URL. It matches the other live class URLs only while
     * the two fields hold the same value.
     */
    public static String GET_LIVE_CLASS_START_URL() {
        String billUrl = BASE_URL + "live-class-started";
        return billUrl;
    }

    /**
     * The student list methods mirror the past, today and upcoming staff lists above, with a
     * "student-" prefix on each path.
     */
    public static String GET_PAST_LIVE_CLASS_LIST_SP_URL() {
        String billUrl = ZOOM_BASE_URL + "student-past-live-class-list";
        return billUrl;
    }

    public static String GET_TODAYS_LIVE_CLASS_LIST_SP_URL() {
        String billUrl = ZOOM_BASE_URL + "student-today-live-class-list";
        return billUrl;
    }

    public static String GET_UPCOMING_LIVE_CLASS_LIST_SP_URL() {
        String billUrl = ZOOM_BASE_URL + "student-upcoming-live-class-list";
        return billUrl;
    }

    /**
     * Returns the student live class activity update path; the path contains no "join" segment, so
     * match server routes by the path, not by the method name.
     */
    public static String GET_JOIN_CLASS_URL() {
        String billUrl = ZOOM_BASE_URL + "student-live-class-activity-update";
        return billUrl;
    }

    /**
     * Like the other live class methods, this takes no arguments, so it returns the same URL for
     * every class.
     */
    public static String GET_LIVE_CLASS_STUDENT_ATTENDANCE_LIST_URL() {
        String billUrl = ZOOM_BASE_URL + "student-live-class-attended-list";
        return billUrl;
    }
}
