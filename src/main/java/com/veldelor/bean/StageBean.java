/*
 * Mutable holder for a school stage's id and display name, both strings that stay null until set.
 */
package com.veldelor.bean;

/**
 * Function:学段实体
 * <p>
 */

public class StageBean {
    private String stageId;
    private String stageName;

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }
}
