/*
 * Holds one live class record as plain fields, with Gson's @SerializedName binding most fields to
 * snake_case JSON keys; id, duration and remarks have no annotation, so they bind to keys equal to
 * their own names. Every field starts with a non-null default, and the class has an implicit
 * no-arg constructor, so a JSON object missing a key leaves that default in place. Getters and
 * setters store and return values unchanged, except the meeting-ready flag. That flag is kept as
 * the raw string and turned into an int only when read. Implementing Serializable lets the whole
 * record be written with Java serialization.
 */
package com.obnomex.schoolediary.Models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveClassModel implements Serializable {
    /**
     * Instance field used only as the tag for the log entry written by getIsMeetingReady.
     */
    private final String TAG = "LiveClassModel";
    /**
     * Defaults to the string "0" rather than an empty string.
     */
    private String id = "0";
    @SerializedName("zoom_id")
    private String zoomId = "";
    @SerializedName("live_class_name")
    private String liveClassName = "";
    /**
     * Bound to the class_code key, so the getter named for a class name returns whatever the
     * server sends as the class code.
     */
    @SerializedName("class_code")
    private String className = "";
    @SerializedName("subject_id")
    private String subjectId = "";
    @SerializedName("subject_name")
    private String subject = "";
    /**
     * Filled from live_class_date and kept as a raw string with no parsing, as are the start and
     * end times below.
     */
    @SerializedName("live_class_date")
    private String scheduledOn = "";
    @SerializedName("start_time")
    private String startTime = "";
    @SerializedName("end_time")
    private String endTime = "";
    private String duration = "";
    @SerializedName("teacher_start_url")
    private String teacherStartUrl = "";
    @SerializedName("join_url")
    private String joinUrl = "";
    /**
     * Kept as a string: the setter takes a string and getIsMeetingReady parses it to an int on
     * every read, so there is no int setter.
     */
    @SerializedName("is_meeting_ready")
    private String isMeetingReady = "0";
    /**
     * Unlike the other keys here, this JSON key is camelCase.
     */
    @SerializedName("totalAttend")
    private int attended = 0;
    @SerializedName("total_students")
    private int totalStudent = 0;
    @SerializedName("is_student_attend")
    private int isAttended = 0;
    private String remarks = "";
    /**
     * Defaults to "NA" rather than empty, so a check for an empty image sees a non-empty value
     * when the key is absent.
     */
    @SerializedName("teacher_img")
    private String teacherImage = "NA";
    @SerializedName("teacher_name")
    private String teacherName = "";
    /**
     * Defaults to 1, while the other int fields default to 0.
     */
    @SerializedName("status")
    private int status = 1;

    public String getZoomId() {
        return zoomId;
    }

    public void setZoomId(String zoomId) {
        this.zoomId = zoomId;
    }

    public String getLiveClassName() {
        return liveClassName;
    }

    public void setLiveClassName(String liveClassName) {
        this.liveClassName = liveClassName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getScheduledOn() {
        return scheduledOn;
    }

    public void setScheduledOn(String scheduledOn) {
        this.scheduledOn = scheduledOn;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTeacherStartUrl() {
        return teacherStartUrl;
    }

    public void setTeacherStartUrl(String teacherStartUrl) {
        this.teacherStartUrl = teacherStartUrl;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    /**
     * Parses the stored string on each call, so "1" gives 1. A null, empty, non-numeric or
     * space-padded value such as " 1" makes Integer.parseInt throw NumberFormatException. That
     * exception is caught, logged under TAG and turned into 0, so callers never see the exception.
     */
    public int getIsMeetingReady() {
        int is_meeting_ready = 0;
        try {
            is_meeting_ready = Integer.parseInt(isMeetingReady);
        } catch (NumberFormatException ex) {
            is_meeting_ready = 0;
            Log.e(TAG, "getIsMeetingReady: ", ex);
        }
        return is_meeting_ready;
    }

    public void setIsMeetingReady(String isMeetingReady) {
        this.isMeetingReady = isMeetingReady;
    }

    public int getAttended() {
        return attended;
    }

    public void setAttended(int attended) {
        this.attended = attended;
    }

    public int getTotalStudent() {
        return totalStudent;
    }

    public void setTotalStudent(int totalStudent) {
        this.totalStudent = totalStudent;
    }

    public int getIsAttended() {
        return isAttended;
    }

    public void setIsAttended(int isAttended) {
        this.isAttended = isAttended;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTeacherImage() {
        return teacherImage;
    }

    public void setTeacherImage(String teacherImage) {
        this.teacherImage = teacherImage;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints every field; isMeetingReady appears without quotes although it is a string, so
        // its output looks like that of the int fields.
        return "LiveClassModel{" +
                "id='" + id + '\'' +
                ", zoomId='" + zoomId + '\'' +
                ", liveClassName='" + liveClassName + '\'' +
                ", className='" + className + '\'' +
                ", subjectId='" + subjectId + '\'' +
                ", subject='" + subject + '\'' +
                ", scheduledOn='" + scheduledOn + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", duration='" + duration + '\'' +
                ", teacherStartUrl='" + teacherStartUrl + '\'' +
                ", joinUrl='" + joinUrl + '\'' +
                ", isMeetingReady=" + isMeetingReady +
                ", attended=" + attended +
                ", totalStudent=" + totalStudent +
                ", isAttended=" + isAttended +
                ", remarks='" + remarks + '\'' +
                ", teacherImage='" + teacherImage + '\'' +
                ", teacherName='" + teacherName + '\'' +
                ", status=" + status +
                '}';
    }
}
