/*
 * Serializable group of fees under one category, made of a name, a total String, a list of
 * FeesSubModel lines, a list of FeesCategoryTotal entries and an isExpanded flag that starts
 * false. Values pass through plain accessors only.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class FeesModel implements Serializable {

    private String CategoryName = "";
    private String totalFees = "";
    /**
     * Unlike the String fields, both lists start as null until their setters run, so either getter
     * can return null on a new instance.
     */
    private ArrayList<FeesSubModel> subModelArr;
    private ArrayList<FeesCategoryTotal> categoryTotalArr;
    private boolean isExpanded = false;

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public String getTotalFees() {
        return totalFees;
    }

    public void setTotalFees(String totalFees) {
        this.totalFees = totalFees;
    }

    public ArrayList<FeesSubModel> getSubModelArr() {
        return subModelArr;
    }

    public void setSubModelArr(ArrayList<FeesSubModel> subModelArr) {
        this.subModelArr = subModelArr;
    }

    public ArrayList<FeesCategoryTotal> getCategoryTotalArr() {
        return categoryTotalArr;
    }

    public void setCategoryTotalArr(ArrayList<FeesCategoryTotal> categoryTotalArr) {
        this.categoryTotalArr = categoryTotalArr;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
