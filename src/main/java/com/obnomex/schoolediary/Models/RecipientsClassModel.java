/*
 * Groups RecipientsStudentsModel entries under a name, with three booleans, isChecked,
 * isSemiChecked and isUnChecked, each starting false.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecipientsClassModel implements Serializable {

    private String name = "";
    /**
     * The three flags are independent fields: setting one never clears the others, and none is
     * worked out from the students' isChecked values, so a caller that ticks students must update
     * these itself.
     */
    private boolean isChecked = false;
    private boolean isSemiChecked = false;
    private boolean isUnChecked = false;
    private List<RecipientsStudentsModel> list = new ArrayList<>();

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isSemiChecked() {
        return isSemiChecked;
    }

    public void setSemiChecked(boolean semiChecked) {
        isSemiChecked = semiChecked;
    }

    public void setUnChecked(boolean unChecked) {
        isUnChecked = unChecked;
    }

    public List<RecipientsStudentsModel> getList() {
        return list;
    }

    public void setList(List<RecipientsStudentsModel> list) {
        this.list = list;
    }
}
