// Stand-in for the Meizu push SDK's RegisterStatus: the push id its push service reports.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

    private String pushId;

    public String getPushId() {
        return pushId;
    }
}
