/*
 * A Serializable comment record with an id, author, text, time, two integer permission flags and a
 * list of ReplyModel replies. Every field defaults to empty or zero.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentModel implements Serializable {

    private String commentId = "";
    private String userId = "";
    private String userName = "";
    private String description = "";
    private String time = "";
    /**
     * The edit and delete flags are ints that start at 0. This class stores whatever value is set
     * and gives no value a meaning.
     */
    private int canCommentEdit = 0;
    private int canCommentDelete = 0;
    /**
     * Replies start as an empty list, so getList returns null only if setList was given null.
     * setList swaps the reference instead of copying.
     */
    private List<ReplyModel> list = new ArrayList<>();

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCanCommentEdit() {
        return canCommentEdit;
    }

    public void setCanCommentEdit(int canCommentEdit) {
        this.canCommentEdit = canCommentEdit;
    }

    public void setCanCommentDelete(int canCommentDelete) {
        this.canCommentDelete = canCommentDelete;
    }

    public List<ReplyModel> getList() {
        return list;
    }

    public void setList(List<ReplyModel> list) {
        this.list = list;
    }
}
