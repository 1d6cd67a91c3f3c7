/*
 * Wraps the reply for a single live class: an int error code, an error message and a ResponseData
 * carrying one LiveClassModel. The nested model is created up front, so
 * getResponse().getLiveClassModel() gives an object, not null, when the reply was never filled.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class LiveClassDetailsResponseModel implements Serializable {

    private int error = 0;
    private String errmsg = "";
    private ResponseData response = new ResponseData();

    public int getError() {
        return error;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public ResponseData getResponse() {
        return response;
    }

    public static class ResponseData implements Serializable {

        private LiveClassModel liveClassModel = new LiveClassModel();

        public LiveClassModel getLiveClassModel() {
            return liveClassModel;
        }
    }
}
