/*
 * One day of a timetable: the day name and an ArrayList of TimeTableSubModel periods in the order
 * they were added. The getter returns that list itself, so adding to it changes this model.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeTableModel implements Serializable {

    private String day = "";
    private ArrayList<TimeTableSubModel> subModelArr = new ArrayList<>();

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public ArrayList<TimeTableSubModel> getSubModelArr() {
        return subModelArr;
    }

    public void setSubModelArr(ArrayList<TimeTableSubModel> subModelArr) {
        this.subModelArr = subModelArr;
    }
}
