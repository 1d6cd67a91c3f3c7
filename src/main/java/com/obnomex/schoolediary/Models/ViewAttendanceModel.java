/*
 * One student's attendance summary: id, name, roll and image, plus presentMonth, presentYear and
 * totalPercent, all strings starting as "" with a getter and setter each. Nothing here computes
 * totalPercent from the other values; each is stored exactly as set.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class ViewAttendanceModel implements Serializable {

    private String stdId = "";
    private String name = "";
    private String roll = "";
    private String stdImage = "";
    private String presentMonth = "";
    private String presentYear = "";
    /**
     * Held as text, so a value such as "85.5" is kept as given; a caller needing a number must
     * parse it, and Double.parseDouble("") throws NumberFormatException for an unset value.
     */
    private String totalPercent = "";

    public String getStdId() {
        return stdId;
    }

    public void setStdId(String stdId) {
        this.stdId = stdId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoll() {
        return roll;
    }

    public void setRoll(String roll) {
        this.roll = roll;
    }

    public String getStdImage() {
        return stdImage;
    }

    public void setStdImage(String stdImage) {
        this.stdImage = stdImage;
    }

    public String getPresentMonth() {
        return presentMonth;
    }

    public void setPresentMonth(String presentMonth) {
        this.presentMonth = presentMonth;
    }

    public String getPresentYear() {
        return presentYear;
    }

    public void setPresentYear(String presentYear) {
        this.presentYear = presentYear;
    }

    public String getTotalPercent() {
        return totalPercent;
    }

    public void setTotalPercent(String totalPercent) {
        this.totalPercent = totalPercent;
    }
}
