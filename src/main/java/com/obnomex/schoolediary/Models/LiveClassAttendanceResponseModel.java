/*
 * Wraps a live-class attendance reply: an int error code, an error message and a ResponseData
 * holding the student rows. Every field starts filled (0, "", and an empty ResponseData whose list
 * is empty), so getResponse().getStudentList() can be walked without a null check when nothing
 * filled the reply.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveClassAttendanceResponseModel implements Serializable {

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

        private List<LiveClassAttendanceModel> studentList = new ArrayList<>();

        public List<LiveClassAttendanceModel> getStudentList() {
            return studentList;
        }
    }
}
