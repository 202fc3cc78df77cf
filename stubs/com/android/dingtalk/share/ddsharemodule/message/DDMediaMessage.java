// Stand-in for the DingTalk share SDK's media message (not served).
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {

    public DDWebpageMessage mMediaObject;
    public String mTitle;
    public String mContent;
    public byte[] mThumbData;
}
