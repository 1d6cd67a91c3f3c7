/*
 * Serializable holder for one fee line: an id, a name, four amount Strings, an int marker and a
 * boolean selection flag, each read and written through plain accessors. The amount fields default
 * to "0" rather than "", so a caller parsing a new instance's amounts as numbers gets zero instead
 * of a parse failure.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class DueFeesSubModel implements Serializable {

    private String id = "";
    private String name = "";
    private String amt = "0";

    private String amountOptional = "0";
    private String previousDue = "0";
    private String previousDueOptional = "0";
    /**
     * markOptional is an int defaulting to 0, and nothing here ties it to amountOptional or
     * previousDueOptional.
     */
    private int markOptional = 0;
    /**
     * isChecked starts false. Its accessors follow the boolean bean pattern, with isChecked()
     * reading the field and setChecked assigning it directly.
     */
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

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public String getPreviousDue() {
        return previousDue;
    }

    public void setPreviousDue(String previousDue) {
        this.previousDue = previousDue;
    }

    public String getAmountOptional() {
        return amountOptional;
    }

    public void setAmountOptional(String amountOptional) {
        this.amountOptional = amountOptional;
    }

    public String getPreviousDueOptional() {
        return previousDueOptional;
    }

    public void setPreviousDueOptional(String previousDueOptional) {
        this.previousDueOptional = previousDueOptional;
    }

    public int getMarkOptional() {
        return markOptional;
    }

    public void setMarkOptional(int markOptional) {
        this.markOptional = markOptional;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
