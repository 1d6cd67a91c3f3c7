/*
 * Declares a single no-argument callback, goBack, that an implementer supplies to handle a request
 * to return.
 */
package com.obnomex.schoolediary.Interfaces;

public interface AddFeedEventHelper {

    void goBack();
}
