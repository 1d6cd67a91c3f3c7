/*
 * A Serializable holder of a single name that is empty by default and has no setter.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class CategoriesModel implements Serializable {

    private String name = "";

    public String getName() {
        return name;
    }
}
