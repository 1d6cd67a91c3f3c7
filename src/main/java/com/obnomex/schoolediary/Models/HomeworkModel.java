/*
 * Serializable record of one homework entry, holding text details, assignment and submission dates
 * with separate edit-date Strings, int flags for permissions, state and the viewer's progress, and
 * lists of attachments, students and comments. It only stores values through plain getters and
 * setters. String fields default to "", int flags to 0 and lists to empty ArrayLists, so a new
 * instance returns no nulls until a setter stores one.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeworkModel implements Serializable {

    private String id = "";
    private String assignmentDate = "";
    /**
     * submissionDate sits beside assignmentDate as plain text. No code here parses or orders the
     * two, so any pair of values is accepted.
     */
    private String submissionDate = "";
    private String classCode = "";
    private String subject = "";
    private String pageNo = "";
    private String chapterNo = "";
    private String description = "";
    private String givenBy = "";
    private String topic = "";
    private String approved = "";
    private String approvedBy = "";
    /**
     * documentCount and commentCount are Strings kept apart from attachmentList and commentList,
     * and neither the list setters nor the count setters update the other.
     */
    private String documentCount = "";

    private String commentCount = "";

    /**
     * hwAssignementEditDate and hwSubmissionEditDate are separate Strings from assignmentDate and
     * submissionDate, so setting one pair never changes the other.
     */
    private String  hwAssignementEditDate= "";

    private String  hwSubmissionEditDate= "";
    /**
     * student_homework_id is text while student_homework_status is an int, and each is set
     * independently of the other.
     */
    private String  student_homework_id= "";
    private String  createdByImage= "";

    /**
     * Every int flag defaults to 0 and accepts any int. The class does not limit values to 0 or 1,
     * so callers define what a nonzero value means.
     */
    private int canApprove = 0;
    private int commentEnable = 0;
    private int canComment = 0;
    private int canReply = 0;
    private int totalLike = 0;
    private int isUserLiked = 0;
    private int isPined = 0;
    private int isDraft = 0;
    private int isPublished = 0;
    /**
     * isHomeworkComplete and student_homework_status are both ints with no link between them here,
     * so updating one leaves the other as it was.
     */
    private int isHomeworkComplete =0;
    private int isUserComment = 0;
    private int student_homework_status = 0;
    private int isHomeworkSeen = 0;


    /**
     * The lists start as empty ArrayLists so a new instance can be iterated without a null check.
     * Getters return these same list objects, so a caller's additions or removals change this
     * entry.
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

    public String getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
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

    public List<AttachmentModel> getAttachmentList() {
        return attachmentList;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show
     * here, and a null argument replaces the empty default.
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

    public String getHwAssignementEditDate() {
        return hwAssignementEditDate;
    }

    public void setHwAssignementEditDate(String hwAssignementEditDate) {
        this.hwAssignementEditDate = hwAssignementEditDate;
    }

    public String getHwSubmissionEditDate() {
        return hwSubmissionEditDate;
    }

    public void setHwSubmissionEditDate(String hwSubmissionEditDate) {
        this.hwSubmissionEditDate = hwSubmissionEditDate;
    }

    public int getIsHomeworkComplete() {
        return isHomeworkComplete;
    }

    public void setIsHomeworkComplete(int isHomeworkComplete) {
        this.isHomeworkComplete = isHomeworkComplete;
    }

    public String getStudent_homework_id() {
        return student_homework_id;
    }

    public void setStudent_homework_id(String student_homework_id) {
        this.student_homework_id = student_homework_id;
    }

    public int getStudent_homework_status() {
        return student_homework_status;
    }

    public void setStudent_homework_status(int student_homework_status) {
        this.student_homework_status = student_homework_status;
    }

    public int getIsUserComment() {
        return isUserComment;
    }

    public void setIsUserComment(int isUserComment) {
        this.isUserComment = isUserComment;
    }

    public int getIsHomeworkSeen() {
        return isHomeworkSeen;
    }

    public void setIsHomeworkSeen(int isHomeworkSeen) {
        this.isHomeworkSeen = isHomeworkSeen;
    }

    public String getCreatedByImage() {
        return createdByImage;
    }

    public void setCreatedByImage(String createdByImage) {
        this.createdByImage = createdByImage;
    }
}
