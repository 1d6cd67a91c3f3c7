/*
 * A Serializable payment receipt holding a receipt id and number, date, month, payment mode and
 * remarks as strings, plus a list of FeesNameModel entries.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class FeesSubModel implements Serializable {

    private String receiptId = "";
    private String receiptNo = "";
    private String date = "";
    /**
     * Month is a plain string, not a number or date type, so any ordering or parsing is left to
     * the caller.
     */
    private String month = "";
    private String paymentMode = "";
    private String paymentRemarks = "";
    /**
     * Typed as ArrayList rather than List, so setFeesNameArr accepts only an ArrayList. It starts
     * empty, and the setter swaps the reference, so a caller still holding the old list sees no
     * change.
     */
    private ArrayList<FeesNameModel> feesNameArr = new ArrayList<>();

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getPaymentRemarks() {
        return paymentRemarks;
    }

    public void setPaymentRemarks(String paymentRemarks) {
        this.paymentRemarks = paymentRemarks;
    }

    public ArrayList<FeesNameModel> getFeesNameArr() {
        return feesNameArr;
    }

    public void setFeesNameArr(ArrayList<FeesNameModel> feesNameArr) {
        this.feesNameArr = feesNameArr;
    }
}
