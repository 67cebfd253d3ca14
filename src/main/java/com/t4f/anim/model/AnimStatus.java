/*
 * A mutable holder for one int status code; nothing here checks that a value is one of the
 * documented codes.
 */
package com.t4f.anim.model;

/**
 * 动画播放状态：-1 错误，0 加载中，1 就绪，2 播放中，3 暂停
 */
public class AnimStatus {
    private int status;

    public AnimStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
