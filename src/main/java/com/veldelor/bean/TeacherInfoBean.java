/*
 * Holds a teacher's summary as used in listings: name, id, phase, class, online start value,
 * subject price, course id and head image. Every field starts as null and is set only through its
 * setter, with no validation.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

public class TeacherInfoBean {
    private String teacherName;
    private String teacherId;
    private String phaseId;
    private String teacherClass;
    /**
     * Stored as a raw string; nothing here parses it.
     */
    private String onLineStart;
    /**
     * The price is a string, so callers that compute with it must convert it themselves.
     */
    private String subjectPrice;
    private String courseId;
    /**
     * Null until setTeacherHead runs.
     */
    private Bitmap teacherHead;

    public String getOnLineStart() {
        return onLineStart;
    }

    public void setOnLineStart(String onLineStart) {
        this.onLineStart = onLineStart;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public String getTeacherClass() {
        return teacherClass;
    }

    public void setTeacherClass(String teacherClass) {
        this.teacherClass = teacherClass;
    }

    /**
     * Returns the stored Bitmap, or null if none was set.
     */
    public Bitmap getTeacherHead() {
        return teacherHead;
    }

    public void setTeacherHead(Bitmap teacherHead) {
        this.teacherHead = teacherHead;
    }

    public String getSubjectPrice() {
        return subjectPrice;
    }

    public void setSubjectPrice(String subjectPrice) {
        this.subjectPrice = subjectPrice;
    }
}
