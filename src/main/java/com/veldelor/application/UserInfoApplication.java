/*
 * Caches the logged-in user's profile and session data for the whole app process, as a subclass of
 * Android's Application. Profile values, the course and class lists, and the answer and search
 * images are instance fields, reached through the application object with plain getters and
 * setters. Flags and references to activities, services, the sketchpad view and the teacher
 * adapter are public static fields, read and written by class name from anywhere. No method here
 * has logic beyond storing and returning a reference. Nothing in this class resets the statics, so
 * they keep their last value for as long as the process lives.
 */
package com.veldelor.application;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.activity.HomeActivity;
import com.veldelor.adapter.MyTeacherAdapter;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.camera.activity.CameraActivity;
import com.veldelor.imgmanage.ImgMainActivity;
import com.veldelor.imgmanage.ShowImageActivity;
import com.veldelor.service.ConnectService;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.service.SendAndReceiveChatPencil;
import com.veldelor.sketchpad.SketchpadView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Function:用户数据缓存
 * <p>
 */
public class UserInfoApplication extends Application {
    /**
     * Profile strings start as null and stay null until their setter runs; setters store the value
     * as given, with no check for null or empty input.
     */
    private String userName;
    private String sUserId;
    private String userCourseId;
    private String userPhaseId;
    private String userClassId;
    private String userProvinceId;
    private String userCourseName;
    private String userPhaseName;
    private String userClassName;
    private Bitmap userHeadBtmp;
    private String userEvaluateInfo;
    private String userSurplusTime;
    private String userInTheProvince;
    private String userPhone;
    private String userPassWord;
    /**
     * Both thumbnail sizes default to 0 until set, so a caller that scales by them must handle 0.
     */
    private int videoThumbnailWidth;
    private int videoThumbnailHeight;
    /**
     * The search image and its original are separate references; setting one leaves the other
     * unchanged.
     */
    private Bitmap searchProblemBitmap;
    private Bitmap searchProblemOriginalBitmap;
    private AnswerBean answerBean;
    /**
     * Unlike the other strings, base64Img starts as "", so getBase64Img returns a non-null value
     * unless a caller sets it to null.
     */
    private String base64Img = "";
    /**
     * Static fields belong to the class, not to an instance, so every part of the process shares
     * one value of each.
     */
    public static Bitmap answerTeaHeadImg;
    public static int answerTeaId;
    /**
     * Starts as true, so code that reads isUpdate before anything assigns it sees true.
     */
    public static boolean isUpdate = true;
    public static ConnectService connectService;
    public static SendAndReceiveChat sendChat;

    /**
     * All three package-month flags start as true, independent of the end-date fields below.
     */
    public static boolean isPackageMonth = true;
    public static boolean isJuniorPackageMonth = true;
    public static boolean isSeniorPackageMonth = true;
    /** 包月到期时间*/
    private String packageMonthEndDate;
    /**
     * End dates are kept as raw strings; nothing here parses them or compares them with the three
     * flags above.
     */
    private String juniorPackageMonthEndDate;
    private String seniorPackageMonthEndDate;

    /**
     * Holds whichever HomeActivity was last assigned, or null until one is.
     */
    public static HomeActivity homeActivity;
    public static SketchpadView sv;
    /**
     * Starts as false, unlike the package-month flags.
     */
    public static boolean isRequestAnswer = false;

    public static String answer_courseId;
    public static String answer_phasesId;
    public static String answer_phasesname;

    /**
     * Starts at 0 until a teacher id is assigned.
     */
    public static int requestAnswerTeacherId = 0;
    public static AnswerActivity answerActivity;

    public static SendAndReceiveChatPencil sendPencilChat;

    /** 我的老师页面*/
    public static Activity myTeacherListview;
    public static MyTeacherAdapter myTeacherAdapter;

    public static ImgMainActivity imgMainActivity;
    public static ShowImageActivity showImageActivity;

    /**
     * Both lists start as empty ArrayLists, so their getters return a non-null list until a setter
     * passes null.
     */
    private List<ClassBean> classBeans = new ArrayList<ClassBean>();
    private List<CourseBean> courseBeans = new ArrayList<CourseBean>();

    public static CameraActivity cameraActivity;

