// Stand-in for the WeCom open SDK's link message (not served).
package com.tencent.wework.api.model;

import android.os.Bundle;

/**
 * Adds the link's URL, title, description and thumbnail bytes to the base bundle.
 */
public class WWMediaLink extends WWBaseMessage {

    public String webpageUrl;
    public String title;
    public String description;
    public byte[] thumbData;

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("webpageUrl", webpageUrl);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putByteArray("thumbData", thumbData);
        return bundle;
    }
}
