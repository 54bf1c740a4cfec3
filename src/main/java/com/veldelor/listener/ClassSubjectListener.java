package com.veldelor.listener;

/**
 * Callback for a chosen class or subject; both values arrive as plain strings.
 */
public interface ClassSubjectListener {
    /**
     * 选中班级或科目
     * @param className
     * @param backValue（classid_subtype）
     */
    public void refreshActivity(String className,String backValue);

}
