/*
 * A plain id and name pair with a boolean selection flag that starts false; isSelected() and
 * setSelected follow the JavaBean naming for a boolean property.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class ModelForNameAndId implements Serializable {

    private String id = "";
    private String name = "";
    private boolean isSelected = false;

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

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
