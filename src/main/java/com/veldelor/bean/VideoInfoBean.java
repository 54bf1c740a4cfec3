/*
 * Mutable holder for a study video's name, creation date, video URL and thumbnail URL, plus a
 * decoded thumbnail Bitmap. All string fields have getters and setters. The bitmap can be set, but
 * this class offers no getter for it, and every field stays null until set.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

/**
 * Function:学习视频实体
 * <p>
 */

public class VideoInfoBean {
    private String videoName;
    private String videoCreateDate;
    private String videoUrl;
    private String videoImgUrl;
    private Bitmap videoBitmap;

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoCreateDate() {
        return videoCreateDate;
    }

    public void setVideoCreateDate(String videoCreateDate) {
        this.videoCreateDate = videoCreateDate;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoImgUrl() {
        return videoImgUrl;
    }

    public void setVideoImgUrl(String videoImgUrl) {
        this.videoImgUrl = videoImgUrl;
    }

    public void setVideoBitmap(Bitmap videoBitmap) {
        this.videoBitmap = videoBitmap;
    }
}
