package com.veldelor.common;

/**
 * 登录、进入答疑时的loading对话框
 */
public class Loading extends CommonLoading {
}
