/*
 * One student's marks entry for an exam: class id, name, roll, exam type, a marks method string,
 * written and oral values, and a grade id and name. Every value, numbers included, is held as a
 * String that starts as "", and no method here combines or checks them. A caller doing arithmetic
 * must parse them itself, and Integer.parseInt("") throws NumberFormatException, so an unset field
 * has to be checked first.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class MarksModel implements Serializable {

    private String classId = "";
    private String name = "";
    private String roll = "";
    private String examType = "";
    private String marksMethod = "";
    /**
     * writtenFm and oralFm sit beside writtenMarks and oralMarks as separate strings; nothing here
     * compares them, so a marks value larger than its Fm value is kept as set.
     */
    private String writtenFm = "";
    private String oralFm = "";
    private String writtenMarks = "";
    private String oralMarks = "";
    private String gradeId = "";
    private String gradeName = "";

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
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

    public String getExamType() {
        return examType;
    }

    public void setExamType(String examType) {
        this.examType = examType;
    }

    public String getMarksMethod() {
        return marksMethod;
    }

    public void setMarksMethod(String marksMethod) {
        this.marksMethod = marksMethod;
    }

    public String getWrittenFm() {
        return writtenFm;
    }

    public void setWrittenFm(String writtenFm) {
        this.writtenFm = writtenFm;
    }

    public String getOralFm() {
        return oralFm;
    }

    public void setOralFm(String oralFm) {
        this.oralFm = oralFm;
    }

    public String getWrittenMarks() {
        return writtenMarks;
    }

    public void setWrittenMarks(String writtenMarks) {
        this.writtenMarks = writtenMarks;
    }

    public String getOralMarks() {
        return oralMarks;
    }

    public void setOralMarks(String oralMarks) {
        this.oralMarks = oralMarks;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }
}
