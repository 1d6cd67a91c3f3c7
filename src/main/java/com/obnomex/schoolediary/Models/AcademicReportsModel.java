/*
 * Serializable holder for one subject's row of a report, made of seven String fields that are read
 * and replaced only through plain getters and setters. Implementing Serializable lets an instance
 * be written with standard Java object serialization.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class AcademicReportsModel implements Serializable {
    /**
     * Each field starts as an empty String, so a getter returns "" until its setter runs, though a
     * setter may still store null. The marks are kept as text, so any arithmetic or comparison
     * needs the caller to parse them first.
     */
    String subject = "";
    String writtenFM = "";
    String writtenMO = "";
    String oralFM = "";
    String oralMO = "";
    String totalMO = "";
    String totalFM = "";

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getWrittenFM() {
        return writtenFM;
    }

    public void setWrittenFM(String writtenFM) {
        this.writtenFM = writtenFM;
    }

    public String getWrittenMO() {
        return writtenMO;
    }

    public void setWrittenMO(String writtenMO) {
        this.writtenMO = writtenMO;
    }

    public String getOralFM() {
        return oralFM;
    }

    public void setOralFM(String oralFM) {
        this.oralFM = oralFM;
    }

    public String getOralMO() {
        return oralMO;
    }

    public void setOralMO(String oralMO) {
        this.oralMO = oralMO;
    }

    public String getTotalMO() {
        return totalMO;
    }

    public void setTotalMO(String totalMO) {
        this.totalMO = totalMO;
    }

    public String getTotalFM() {
        return totalFM;
    }

    public void setTotalFM(String totalFM) {
        this.totalFM = totalFM;
    }
}
