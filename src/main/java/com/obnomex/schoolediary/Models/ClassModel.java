/*
 * An empty Serializable type with no fields or methods.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class ClassModel implements Serializable {
}
