/*
 * Holds one leave application as plain strings: who applied, class and roll, subject and text, the
 * date range and day count, and the approval and forwarding state, plus lists of attachments and
 * comments. No method reads one field to set another, so totalDays, status and the approval flags
 * agree only if the caller sets them together. Every String starts as "" and each list as an empty
 * ArrayList, so an instance nobody filled reads as empty values rather than null. Java
 * serialization of the whole object also needs the AttachmentModel and CommentModel items in its
 * lists to be serializable.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LeaveModel implements Serializable {

    private String id = "";
    private String applierId = "";
    private String applierName = "";
    private String image = "";
    private String classSection = "";
    private String rollNo = "";
    private String subject = "";
    private String desc = "";
    /**
     * Both ends of the range are kept as text exactly as set; nothing here parses them or checks
     * that dateFrom comes before dateTo.
     */
    private String dateFrom = "";
    private String dateTo = "";
    /**
     * A string set by the caller, never derived here from dateFrom and dateTo, so changing the
     * dates leaves it as it was.
     */
    private String totalDays = "";
    private String status = "";
    /**
     * Approval state as a string flag, with approvedById and approvedByName naming who decided;
     * the three are set separately, so changing one does not touch the others.
     */
    private String isApproved = "";
    private String approvedById = "";
    private String approvedByName = "";
    private String appliedTo = "";
    private String appliedToId = "";
    /**
     * Forwarding flag kept apart from forwardedUserId and forwadedUserName; each of the three is
     * set on its own.
     */
    private String isForworded = "";
    private String forwardedUserId = "";
    private String forwadedUserName = "";
    private List<AttachmentModel> attachmentList = new ArrayList<>();
    private List<CommentModel> commentList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setApplierId(String applierId) {
        this.applierId = applierId;
    }

    public String getApplierName() {
        return applierName;
    }

    public void setApplierName(String applierName) {
        this.applierName = applierName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getClassSection() {
        return classSection;
    }

    public void setClassSection(String classSection) {
        this.classSection = classSection;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(String totalDays) {
        this.totalDays = totalDays;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIsApproved(String isApproved) {
        this.isApproved = isApproved;
    }

    public void setApprovedById(String approvedById) {
        this.approvedById = approvedById;
    }

    public String getApprovedByName() {
        return approvedByName;
    }

    public void setApprovedByName(String approvedByName) {
        this.approvedByName = approvedByName;
    }

    public void setAppliedTo(String appliedTo) {
        this.appliedTo = appliedTo;
    }

    public void setAppliedToId(String appliedToId) {
        this.appliedToId = appliedToId;
    }

    public String getIsForworded() {
        return isForworded;
    }

    public void setIsForworded(String isForworded) {
        this.isForworded = isForworded;
    }

    public void setForwardedUserId(String forwardedUserId) {
        this.forwardedUserId = forwardedUserId;
    }

    public void setForwadedUserName(String forwadedUserName) {
        this.forwadedUserName = forwadedUserName;
    }

    /**
     * Returns the held list itself, not a copy, so items a caller adds or removes show up in this
     * model.
     */
    public List<AttachmentModel> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Replaces the list reference; passing null makes getAttachmentList return null instead of the
     * empty default.
     */
    public void setAttachmentList(List<AttachmentModel> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public List<CommentModel> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentModel> commentList) {
        this.commentList = commentList;
    }
}
