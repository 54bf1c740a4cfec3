/*
 * Holds one answer-page record that was parsed from JSON: ids, texts, dates, image URLs, decoded
 * bitmaps, and the raw reply array. An AnswerBean can also carry a list of further AnswerBean
 * objects, so records can nest. Every member is a plain getter or setter; the parsing and the
 * image loading are done by the caller.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Function:答疑页面json解析的实体类
 * <p>
 */

public class AnswerBean {
    private String id;
    private String problemContext;
    private String problemId;
    private String answerName;
    /**
     * Starts as an empty ArrayList, so getListBeans returns a non-null list until setListBeans is
     * given null.
     */
    private List<AnswerBean> listBeans = new ArrayList<AnswerBean>();
    /**
     * The four bitmaps are null until set; setting a URL field below never fills them.
     */
    private Bitmap userHeadBitmap;
    private Bitmap answerUserBitmap;
    private Bitmap problemBitmap;
    private Bitmap answerBitmap;
    private String className;
    private String time;
    private String context;
    private String answerUser;
    private String bitmapUrl;
    private String answerBitmapUrl;
    private String grade;
    private String createDate;
    /**
     * Kept as an org.json JSONArray, without converting it into beans.
     */
    private JSONArray reply;
    private String problemUrl;
    private String userHeadUrl;
    public String getCreateDate() {
        return createDate;
    }

    /**
     * Returns the stored array itself; changes made to it affect this bean.
     */
    public JSONArray getReply() {
        return reply;
    }

    public void setReply(JSONArray reply) {
        this.reply = reply;
    }

    /**
     * Stores the string unchanged; createDate and time are independent fields and neither is
     * parsed.
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }
    public String getAnswerBitmapUrl() {
        return answerBitmapUrl;
    }

    public void setAnswerBitmapUrl(String answerBitmapUrl) {
        this.answerBitmapUrl = answerBitmapUrl;
    }
    public String getBitmapUrl() {
        return bitmapUrl;
    }

    public void setBitmapUrl(String bitmapUrl) {
        this.bitmapUrl = bitmapUrl;
    }
    public String getAnswerUser() {
        return answerUser;
    }

    public void setAnswerUser(String answerUser) {
        this.answerUser = answerUser;
    }
    public Bitmap getProblemBitmap() {
        return problemBitmap;
    }

    public void setProblemBitmap(Bitmap problemBitmap) {
        this.problemBitmap = problemBitmap;
    }

    public String getProblemContext() {
        return problemContext;
    }

    public void setProblemContext(String problemContext) {
        this.problemContext = problemContext;
    }


    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }





    public Bitmap getUserHeadBitmap() {
        return userHeadBitmap;
    }

    public void setUserHeadBitmap(Bitmap userHeadBitmap) {
        this.userHeadBitmap = userHeadBitmap;
    }





    public String getProblemId() {
        return problemId;
    }

    public void setProblemId(String problemId) {
        this.problemId = problemId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }


    public Bitmap getAnswerBitmap() {
        return answerBitmap;
    }

    public void setAnswerBitmap(Bitmap answerBitmap) {
        this.answerBitmap = answerBitmap;
    }



    public Bitmap getAnswerUserBitmap() {
        return answerUserBitmap;
    }

    public void setAnswerUserBitmap(Bitmap answerUserBitmap) {
        this.answerUserBitmap = answerUserBitmap;
    }



    public String getAnswerName() {
        return answerName;
    }

    public void setAnswerName(String answerName) {
        this.answerName = answerName;
    }

    /**
     * Returns the live nested list, so callers can append child records in place.
     */
    public List<AnswerBean> getListBeans() {
        return listBeans;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setListBeans(List<AnswerBean> listBeans) {
        this.listBeans = listBeans;
    }

    public String getProblemUrl() {
        return problemUrl;
    }

    public void setProblemUrl(String problemUrl) {
        this.problemUrl = problemUrl;
    }

    public String getUserHeadUrl() {
        return userHeadUrl;
    }

    public void setUserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
