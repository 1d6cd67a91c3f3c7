/*
 * One period in a timetable day: subject, teacher, class-section, start and end times, all strings
 * starting as "". The times are text as set; nothing checks that timeFrom is before timeTo or
 * parses either, so comparing "9:00" with "10:00" as strings puts "10:00" first.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class TimeTableSubModel implements Serializable {

    private String subject = "";
    private String teacher = "";
    private String classSec = "";
    private String timeFrom = "";
    private String timeTo = "";

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getClassSec() {
        return classSec;
    }

    public void setClassSec(String classSec) {
        this.classSec = classSec;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }
}
