/*
 * One settings row as three strings: a name, a description and a status, each starting as "".
 * Status is free text here; nothing converts it to a boolean or checks its value.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class SettingsModel implements Serializable {

    private String name = "";
    private String desc = "";
    private String status = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
