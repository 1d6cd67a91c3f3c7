/*
 * Plain holder pairing a category-total name with its price, both kept as Strings that start empty
 * and change only through their setters.
 */
package com.obnomex.schoolediary.Models;

public class FeesCategoryTotal {

    String catTotalName = "";
    String catTotalPrice = "";

    public String getCatTotalName() {
        return catTotalName;
    }

    public void setCatTotalName(String catTotalName) {
        this.catTotalName = catTotalName;
    }

    public String getCatTotalPrice() {
        return catTotalPrice;
    }

    public void setCatTotalPrice(String catTotalPrice) {
        this.catTotalPrice = catTotalPrice;
    }
}
