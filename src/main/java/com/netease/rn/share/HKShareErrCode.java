/*
 * Share result error codes, each fixed to an integer from 0 for success to 5 for launch failure,
 * which getCode returns.
 */
package com.netease.rn.share;

/**
 * 分享结果错误码
 */

public enum HKShareErrCode {
    /**
     * 成功
     */
    HKShareErrCodeSuccess(0),
    /**
     * 失败
     */
    HKShareErrCodeFailed(1),
    /**
     * 不支持
     */
    HKShareErrCodeUnsupport(2),
    /**
     * app不存在
     */
    HKShareErrCodeAppNotExist(3),
    /**
     * 小程序id不存在
     */
    HKShareErrCodeMiniProgramIdNotExist(4),
    /**
     * 拉起失败
     */
    HKShareErrCodeLanunchFailed(5),
    ;
    private int code;

    HKShareErrCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public final String toString() {
        // Prints only the code, e.g. HKShareErrCodeFailed gives "HKShareErrCode:1".
        return "HKShareErrCode:" + code;
    }
}
