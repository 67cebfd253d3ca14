package com.t4f.t4falbum;

/**
 * 保存图片到相册的回调
 */
public interface SaveImage2GalleryCallback {
    /**
     * @param success 是否保存成功
     * @param message 失败原因，成功时为空
     */
    void onSaveImage2Gallery(boolean success, String message);
}
