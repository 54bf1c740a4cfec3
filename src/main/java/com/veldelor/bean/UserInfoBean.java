/*
 * Holds a user's basic profile: name, id, province, head image, evaluation info and remaining
 * time. The field set matches several instance fields of UserInfoApplication, but no code here
 * copies values between the two.
 */
package com.veldelor.bean;

import android.graphics.Bitmap;

/**
 * Function:用户基本信息的实体
 * <p>
 */

public class UserInfoBean {
    private String userName;
    /**
     * Named userId here, whereas UserInfoApplication names the field sUserId.
     */
    private String userId;
    private String userInTheProvince;
    /**
     * Null until set; this class does not decode the image.
     */
    private Bitmap userHeadBtmp;
    private String userEvaluateInfo;
    /**
     * Remaining time is a string and is not parsed.
     */
    private String userSurplusTime;
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserInTheProvince() {
        return userInTheProvince;
    }

    public void setUserInTheProvince(String userInTheProvince) {
        this.userInTheProvince = userInTheProvince;
    }

    public Bitmap getUserHeadBtmp() {
        return userHeadBtmp;
    }

    public void setUserHeadBtmp(Bitmap userHeadBtmp) {
        this.userHeadBtmp = userHeadBtmp;
    }

    public String getUserEvaluateInfo() {
        return userEvaluateInfo;
    }

    public void setUserEvaluateInfo(String userEvaluateInfo) {
        this.userEvaluateInfo = userEvaluateInfo;
    }

    /**
     * Returns null until setUserSurplusTime runs.
     */
    public String getUserSurplusTime() {
        return userSurplusTime;
    }

    public void setUserSurplusTime(String userSurplusTime) {
        this.userSurplusTime = userSurplusTime;
    }
}
