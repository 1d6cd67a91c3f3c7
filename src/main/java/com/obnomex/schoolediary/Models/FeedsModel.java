/*
 * A Serializable feed item holding its text, author, counts and flags as strings, plus lists of
 * class codes, documents and comments, and a poll with an answer. Most fields have only getters.
 * Name, description, link, is_liked, like_count and comment_allowed also have setters, so an item
 * can be updated in place. Every field starts non-null: strings empty, lists empty, and poll_items
 * and poll_answer as new empty objects. Nested getters can therefore be chained unless a null was
 * set.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeedsModel implements Serializable {

    private String id = "";
    private String type = "";
    private String name = "";
    private String description = "";
    private String link = "";
    private String user_name = "";
    private String image_path = "";
    private String created_at = "";
    private String is_approved = "";
    /**
     * Both the liked state and the like count are strings. Changing a like means setting both
     * through their setters, with the count formatted by the caller.
     */
    private String is_liked = "";
    private String like_count = "";
    private String comment_count = "";
    private String comment_allowed = "";
    /**
     * The only int flag among the otherwise string-valued flags, defaulting to 0.
     */
    private int is_user_comment = 0;
    private List<ClassCode> class_code = new ArrayList<>();
    private List<FeedDocument> documents = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    /**
     * Non-null by default even for an item without a poll. Callers therefore test the poll's
     * contents, such as an empty id or question_list, rather than testing for null.
     */
    private FeedPoll poll_items = new FeedPoll();
    /**
     * A default PollAnswer holds an empty answer string.
     */
    private PollAnswer poll_answer = new PollAnswer();

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getIs_approved() {
        return is_approved;
    }

    public String getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(String is_liked) {
        this.is_liked = is_liked;
    }

    public String getLike_count() {
        return like_count;
    }

    public void setLike_count(String like_count) {
        this.like_count = like_count;
    }

    public String getComment_count() {
        return comment_count;
    }

    public String getComment_allowed() {
        return comment_allowed;
    }

    public void setComment_allowed(String comment_allowed) {
        this.comment_allowed = comment_allowed;
    }

    public int getIs_user_comment() {
        return is_user_comment;
    }

    public List<ClassCode> getClass_code() {
        return class_code;
    }

    public List<FeedDocument> getDocuments() {
        return documents;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public FeedPoll getPoll_items() {
        return poll_items;
    }

    public PollAnswer getPoll_answer() {
        return poll_answer;
    }

    /**
     * One class label attached to the item, with className empty by default.
     */
    public static class ClassCode implements Serializable {

        private String className = "";

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }
    }

    /**
     * A file attached to the item, holding a name, extension, remote URL and encoded-content
     * string. All are read-only here and empty by default, the same set of values AttachmentModel
     * holds.
     */
    public static class FeedDocument implements Serializable {

        private String fileName = "";
        private String ext = "";
        private String file_url = "";
        private String encodedString = "";

        public String getFileName() {
            return fileName;
        }

        public String getExt() {
            return ext;
        }

        public String getFile_url() {
            return file_url;
        }

        public String getEncodedString() {
            return encodedString;
        }
    }

    /**
     * A comment on the item that holds the id of the feed it belongs to and a single nested Reply
     * rather than a list. Only the comment text and the reply can be replaced.
     */
    public static class Comment implements Serializable {

        private String id = "";
        private String feed_object_id = "";
        private String comment = "";
        private String user_name = "";
        private String user_image_url = "";
        private String created_at = "";
        /**
         * Starts as an empty Reply, so getReply returns null only after setReply(null). setReply
         * swaps the whole object.
         */
        private Reply reply = new Reply();

        public String getId() {
            return id;
        }

        public String getFeed_object_id() {
            return feed_object_id;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getUser_image_url() {
            return user_image_url;
        }

        public String getCreated_at() {
            return created_at;
        }

        public Reply getReply() {
            return reply;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        /**
         * A reply with its own parent_id, text, author and time, all strings empty by default and
         * settable one by one.
         */
        public static class Reply implements Serializable {

            private String parent_id = "";
            private String comment = "";
            private String user_name = "";
            private String created_at = "";

            public void setParent_id(String parent_id) {
                this.parent_id = parent_id;
            }

            public String getComment() {
                return comment;
            }

            public void setComment(String comment) {
                this.comment = comment;
            }

            public String getUser_name() {
                return user_name;
            }

            public void setUser_name(String user_name) {
                this.user_name = user_name;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }
        }
    }

    /**
     * A poll with its closing date and time as separate strings, a participation flag, the
     * questions and per-option analysis rows. All of these are read-only here.
     */
    public static class FeedPoll implements Serializable {

        private String id = "";
        private String to_date = "";
        private String end_time = "";
        private String did_participate = "";
        /**
         * Each PollQuestion holds only its option strings, and setOption replaces that whole list.
         */
        private List<PollQuestion> question_list = new ArrayList<>();
        /**
         * Each analysis row carries only an option string.
         */
        private List<PollAnalysis> poll_analysis = new ArrayList<>();

        public String getId() {
            return id;
        }

        public String getTo_date() {
            return to_date;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getDid_participate() {
            return did_participate;
        }

        public List<PollQuestion> getQuestion_list() {
            return question_list;
        }

        public List<PollAnalysis> getPoll_analysis() {
            return poll_analysis;
        }

        public static class PollQuestion implements Serializable {

            private List<String> option = new ArrayList<>();

            public List<String> getOption() {
                return option;
            }

            public void setOption(List<String> option) {
                this.option = option;
            }
        }

        public static class PollAnalysis implements Serializable {

            private String option = "";

            public String getOption() {
                return option;
            }
        }
    }

    /**
     * A single answer string, empty by default, with no setter.
     */
    public static class PollAnswer implements Serializable {

        private String answer = "";

        public String getAnswer() {
            return answer;
        }
    }
}
