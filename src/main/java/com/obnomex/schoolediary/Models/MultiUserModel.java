/*
 * Four strings: a unique id, a school code, a name and an image value, each starting as "" with a
 * getter and setter. The class has no equals or hashCode, so two instances with the same uniqueId
 * and schoolCode still compare unequal and can both sit in a HashSet.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class MultiUserModel implements Serializable {

    private String uniqueId = "";
    private String schoolCode = "";
    private String name = "";
    private String image = "";

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
