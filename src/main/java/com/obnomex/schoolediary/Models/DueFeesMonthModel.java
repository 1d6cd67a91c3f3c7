/*
 * A Serializable month entry with an id and display name as strings, plus a checked flag. The flag
 * starts false and changes only through setChecked, so a list of months can record a selection.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class DueFeesMonthModel implements Serializable {

    private String monthId = "";
    private String monthName = "";
    private boolean isChecked = false;

    public String getMonthId() {
        return monthId;
    }

    public void setMonthId(String monthId) {
        this.monthId = monthId;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
