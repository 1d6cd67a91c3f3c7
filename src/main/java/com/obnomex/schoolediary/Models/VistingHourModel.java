/*
 * One entry of three strings, a day, a person and a time, each starting as "" with a getter and
 * setter and stored exactly as set.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class VistingHourModel implements Serializable {

    private String day = "";
    private String person = "";
    private String time = "";

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
