/*
 * One notification as five strings: id, type, subject, details and date, each starting as "". The
 * date is kept as text in whatever form it was set, so comparing two dates as strings orders them
 * by character, and "9" sorts after "10".
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class NotificationModel implements Serializable {

    private String id = "";
    private String type = "";
    private String subject = "";
    private String details = "";
    private String date = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
