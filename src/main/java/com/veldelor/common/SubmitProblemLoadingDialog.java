package com.veldelor.common;

/**
 * 提交问题时的loading对话框
 */
public class SubmitProblemLoadingDialog extends CommonLoading {
}
