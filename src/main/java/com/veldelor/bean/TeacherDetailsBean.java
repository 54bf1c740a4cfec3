/*
 * Holds a teacher's detail record for the student view: a head image, visitor and collection
 * counts, date, id, name, subject, main business, description and credit. Every string field
 * starts as "", so the getters return an empty string instead of null until a setter is passed
 * null. The head image is the only field that starts as null.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

/**
 * Function:学员老师信息实体
 * <p>
 */

public class TeacherDetailsBean {
    /**
     * Only this field starts as null; callers must check it before drawing it.
     */
    private Bitmap teacherHead=null;
    /**
     * Counts are stored as strings; nothing here converts them to numbers, so "" or any other text
     * is accepted.
     */
    private String visitorsNumber="";
    private String collectionNumber="";
    private String date="";
    private String teacherId="";
    private String teacherName="";
    private String classSubject="";
    private String mainBusiness="";
    private String infoDescription="";
    /**
     * Credit is also a string with no range check.
     */
    private String teacherCredit="";

    public Bitmap getTeacherHead() {
        return teacherHead;
    }

    /**
     * Stores the Bitmap reference as given, without copying it.
     */
    public void setTeacherHead(Bitmap teacherHead) {
        this.teacherHead = teacherHead;
    }

    public String getVisitorsNumber() {
        return visitorsNumber;
    }

    /**
     * Stores the value as given; passing null makes the getter return null instead of "".
     */
    public void setVisitorsNumber(String visitorsNumber) {
        this.visitorsNumber = visitorsNumber;
    }

    public String getCollectionNumber() {
        return collectionNumber;
    }

    public void setCollectionNumber(String collectionNumber) {
        this.collectionNumber = collectionNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getClassSubject() {
        return classSubject;
    }

    public void setClassSubject(String classSubject) {
        this.classSubject = classSubject;
    }

    public String getMainBusiness() {
        return mainBusiness;
    }

    public void setMainBusiness(String mainBusiness) {
        this.mainBusiness = mainBusiness;
    }

    public String getInfoDescription() {
        return infoDescription;
    }

    public void setInfoDescription(String infoDescription) {
        this.infoDescription = infoDescription;
    }

    public String getTeacherCredit() {
        return teacherCredit;
    }

    public void setTeacherCredit(String teacherCredit) {
        this.teacherCredit = teacherCredit;
    }
}
