/*
 * Share target platforms with codes 0 to 3, where 0 means unspecified. toString gives
 * "HKShareTarget:" plus the code, so HKShareTargetDingding prints "HKShareTarget:3".
 */
package com.netease.rn.share;

/**
 * 分享平台
 */

public enum HKShareTarget {
    /**
     * 不指定
     */
    HKShareTargetNone(0),
    /**
     * 微信
     */
    HKShareTargetWechat(1),
    /**
     * 企业微信
     */
    HKShareTargetWorkWechat(2),
    /**
     * 钉钉
     */
    HKShareTargetDingding(3),;

    private int code;

    private HKShareTarget(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public final String toString() {
        return "HKShareTarget:" + code;
    }
}
