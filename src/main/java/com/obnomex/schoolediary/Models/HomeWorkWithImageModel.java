/*
 * Serializable record of one student's submission for a homework, holding the homework's details,
 * the student's and teacher's identity and images, the submission text, status flags kept as
 * Strings, and attached documents. Everything is plain getters and setters, and the nested
 * Document type describes one attachment. The documents field holds a list while document holds a
 * single Document, and the class keeps no link between these two or documents_count.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeWorkWithImageModel implements Serializable {

    private String id = "";
    private String session_code = "";
    private String homework_id = "";
    private String homework_topic = "";
    private String homework_class = "";
    private String homework_subject = "";
    private String homework_description = "";
    private String student_id = "";
    private String student_name = "";
    private String student_image_name = "";
    private String student_image_url = "https://";
    private String teacher_image = "https://";
    private String submitted_date = "";
    private String student_description = "";
    /**
     * is_comment and is_completed are flags stored as Strings that default to "0". They must be
     * compared as text, since the class offers no int form.
     */
    private String is_comment = "0";
    private String teacher_comment = "";
    private String is_completed = "0";
    private String teacher_id = "";
    private String teacher_name = "";
    /**
     * documents_count is text that is independent of documents.size(), and setDocuments does not
     * update it.
     */
    private String documents_count = "0";
    /**
     * documents starts as an empty ArrayList and document as a new Document, so neither getter
     * returns null on a fresh instance.
     */
    private List<Document> documents = new ArrayList<>();
    private Document document = new Document();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSession_code() {
        return session_code;
    }

    public void setSession_code(String session_code) {
        this.session_code = session_code;
    }

    public String getHomework_id() {
        return homework_id;
    }

    public void setHomework_id(String homework_id) {
        this.homework_id = homework_id;
    }

    public String getHomework_topic() {
        return homework_topic;
    }

    public void setHomework_topic(String homework_topic) {
        this.homework_topic = homework_topic;
    }

    public String getHomework_class() {
        return homework_class;
    }

    public void setHomework_class(String homework_class) {
        this.homework_class = homework_class;
    }

    public String getHomework_subject() {
        return homework_subject;
    }

    public void setHomework_subject(String homework_subject) {
        this.homework_subject = homework_subject;
    }

    public String getHomework_description() {
        return homework_description;
    }

    public void setHomework_description(String homework_description) {
        this.homework_description = homework_description;
    }

    public String getStudent_id() {
        return student_id;
    }

    public void setStudent_id(String student_id) {
        this.student_id = student_id;
    }

    public String getStudent_name() {
        return student_name;
    }

    public String getTeacher_image() {
        return teacher_image;
    }

    public void setTeacher_image(String teacher_image) {
        this.teacher_image = teacher_image;
    }

    public void setStudent_name(String student_name) {
        this.student_name = student_name;
    }

    public String getStudent_image_name() {
        return student_image_name;
    }

    public void setStudent_image_name(String student_image_name) {
        this.student_image_name = student_image_name;
    }

    public String getStudent_image_url() {
        return student_image_url;
    }

    public void setStudent_image_url(String student_image_url) {
        this.student_image_url = student_image_url;
    }


    public String getSubmitted_date() {
        return submitted_date;
    }

    public void setSubmitted_date(String submitted_date) {
        this.submitted_date = submitted_date;
    }

    public String getStudent_description() {
        return student_description;
    }

    public void setStudent_description(String student_description) {
        this.student_description = student_description;
    }

    public String getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(String is_comment) {
        this.is_comment = is_comment;
    }

    public String getTeacher_comment() {
        return teacher_comment;
    }

    public void setTeacher_comment(String teacher_comment) {
        this.teacher_comment = teacher_comment;
    }

    public String getIs_completed() {
        return is_completed;
    }

    public void setIs_completed(String is_completed) {
        this.is_completed = is_completed;
    }

    public String getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(String teacher_id) {
        this.teacher_id = teacher_id;
    }

    public String getTeacher_name() {
        return teacher_name;
    }

    public void setTeacher_name(String teacher_name) {
        this.teacher_name = teacher_name;
    }

    public String getDocuments_count() {
        return documents_count;
    }

    public void setDocuments_count(String documents_count) {
        this.documents_count = documents_count;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this record, and
     * setDocuments stores the caller's reference the same way.
     */
    public List<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }


    /**
     * Static nested Serializable class for one attachment. Because it is static it holds no
     * reference to an outer instance, so it can be created and serialized on its own.
     */
    public static class Document implements Serializable {

        private String id = "";
        private String oname = "";
        private String ext = "";
        /**
         * This field is reached only through getEncodedString and setEncodedString, since there is
         * no accessor named after url.
         */
        private String url = "";
        /**
         * file_url is a separate field from url, and setting one leaves the other untouched.
         */
        private String file_url = "";

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOname() {
            return oname;
        }

        public void setOname(String oname) {
            this.oname = oname;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getEncodedString() {
            return url;
        }

        public void setEncodedString(String url) {
            this.url = url;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }
    }
}
