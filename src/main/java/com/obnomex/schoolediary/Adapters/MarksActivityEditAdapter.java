/*
 * Declares a class with no fields, methods or declared supertype.
 */
package com.obnomex.schoolediary.Adapters;

public class MarksActivityEditAdapter  {
}
