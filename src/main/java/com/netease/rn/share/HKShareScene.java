/*
 * Share scenes with codes 0 to 3, where 0 means none. getCode returns the code, and toString
 * formats it as "HKShareScene:" plus the number.
 */
package com.netease.rn.share;

/**
 * 分享场景
 */

public enum HKShareScene {
    /**
     * 无意义 target参数为 微信开放平台时使用
     */
    HKShareSceneNone(0),
    /**
     * 聊天界面
     */
    HKShareSceneSession(1),
    /**
     * 朋友圈
     */
    HKShareSceneTimeline(2),
    /**
     * 添加到微信收藏
     */
    HKShareSceneFavorite(3),
    ;

    private int code;

    private HKShareScene(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public final String toString() {
        return "HKShareScene:" + code;
    }
}
