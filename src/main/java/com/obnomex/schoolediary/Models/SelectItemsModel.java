/*
 * One entry for a selection list that can carry several kinds of choice: a name and class-section,
 * plus exam, grade, month, language and payment gateway id and name string pairs, and an
 * isSelected flag. All strings start as "" and the flag as false. Setting one pair leaves the
 * others as they were, so the class itself does not record which kind of choice an instance holds.
 */
package com.obnomex.schoolediary.Models;

import java.io.Serializable;

public class SelectItemsModel implements Serializable {

    private String name = "";
    private String classSec = "";
    private String examId = "";
    private String examName = "";
    private String gradeId = "";
    private String gradeName = "";
    private String monthId = "";
    private String monthName = "";
    /**
     * languageCode is kept apart from the displayed languageName; Constants.setLocale builds its
     * Locale straight from a string with new Locale(language), so the code, not the name, is the
     * value that method can use.
     */
    private String languageCode = "";
    private String languageName = "";
    private String paymentgatewayId = "";
    private String paymentGatewayName = "";
    /**
     * Starts false; each entry carries its own flag, so a caller that allows only one choice must
     * clear the others itself.
     */
    private boolean isSelected = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassSec() {
        return classSec;
    }

    public void setClassSec(String classSec) {
        this.classSec = classSec;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public String getMonthId() {
        return monthId;
    }

    public void setMonthId(String monthId) {
        this.monthId = monthId;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setPaymentgatewayId(String paymentgatewayId) {
        this.paymentgatewayId = paymentgatewayId;
    }

    public String getPaymentGatewayName() {
        return paymentGatewayName;
    }

    public void setPaymentGatewayName(String paymentGatewayName) {
        this.paymentGatewayName = paymentGatewayName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
