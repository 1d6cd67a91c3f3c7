/*
 * One reply as four strings: its id, who replied, the text and the time, each starting as "". The
 * time is held as text as set, so nothing here orders replies; a list of them keeps the order it
 * was built in.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class ReplyModel implements Serializable {

    private String replyId = "";
    private String repliedBy = "";
    private String replyDescription = "";
    private String replyTime = "";

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getRepliedBy() {
        return repliedBy;
    }

    public void setRepliedBy(String repliedBy) {
        this.repliedBy = repliedBy;
    }

    public String getReplyDescription() {
        return replyDescription;
    }

    public void setReplyDescription(String replyDescription) {
        this.replyDescription = replyDescription;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }
}
