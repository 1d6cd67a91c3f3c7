/*
 * Serializable record of one class-diary entry, made of text fields, int flags and three lists,
 * all read and replaced through plain getters and setters with no logic between them. String
 * fields start empty, the int flags start at 0 and the lists start as empty ArrayLists, so a
 * freshly built instance returns no null until a setter stores one. toString renders much of the
 * state for logging.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassDiaryModel implements Serializable {

    /**
     * The identifier is kept as text. Like every String field here it defaults to "", so callers
     * can compare or display it without a null check unless a setter has passed null.
     */
    private String id = "";
    /**
     * assignmentDate and cdAssignmentDateEdit are separate Strings, and no code here keeps them in
     * step, so updating one leaves the other unchanged.
     */
    private String assignmentDate = "";
    private String classCode = "";
    private String subject = "";
    private String pageNo = "";
    private String chapterNo = "";
    private String description = "";
    private String givenBy = "";
    private String topic = "";
    /**
     * approved is a String while canApprove is an int, and the class does no conversion or
     * cross-check between them or approvedBy.
     */
    private String approved = "";
    private String approvedBy = "";
    /**
     * commentCount and documentCount are stored as text, independently of commentList and
     * attachmentList. Setting a list does not update its count, and setting a count does not touch
     * the list.
     */
    private String  commentCount  = "";
    private String documentCount  = "";
    private String cdAssignmentDateEdit  = "";
    private String createdByImage  = "";
    /**
     * The permission flags are plain ints defaulting to 0. Nothing here limits them to 0 or 1, so
     * callers decide how any nonzero value is read.
     */
    private int canApprove = 0;
    private int commentEnable = 0;
    private int canComment = 0;
    private int canReply = 0;


    /**
     * totalLike is a counter kept apart from isUserLiked, and changing either through its setter
     * does not adjust the other.
     */
    private int totalLike = 0;
    private int isUserLiked = 0;
    /**
     * isPined, isDraft and isPublished are independent ints, and the class enforces no relation
     * among them, including between the draft and published flags.
     */
    private int isPined = 0;
    private int isDraft = 0;
    private int isPublished= 0;
    private int isUserComment = 0;
    private int isClassDiarySeen = 0;

    /**
     * All three lists start as empty ArrayLists, so a new instance can be iterated without a null
     * check. Each getter returns the stored list itself, so additions or removals a caller makes
     * through it change this entry.
     */
    private List<AttachmentModel> attachmentList = new ArrayList<>();
    private List<StudentModel> studentList = new ArrayList<>();
    private List<CommentModel> commentList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssignmentDate() {
        return assignmentDate;
    }

    public void setAssignmentDate(String assignmentDate) {
        this.assignmentDate = assignmentDate;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getChapterNo() {
        return chapterNo;
    }

    public void setChapterNo(String chapterNo) {
        this.chapterNo = chapterNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGivenBy() {
        return givenBy;
    }

    public void setGivenBy(String givenBy) {
        this.givenBy = givenBy;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public int getCanApprove() {
        return canApprove;
    }

    public void setCanApprove(int canApprove) {
        this.canApprove = canApprove;
    }

    public int getCommentEnable() {
        return commentEnable;
    }

    public void setCommentEnable(int commentEnable) {
        this.commentEnable = commentEnable;
    }

    public int getCanComment() {
        return canComment;
    }

    public void setCanComment(int canComment) {
        this.canComment = canComment;
    }

    public int getCanReply() {
        return canReply;
    }

    public void setCanReply(int canReply) {
        this.canReply = canReply;
    }

    public int getTotalLike() {
        return totalLike;
    }

    public void setTotalLike(int totalLike) {
        this.totalLike = totalLike;
    }

    public int getIsUserLiked() {
        return isUserLiked;
    }

    public void setIsUserLiked(int isUserLiked) {
        this.isUserLiked = isUserLiked;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing an AttachmentModel through
     * it alters this object's state.
     */
    public List<AttachmentModel> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Stores the caller's list reference directly, so later changes the caller makes to that list
     * are visible here, and passing null replaces the empty default.
     */
    public void setAttachmentList(List<AttachmentModel> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public List<StudentModel> getStudentList() {
        return studentList;
    }

    public void setStudentList(List<StudentModel> studentList) {
        this.studentList = studentList;
    }

    public List<CommentModel> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentModel> commentList) {
        this.commentList = commentList;
    }

    @Override
    public String toString() {
        // Builds a debug string by concatenation, and each list prints through its elements' own
        // toString. commentCount, documentCount, cdAssignmentDateEdit, createdByImage, isPined,
        // isDraft, isPublished, isUserComment and isClassDiarySeen are not part of the output.
        return "ClassDiaryModel{" +
                "id='" + id + '\'' +
                ", assignmentDate='" + assignmentDate + '\'' +
                ", classCode='" + classCode + '\'' +
                ", subject='" + subject + '\'' +
                ", pageNo='" + pageNo + '\'' +
                ", chapterNo='" + chapterNo + '\'' +
                ", description='" + description + '\'' +
                ", givenBy='" + givenBy + '\'' +
                ", topic='" + topic + '\'' +
                ", approved='" + approved + '\'' +
                ", approvedBy='" + approvedBy + '\'' +
                ", canApprove=" + canApprove +
                ", commentEnable=" + commentEnable +
                ", canComment=" + canComment +
                ", canReply=" + canReply +
                ", totalLike=" + totalLike +
                ", isUserLiked=" + isUserLiked +
                ", attachmentList=" + attachmentList +
                ", studentList=" + studentList +
                ", commentList=" + commentList +
                '}';
    }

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

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(String documentCount) {
        this.documentCount = documentCount;
    }

    public String getCdAssignmentDateEdit() {
        return cdAssignmentDateEdit;
    }

    public void setCdAssignmentDateEdit(String cdAssignmentDateEdit) {
        this.cdAssignmentDateEdit = cdAssignmentDateEdit;
    }

    public int getIsUserComment() {
        return isUserComment;
    }

    public void setIsUserComment(int isUserComment) {
        this.isUserComment = isUserComment;
    }

    public int getIsClassDiarySeen() {
        return isClassDiarySeen;
    }

    public void setIsClassDiarySeen(int isClassDiarySeen) {
        this.isClassDiarySeen = isClassDiarySeen;
    }

    public String getCreatedByImage() {
        return createdByImage;
    }

    public void setCreatedByImage(String createdByImage) {
        this.createdByImage = createdByImage;
    }
}
