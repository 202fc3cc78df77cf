// Stand-in for the IM SDK's session types (the maker's product, written from its callers).
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P, Team;

    public static SessionTypeEnum typeOfValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
