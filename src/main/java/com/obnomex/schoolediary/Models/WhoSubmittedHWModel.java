/*
 * One student's homework submission entry: student_name, className, section, roll, an is_submitted
 * string and an is_student_seen int. There are only getters, so each value is whatever was written
 * into the private field, or its default of "" or 0.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class WhoSubmittedHWModel implements Serializable {

    private String student_name = "";
    private String className = "";
    private String section = "";
    private String roll = "";
    private String is_submitted = "";
    private int is_student_seen = 0;

    public String getStudent_name() {
        return student_name;
    }

    public String getClassName() {
        return className;
    }

    public String getSection() {
        return section;
    }

    public String getRoll() {
        return roll;
    }

    public String getIs_submitted() {
        return is_submitted;
    }

    public int getIs_student_seen() {
        return is_student_seen;
    }
}
