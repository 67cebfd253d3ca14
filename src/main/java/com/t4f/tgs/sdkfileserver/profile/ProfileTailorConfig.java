package com.t4f.tgs.sdkfileserver.profile;

import java.io.Serializable;

/**
 * 头像裁剪配置，随 Intent 的 "tailor_config" 传给 ClipImageActivity
 */
public class ProfileTailorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    // 裁剪后文件的最大字节数，小于等于 0 时使用默认值
    private long size;

    public ProfileTailorConfig(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
