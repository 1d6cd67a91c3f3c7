/*
 * One student's row in a live-class attendance list: name, image string, roll, class, section and
 * an int attendance flag. There are only getters, so each value is whatever was written into the
 * private field, or its default of "" or 0.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class LiveClassAttendanceModel implements Serializable {

    private String studentName = "";
    private String studentImageUrl = "";
    private String roll = "";
    private String className = "";
    private String section = "";
    private int isClassAttended = 0;

    public String getStudentName() {
        return studentName;
    }

    public String getStudentImageUrl() {
        return studentImageUrl;
    }

    public String getRoll() {
        return roll;
    }

    public String getClassName() {
        return className;
    }

    public String getSection() {
        return section;
    }

    public int getIsClassAttended() {
        return isClassAttended;
    }
}
