package com.obnomex.schoolediary.Models;

import java.io.Serializable;

/**
 * Empty Serializable class that declares no fields or methods, so its instances carry no state.
 */
public class CTTimeTableModel implements Serializable {
}
