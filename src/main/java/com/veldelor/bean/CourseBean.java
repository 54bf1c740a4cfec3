/*
 * Describes one course for the app's course list, with its id, name and price, one child entry,
 * and a list of phases. Every member is a plain getter or setter over unvalidated fields.
 */
package com.veldelor.bean;

import java.util.List;

/**
 * Function:课程实体
 * <p>
 */

public class CourseBean {
    private String courseId;
    private String courseName;
    /**
     * Prices are held as strings; no numeric parsing or format check happens here.
     */
    private String coursePrice;
    private String courseChildId;
    private String courseChildPrice;
    private String courseChildName;
    /**
     * Has no initializer, so it stays null until setCoursePhases runs.
     */
    private List<CoursePhase> coursePhases;
    public String getCourseChildName() {
        return courseChildName;
    }

    public void setCourseChildName(String courseChildName) {
        this.courseChildName = courseChildName;
    }

    public String getCourseChildPrice() {
        return courseChildPrice;
    }

    public void setCourseChildPrice(String courseChildPrice) {
        this.courseChildPrice = courseChildPrice;
    }

    public String getCourseChildId() {
        return courseChildId;
    }

    public void setCourseChildId(String courseChildId) {
        this.courseChildId = courseChildId;
    }

    public String getCoursePrice() {
        return coursePrice;
    }

    public void setCoursePrice(String coursePrice) {
        this.coursePrice = coursePrice;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    /**
     * May return null if no phase list was set; it returns the stored list, not a copy.
     */
    public List<CoursePhase> getCoursePhases() {
        return coursePhases;
    }

    public void setCoursePhases(List<CoursePhase> coursePhases) {
        this.coursePhases = coursePhases;
    }
}
