/*
 * A Serializable holder for four strings (id, name, grade and value). Each defaults to empty, so a
 * getter returns null only after a setter was given null.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class ActivitySubModel implements Serializable {

    private String id = "";
    private String name = "";
    private String grade = "";
    private String value = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
