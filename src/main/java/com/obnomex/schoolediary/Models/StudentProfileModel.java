/*
 * A student's id, name, roll and image, each a string starting as "" with a getter and setter. The
 * roll is text, so ordering students by getStdRoll() as strings puts "10" before "9"; numeric
 * order needs parsing.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class StudentProfileModel implements Serializable {

    private String stdId = "";
    private String stdName = "";
    private String stdRoll = "";
    private String stdImg = "";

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

    public String getStdImg() {
        return stdImg;
    }

    public void setStdImg(String stdImg) {
        this.stdImg = stdImg;
    }
}
