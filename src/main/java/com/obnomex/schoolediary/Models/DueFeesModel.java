/*
 * A Serializable fee category holding string amounts, a per-month amount, an expand flag and two
 * child lists: fee sub-entries and due months. Amounts stay empty strings until set, so callers
 * parse them before doing arithmetic.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DueFeesModel implements Serializable {

    private String catId = "";
    private String catName = "";
    private String feesType = "";
    /**
     * Kept as the string that was set; nothing in this class interprets it.
     */
    private String onlinePayment = "";
    private String totalAmt = "";
    private String paidAmt = "";
    private String dueAmt = "";
    private String perMonthAmt = "";
    /**
     * Row state carried on the model. It is false until setExpanded is called and is serialized
     * along with the data.
     */
    private boolean isExpanded = false;
    private List<DueFeesSubModel> subList = new ArrayList<>();
    /**
     * Starts as an empty list. Each DueFeesMonthModel carries its own checked flag, so a selection
     * of months is stored in these objects.
     */
    private List<DueFeesMonthModel> dueMonths = new ArrayList<>();

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getFeesType() {
        return feesType;
    }

    public void setFeesType(String feesType) {
        this.feesType = feesType;
    }

    public String getOnlinePayment() {
        return onlinePayment;
    }

    public void setOnlinePayment(String onlinePayment) {
        this.onlinePayment = onlinePayment;
    }

    public String getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(String totalAmt) {
        this.totalAmt = totalAmt;
    }

    public String getPaidAmt() {
        return paidAmt;
    }

    public void setPaidAmt(String paidAmt) {
        this.paidAmt = paidAmt;
    }

    public String getDueAmt() {
        return dueAmt;
    }

    public void setDueAmt(String dueAmt) {
        this.dueAmt = dueAmt;
    }

    public String getPerMonthAmt() {
        return perMonthAmt;
    }

    public void setPerMonthAmt(String perMonthAmt) {
        this.perMonthAmt = perMonthAmt;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public List<DueFeesSubModel> getSubList() {
        return subList;
    }

    public void setSubList(List<DueFeesSubModel> subList) {
        this.subList = subList;
    }

    public List<DueFeesMonthModel> getDueMonths() {
        return dueMonths;
    }

    public void setDueMonths(List<DueFeesMonthModel> dueMonths) {
        this.dueMonths = dueMonths;
    }
}
