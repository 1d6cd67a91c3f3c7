/*
 * Holds a staff id and name as strings that start as "" and are set through setters.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class StaffModel implements Serializable {

    private String id = "";
    private String name = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
