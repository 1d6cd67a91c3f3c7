/*
 * Plain holder pairing a fee name with its price, both Strings that start empty and change only
 * through their setters.
 */
package com.obnomex.schoolediary.Models;

public class FeesNameModel {

    String feesName = "";
    String feesPrice = "";

    public String getFeesName() {
        return feesName;
    }

    public void setFeesName(String feesName) {
        this.feesName = feesName;
    }

    public String getFeesPrice() {
        return feesPrice;
    }

    public void setFeesPrice(String feesPrice) {
        this.feesPrice = feesPrice;
    }
}
