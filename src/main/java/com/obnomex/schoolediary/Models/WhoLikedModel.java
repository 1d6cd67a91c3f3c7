/*
 * Keeps one student's entry: id, name, class name, section and roll, a string isLike, an int
 * isSeen and a string hwStatus. The flags use different types, so isLike is compared as text while
 * isSeen is compared as a number.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class WhoLikedModel implements Serializable {

    private String id = "";
    private String name = "";
    private String className = "";
    private String sec = "";
    private String roll = "";
    private String isLike = "";
    /**
     * Starts at 0, so an entry whose isSeen was never set reads as 0 through getIsSeen().
     */
    private int isSeen = 0;
    private String hwStatus = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSec() {
        return sec;
    }

    public void setSec(String sec) {
        this.sec = sec;
    }

    public String getRoll() {
        return roll;
    }

    public void setRoll(String roll) {
        this.roll = roll;
    }

    public String getIsLike() {
        return isLike;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public int getIsSeen() {
        return isSeen;
    }

    public void setIsSeen(int isSeen) {
        this.isSeen = isSeen;
    }

    public String getHwStatus() {
        return hwStatus;
    }
}
