// Stand-in for the WeCom open SDK's text message (not served).
package com.tencent.wework.api.model;

import android.os.Bundle;

public class WWMediaText extends WWBaseMessage {

    public String text;

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("text", text);
        return bundle;
    }
}
