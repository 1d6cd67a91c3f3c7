/*
 * Receives a finished AsyncCall's Response, either on success or on failure.
 */
package com.obnomex.schoolediary.WebServiceHelper;

public interface AsyncCallListener {
    void onSuccess(Response result);

    void onFailure(Response result);
}
