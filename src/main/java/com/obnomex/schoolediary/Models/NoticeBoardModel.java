/*
 * Holds one notice-board post as plain fields whose getters and setters store and return values
 * unchanged, plus lists of related attachment, comment, staff, student and class models. Text
 * fields default to empty strings and int flags to 0, with two exceptions noted on their fields. A
 * fresh instance therefore returns no null until a setter is given one. Counts are split across
 * types: likes are an int, while document and comment counts are strings. Implementing
 * Serializable lets the post be written with Java serialization, which succeeds only if the
 * elements held in its lists are themselves serializable.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeBoardModel implements Serializable {

    /**
     * Empty by default, unlike LiveClassModel whose id starts at "0".
     */
    private String id = "";
    private String postedOn = "";
    private String noticeFor = "";
    private String subject = "";
    private String description = "";
    /**
     * Held as a string, separate from the int canComment flag; nothing here keeps the two in step.
     */
    private String commentEnabled = "";
    private String category = "";
    private String sessionCode = "";
    private String publishedBy = "";
    private String approved = "";
    /**
     * Defaults to a fixed hex colour string, so a notice whose category colour is never set still
     * has a value in #RRGGBB form.
     */
    private String categoryCol = "#63B03F";
    private String approvedBy = "";
    private String postedOnEdit = "";
    /**
     * Held as a string and not derived from attachmentList, so it can differ from that list's
     * size; the same holds for commentCount and commentList.
     */
    private String documentCount = "";
    private String commentCount = "";
    /**
     * Defaults to the bare scheme prefix rather than an empty string, so an emptiness check will
     * not detect an image that was never set.
     */
    private String publishedByImage = "http://";

    private int isUserComment = 0;

    private int canComment = 0;
    private int totalLikes = 0;
    private int isUserLiked = 0;
    private int canReply = 0;
    private int canShowStaffStudentList = 0;
    private int isPined = 0;
    private int isDraft = 0;
    private int isPublished = 0;

    private int isNoticeBoardSeen = 0;

    /**
     * Each list starts as an empty ArrayList, so its getter returns a list rather than null until
     * a setter is passed null.
     */
    private List<AttachmentModel> attachmentList = new ArrayList<>();
    private List<CommentModel> commentList = new ArrayList<>();
    private List<StaffModel> staffList = new ArrayList<>();
    private List<StudentModel> studentList = new ArrayList<>();

    private List<ClassModel> classList = new ArrayList<>();


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public String getNoticeFor() {
        return noticeFor;
    }

    public void setNoticeFor(String noticeFor) {
        this.noticeFor = noticeFor;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCommentEnabled() {
        return commentEnabled;
    }

    public void setCommentEnabled(String commentEnabled) {
        this.commentEnabled = commentEnabled;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public String getPublishedBy() {
        return publishedBy;
    }

    public void setPublishedBy(String publishedBy) {
        this.publishedBy = publishedBy;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    /**
     * Returns the stored int as is; nothing here limits it to 0 or 1, and the same is true of the
     * other int flags.
     */
    public int getCanComment() {
        return canComment;
    }

    public void setCanComment(int canComment) {
        this.canComment = canComment;
    }

    /**
     * Stored independently of isUserLiked; setting either does not change the other.
     */
    public int getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public int getIsUserLiked() {
        return isUserLiked;
    }

    public void setIsUserLiked(int isUserLiked) {
        this.isUserLiked = isUserLiked;
    }

    public int getCanReply() {
        return canReply;
    }

    public void setCanReply(int canReply) {
        this.canReply = canReply;
    }

    public int getCanShowStaffStudentList() {
        return canShowStaffStudentList;
    }

    public void setCanShowStaffStudentList(int canShowStaffStudentList) {
        this.canShowStaffStudentList = canShowStaffStudentList;
    }

    /**
     * Returns the model's own list, so adding to or removing from it changes this notice directly.
     */
    public List<AttachmentModel> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Replaces the reference with the caller's list without copying it, and accepts null, after
     * which the getter returns null.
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

    public List<StaffModel> getStaffList() {
        return staffList;
    }

    public void setStaffList(List<StaffModel> staffList) {
        this.staffList = staffList;
    }

    public List<StudentModel> getStudentList() {
        return studentList;
    }

    public void setStudentList(List<StudentModel> studentList) {
        this.studentList = studentList;
    }

    public List<ClassModel> getClassList() {
        return classList;
    }

    public void setClassList(List<ClassModel> classList) {
        this.classList = classList;
    }

    public String getCategoryCol() {
        return categoryCol;
    }

    public void setCategoryCol(String categoryCol) {
        this.categoryCol = categoryCol;
    }

    /**
     * Stores the flag under the name isPined as written; it is independent of isDraft and
     * isPublished, so any combination can be set.
     */
    public int getIsPined() {
        return isPined;
    }

    public void setIsPined(int isPined) {
        this.isPined = isPined;
    }

    public int getIsDraft() {
        return isDraft;
    }

    public void setIsDraft(int isDraft) {
        this.isDraft = isDraft;
    }

    public int getIsPublished() {
        return isPublished;
    }

    public void setIsPublished(int isPublished) {
        this.isPublished = isPublished;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getPostedOnEdit() {
        return postedOnEdit;
    }

    public void setPostedOnEdit(String postedOnEdit) {
        this.postedOnEdit = postedOnEdit;
    }

    /**
     * Returns the raw string, empty by default, so callers that need a number must parse it and
     * handle the empty case.
     */
    public String getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(String documentCount) {
        this.documentCount = documentCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public int getIsUserComment() {
        return isUserComment;
    }

    public void setIsUserComment(int isUserComment) {
        this.isUserComment = isUserComment;
    }

    /**
     * Defaults to 0 and changes only through its setter.
     */
    public int getIsNoticeBoardSeen() {
        return isNoticeBoardSeen;
    }

    public void setIsNoticeBoardSeen(int isNoticeBoardSeen) {
        this.isNoticeBoardSeen = isNoticeBoardSeen;
    }

    public String getPublishedByImage() {
        return publishedByImage;
    }

    public void setPublishedByImage(String publishedByImage) {
        this.publishedByImage = publishedByImage;
    }
}
