/*
 * One student's row while attendance is taken: ids for the student, the class and the attendance
 * record, name, roll and image, three status strings and remarks. Every field is a String starting
 * as "", with a getter and setter each, and no method reads one field to set another.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class TakeAttendanceModel implements Serializable {

    private String stdId = "";
    private String stdClassId = "";
    private String stdAttendanceId = "";
    private String stdName = "";
    private String stdRoll = "";
    private String stdImg = "";
    /**
     * presentStatus, absentStatus and lateStatus are three independent strings; setting one does
     * not reset the others, so a caller switching a student from present to absent must update
     * both fields to keep only one marked.
     */
    private String presentStatus = "";
    private String absentStatus = "";
    private String lateStatus = "";
    /**
     * Free text that stays "" until setRemarks is called.
     */
    private String remarks = "";

    public String getStdId() {
        return stdId;
    }

    public void setStdId(String stdId) {
        this.stdId = stdId;
    }

    public String getStdClassId() {
        return stdClassId;
    }

    public void setStdClassId(String stdClassId) {
        this.stdClassId = stdClassId;
    }

    public String getStdAttendanceId() {
        return stdAttendanceId;
    }

    public void setStdAttendanceId(String stdAttendanceId) {
        this.stdAttendanceId = stdAttendanceId;
    }

    public String getStdName() {
        return stdName;
    }

    public void setStdName(String stdName) {
        this.stdName = stdName;
    }

    public String getStdRoll() {
        return stdRoll;
    }

    public void setStdRoll(String stdRoll) {
        this.stdRoll = stdRoll;
    }

    public String getStdImg() {
        return stdImg;
    }

    public void setStdImg(String stdImg) {
        this.stdImg = stdImg;
    }

    public String getPresentStatus() {
        return presentStatus;
    }

    public void setPresentStatus(String presentStatus) {
        this.presentStatus = presentStatus;
    }

    public String getAbsentStatus() {
        return absentStatus;
    }

    public void setAbsentStatus(String absentStatus) {
        this.absentStatus = absentStatus;
    }

    public String getLateStatus() {
        return lateStatus;
    }

    public void setLateStatus(String lateStatus) {
        this.lateStatus = lateStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
