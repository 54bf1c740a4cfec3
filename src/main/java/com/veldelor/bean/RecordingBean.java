/*
 * Mutable holder describing one answer recording: its date, download URL and the student and
 * teacher names. All four are plain strings, none is checked or converted, and each stays null
 * until its setter runs.
 */
package com.veldelor.bean;

/**
 * Function:答疑录屏实体
 * <p>
 */

public class RecordingBean {
    private String recordingDate;
    private String recordingUrl;
    private String studentName;
    private String teacherName;

    public String getRecordingDate() {
        return recordingDate;
    }

    public void setRecordingDate(String recordingDate) {
        this.recordingDate = recordingDate;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }
}
