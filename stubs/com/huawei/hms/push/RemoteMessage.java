// Stand-in for Huawei HMS's push message: its data.
package com.huawei.hms.push;

public class RemoteMessage {

    private String data;

    public String getData() {
        return data;
    }
}
