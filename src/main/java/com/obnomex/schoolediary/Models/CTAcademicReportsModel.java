/*
 * A Serializable per-student row holding a cid, the student id, name, roll number and image URL,
 * and the total marks and percentage. All are strings that default to empty.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class CTAcademicReportsModel implements Serializable {

    private String cid = "";
    private String stdId = "";
    private String stdName = "";
    private String stdRoll = "";
    private String stdImageUrl = "";
    /**
     * Marks and percentage are stored as text, so any arithmetic or sorting needs the caller to
     * parse them. An unset value is an empty string, not zero.
     */
    private String totalMarks = "";
    private String percentage = "";

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getStdId() {
        return stdId;
    }

    public void setStdId(String stdId) {
        this.stdId = stdId;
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

    public String getStdImageUrl() {
        return stdImageUrl;
    }

    public void setStdImageUrl(String stdImageUrl) {
        this.stdImageUrl = stdImageUrl;
    }

    public String getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(String totalMarks) {
        this.totalMarks = totalMarks;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
