/*
 * Holds one scrolling announcement: its title, id, body text, date, preview, subtitle and image
 * reference, all as plain strings with getters and setters.
 */
package com.veldelor.bean;

/**
 * Function:滚动公告实体
 * <p>
 */

public class NewsBulletinBean {
    private String sTitle;
    private String sId;
    private String sNotice;
    /**
     * The date is a raw string, not parsed.
     */
    private String sNoticeDate;
    private String preview;
    private String subTitle;
    /**
     * A single string, not a list, even when the notice has several images.
     */
    private String noticeImgs;

    public String getsTitle() {
        return sTitle;
    }

    public void setsTitle(String sTitle) {
        this.sTitle = sTitle;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getsNotice() {
        return sNotice;
    }

    public void setsNotice(String sNotice) {
        this.sNotice = sNotice;
    }

    public String getsNoticeDate() {
        return sNoticeDate;
    }

    public void setsNoticeDate(String sNoticeDate) {
        this.sNoticeDate = sNoticeDate;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * Returns null until setNoticeImgs runs.
     */
    public String getNoticeImgs() {
        return noticeImgs;
    }

    public void setNoticeImgs(String noticeImgs) {
        this.noticeImgs = noticeImgs;
    }
}
