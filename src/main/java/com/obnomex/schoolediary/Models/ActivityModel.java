/*
 * A Serializable group of ActivitySubModel entries under one heading. The list starts empty,
 * setList replaces the reference held, and getList hands out that same list.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityModel implements Serializable {

    private String heading = "";
    private List<ActivitySubModel> list = new ArrayList<>();

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public List<ActivitySubModel> getList() {
        return list;
    }

    public void setList(List<ActivitySubModel> list) {
        this.list = list;
    }
}
