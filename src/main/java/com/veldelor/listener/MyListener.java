package com.veldelor.listener;

/**
 * 选择哪个操作的监听
 */
public interface MyListener {

    /**选择视频还是音频
     * @param name 代听老师，学生听讲，教研
     * @param rb_id1 听课类型
     */
    public void refreshActivity(String name,int rb_id1);

}
