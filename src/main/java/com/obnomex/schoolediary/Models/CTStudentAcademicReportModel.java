/*
 * A Serializable per-subject result with a subject, total, percentage and grade. All are strings
 * defaulting to empty, so the numeric values must be parsed by whoever computes with them.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class CTStudentAcademicReportModel implements Serializable {

    private String subject = "";
    private String total = "";
    private String percentage = "";
    private String grade = "";

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }
}
