/*
 * Callback through which an asynchronous task returns its result and type tag.
 */
package com.norririo.efs.wordsend4android;

public interface TaskCompleted {
    void onTaskCompleted(String values,String type);

    /*
    用于异步回调：
    在异步任务接收之后，回调调用者的函数来处理。
     */
}