    /**
     * Returns the stored list itself, so adding to or removing from it changes the cached state
     * directly.
     */
    public List<ClassBean> getClassBeans() {
        return classBeans;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later changes the caller makes to that
     * list show up here.
     */
    public void setClassBeans(List<ClassBean> classBeans) {
        this.classBeans = classBeans;
    }

    /**
     * Returns the live list, as getClassBeans does.
     */
    public List<CourseBean> getCourseBeans() {
        return courseBeans;
    }


    /**
     * Replaces the stored reference; passing null makes getCourseBeans return null.
     */
    public void setCourseBeans(List<CourseBean> courseBeans) {
        this.courseBeans = courseBeans;
    }

    public String getBase64Img() {
        return base64Img;
    }

    public void setBase64Img(String base64Img) {
        this.base64Img = base64Img;
    }

    public AnswerBean getAnswerBean() {
        return answerBean;
    }

    public void setAnswerBean(AnswerBean answerBean) {
        this.answerBean = answerBean;
    }

    public Bitmap getSearchProblemOriginalBitmap() {
        return searchProblemOriginalBitmap;
    }

    public void setSearchProblemOriginalBitmap(Bitmap searchProblemOriginalBitmap) {
        this.searchProblemOriginalBitmap = searchProblemOriginalBitmap;
    }

    public Bitmap getSearchProblemBitmap() {
        return searchProblemBitmap;
    }

    public void setSearchProblemBitmap(Bitmap searchProblemBitmap) {
        this.searchProblemBitmap = searchProblemBitmap;
    }

    public int getVideoThumbnailWidth() {
        return videoThumbnailWidth;
    }

    public void setVideoThumbnailWidth(int videoThumbnailWidth) {
        this.videoThumbnailWidth = videoThumbnailWidth;
    }

    public int getVideoThumbnailHeight() {
        return videoThumbnailHeight;
    }

    public void setVideoThumbnailHeight(int videoThumbnailHeight) {
        this.videoThumbnailHeight = videoThumbnailHeight;
    }

    public String getUserPassWord() {
        return userPassWord;
    }

    /**
     * The value is stored as given, in memory, for the life of the process.
     */
    public void setUserPassWord(String userPassWord) {
        this.userPassWord = userPassWord;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserProvinceId() {
        return userProvinceId;
    }

    public void setUserProvinceId(String userProvinceId) {
        this.userProvinceId = userProvinceId;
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

    /**
     * Holds a Bitmap reference only; nothing here decodes or recycles it.
     */
    public void setUserHeadBtmp(Bitmap userHeadBtmp) {
        this.userHeadBtmp = userHeadBtmp;
    }

    public String getUserEvaluateInfo() {
        return userEvaluateInfo;
    }

    public void setUserEvaluateInfo(String userEvaluateInfo) {
        this.userEvaluateInfo = userEvaluateInfo;
    }

    public String getUserSurplusTime() {
        return userSurplusTime;
    }

    public void setUserSurplusTime(String userSurplusTime) {
        this.userSurplusTime = userSurplusTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCourseId() {
        return userCourseId;
    }

    public void setUserCourseId(String userCourseId) {
        this.userCourseId = userCourseId;
    }

    public String getUserPhaseId() {
        return userPhaseId;
    }

    public void setUserPhaseId(String userPhaseId) {
        this.userPhaseId = userPhaseId;
    }

    public String getUserClassId() {
        return userClassId;
    }

    public void setUserClassId(String userClassId) {
        this.userClassId = userClassId;
    }

    public String getsUserId() {
        return sUserId;
    }

    public void setsUserId(String sUserId) {
        this.sUserId = sUserId;
    }

    public String getUserCourseName() {
        return userCourseName;
    }

    public void setUserCourseName(String userCourseName) {
        this.userCourseName = userCourseName;
    }

    public String getUserPhaseName() {
        return userPhaseName;
    }

    public void setUserPhaseName(String userPhaseName) {
        this.userPhaseName = userPhaseName;
    }

    public String getUserClassName() {
        return userClassName;
    }

    public void setUserClassName(String userClassName) {
        this.userClassName = userClassName;
    }

    public String getPackageMonthEndDate() {
        return packageMonthEndDate;
    }

    /**
     * Stores the string unchanged; it has no effect on isPackageMonth.
     */
    public void setPackageMonthEndDate(String packageMonthEndDate) {
        this.packageMonthEndDate = packageMonthEndDate;
    }

    public String getJuniorPackageMonthEndDate() {
        return juniorPackageMonthEndDate;
    }

    public void setJuniorPackageMonthEndDate(String juniorPackageMonthEndDate) {
        this.juniorPackageMonthEndDate = juniorPackageMonthEndDate;
    }

    public String getSeniorPackageMonthEndDate() {
        return seniorPackageMonthEndDate;
    }

    public void setSeniorPackageMonthEndDate(String seniorPackageMonthEndDate) {
        this.seniorPackageMonthEndDate = seniorPackageMonthEndDate;
    }

    /*
    * description:画笔touch
    * */
    public static Map<Integer, Integer> paintingColor = new HashMap<Integer, Integer>();


}
