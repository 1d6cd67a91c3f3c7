/*
 * A Serializable holiday entry with an id, name, type, start and end dates and a day count. All
 * are stored as strings defaulting to empty.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class HolidayListModel implements Serializable {

    private String id = "";
    private String holidayName = "";
    private String holidayType = "";
    private String fromDate = "";
    private String toDate = "";
    /**
     * Kept as text and not derived from fromDate and toDate. Setting either date leaves this value
     * unchanged, so nothing in this class keeps the three consistent.
     */
    private String numberOfDays = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getHolidayName() {
        return holidayName;
    }

    public void setHolidayName(String holidayName) {
        this.holidayName = holidayName;
    }

    public String getHolidayType() {
        return holidayType;
    }

    public void setHolidayType(String holidayType) {
        this.holidayType = holidayType;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(String numberOfDays) {
        this.numberOfDays = numberOfDays;
    }
}
