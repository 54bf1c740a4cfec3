/*
 * Callback interface that fills in a SwipeMenu handed to it.
 */
package com.veldelor.swipemenulistview;

/**
 * Create SwipMenu
 *
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
