/*
 * Share content types, each mapped to an integer from 0 to 4 that getCode returns. toString shows
 * just that number, e.g. "HKShareObjectType:3" for the mini-program type.
 */
package com.netease.rn.share;

/**
 * 分享类型
 */

public enum HKShareObjectType {
    /**
     * 网页
     */
    HKShareObjectTypeWebpage(0),
    /**
     * 图片
     */
    HKShareObjectTypeImage(1),
    /**
     * 文本
     */
    HKShareObjectTypeText(2),
    /**
     * 小程序
     */
    HKShareObjectTypeMiNIProgram(3),
    /**
     * 视频
     */
    HKShareObjectTypeVideo(4),
    ;

    private int code;

    HKShareObjectType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public final String toString() {
        return "HKShareObjectType:" + code;
    }
}
