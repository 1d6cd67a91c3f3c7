/*
 * Wraps one page of live classes: an int error code, PaginationData with the current and last page
 * numbers, and a ResponseData list of LiveClassModel items, each part created up front so none
 * starts null.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveClassResponseModel implements Serializable {

    private int error = 0;
    private PaginationData paginationData = new PaginationData();
    private ResponseData response = new ResponseData();

    public int getError() {
        return error;
    }

    public PaginationData getPaginationData() {
        return paginationData;
    }

    public ResponseData getResponse() {
        return response;
    }

    /**
     * Both page numbers start at 0, so a reply without pagination data reads as page 0 of 0; a
     * loop running while currentPage < lastPage would then stop at once.
     */
    public static class PaginationData implements Serializable {

        private int currentPage = 0;
        private int lastPage = 0;

        public int getCurrentPage() {
            return currentPage;
        }

        public int getLastPage() {
            return lastPage;
        }
    }

    public static class ResponseData implements Serializable {

        private List<LiveClassModel> liveClassList = new ArrayList<>();

        public List<LiveClassModel> getLiveClassList() {
            return liveClassList;
        }
    }
}
