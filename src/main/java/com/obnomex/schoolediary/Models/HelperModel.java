/*
 * A Serializable contact entry with a heading, name, phone number and image reference. All are
 * strings defaulting to empty, and the phone is stored as given, with no checking or formatting.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class HelperModel implements Serializable {

    private String heading = "";
    private String name = "";
    private String phone = "";
    private String image = "";

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
