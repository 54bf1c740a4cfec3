/*
 * Mutable holder for a grade or class id and its display name; both are strings and stay null
 * until their setters run.
 */
package com.veldelor.bean;

/**
 * Function:年级(班级)实体
 * <p>
 */

public class ClassBean {
    private String classId;
    private String className;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
