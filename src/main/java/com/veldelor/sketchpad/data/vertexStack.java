/*
 * Last-in first-out stack of vertexDefine points kept in an array whose capacity is fixed at
 * construction, 100 by default.
 */
package com.veldelor.sketchpad.data;

/**
 *描述：点栈
 */
public class vertexStack {
    vertexDefine[] m_elements;
    int m_size=0;//点个数
    /**
     * 构造方法
     * @param max_size 栈的长度
     * */
    public vertexStack(int max_size)
    {
        m_elements = new vertexDefine[max_size];

        m_size = 0;
    }

    /**
     * 构造方法
     * 长度为默认值
     * */
    public vertexStack()
    {
        this(100);
    }

    public void push( vertexDefine p )
    {
        // Stores at the first free slot, index m_size, then raises the count; the array is never
        // resized.
        m_elements[m_size] = p;
        m_size++;
    }

    public vertexDefine pop()
    {
        vertexDefine rtVal;

        // An empty stack gives null from both pop and top instead of throwing.
        if(!isEmpty()) {
            rtVal =  m_elements[m_size-1];
            // Clears the vacated slot so the array stops referencing the popped point.
            m_elements[m_size-1] = null;
            m_size--;
        }
        else
            rtVal = null;

        return rtVal;
    }

    public vertexDefine top()
    {
        vertexDefine rtVal;

        if( !isEmpty() )
            rtVal =  m_elements[m_size-1];
        else
            rtVal = null;

        return rtVal;
    }

    public boolean isEmpty()
    {
        return getSize() == 0;
    }

    public int getSize() { return m_size; }
};
