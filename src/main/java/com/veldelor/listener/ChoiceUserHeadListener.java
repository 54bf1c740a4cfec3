/*
 * Single callback that receives an int id of the checked choice.
 */
package com.veldelor.listener;

/**
 * 选择哪个操作的监听
 */
public interface ChoiceUserHeadListener {

    public void choiceEquipment(int checkedId);

}
