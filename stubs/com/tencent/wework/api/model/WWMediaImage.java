// Stand-in for the WeCom open SDK's image message (not served).
package com.tencent.wework.api.model;

import android.os.Bundle;

public class WWMediaImage extends WWBaseMessage {

    public String filePath;

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("filePath", filePath);
        return bundle;
    }
}
