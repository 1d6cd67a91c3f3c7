/*
 * One selectable student: id, name, image string and an isChecked flag that starts false. The flag
 * lives on this object alone, so toggling it leaves any RecipientsClassModel flags unchanged.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class RecipientsStudentsModel implements Serializable {

    private String id = "";
    private String name = "";
    private String image = "";
    private boolean isChecked = false;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
