/*
 * Activity opened by a push notification click. On each resume or new intent it reads the
 * notification payload map from the SDK's NOTIFY_CONTENT extra and stores its "link" value through
 * SharedPreferencesUtils under linkUrl. It then launches the app through AppTools.startApp and
 * finishes itself without a transition animation. A failure while reading the payload is printed
 * and skipped, so the app is still started.
 */
package com.netease.rn.nim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.rn.nim.utils.AppTools;
import com.netease.rn.nim.utils.SharedPreferencesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 状态栏点击/实现推送回调的启动Activity
 */
public class PushOpenClickActivity extends Activity{
    /**
     * 日志TAG
     */
    private static final String TAG = "PushOpenClickActivity";

    public static String EXTRA_ACCOUNT = "account";

    public static String EXTRA_FROM_NOTIFICATION = "from_notification";

    private boolean customSplash;

    /**
     * Preferences key that holds the link from the last clicked notification that carried a
     * non-empty link.
     */
    private static String LINK_URL = "linkUrl";

    /**
     * ******************************回调Action******************************
     */
    public final static String INTENT_ACTION_AVCHAT="INTENT_ACTION_AVCHAT";

    /**
     * 负载中的会话类型
     */
    public final static String PAYLOAD_SESSION_TYPE="sessionType";

    /**
     * 负载中的会话ID
     */
    public final static String PAYLOAD_SESSION_ID="sessionID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"PushOpenClickActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes before handleOpenClick so that getIntent reads the new notification's
        // extras rather than those of the intent that first created the activity.
        super.onNewIntent(intent);
        Log.d(TAG,"PushOpenClickActivity onNewIntent");
        setIntent(intent);
        handleOpenClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"PushOpenClickActivity onResume");
        handleOpenClick();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition, so the activity closes without a
        // visible animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle means no saved state is restored if the system recreates the
        // activity.
        outState.clear();
    }

    /**
     * 处理点击事件
     */
    private void handleOpenClick() {
        Log.d(TAG,"handleOpenClick...");
        try {
            String linkStr = "";
            Intent intent = this.getIntent();
            // The cast below expects a Serializable string-to-string map; a value of another type
            // throws ClassCastException, which the catch below handles.
            if(intent != null && intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")){
                Bundle extras = intent.getExtras();
                Map<String,String> payload = (Map<String, String>) extras.getSerializable("com.netease.nim.EXTRA.NOTIFY_CONTENT");

                for (String key:payload.keySet()) {
                    Log.d(TAG,"key:"+key + " vlaue:"+payload.get(key).toString());
                }

                linkStr = payload.get("link");
                Log.d(TAG,"link:"+linkStr);
            }

            // An empty or missing link leaves any previously stored link unchanged.
            if(!TextUtils.isEmpty(linkStr)){
                SharedPreferencesUtils.putRnString(this,LINK_URL,linkStr);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs after the try block, so the app starts even when reading the payload failed.
        AppTools.startApp(this);

        finish();
    }

    private void parseNotifyIntent(Intent intent) {
        ArrayList<IMMessage> messages = (ArrayList<IMMessage>) intent
                .getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");

        // A null list or more than one message passes no message; otherwise messages.get(0) is
        // attached.
        if (messages == null || messages.size() > 1) {
            showMainActivity(null);
        } else {
            showMainActivity(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", (Serializable) messages.get(0)));
        }
    }

    private void parseFCMNotifyIntent(String messageObject){

        // Parses the JSON with fastjson. Both sessionID and sessionType must be present, and
        // sessionType must be an integer string: "1" becomes SessionTypeEnum.typeOfValue(1) for an
        // empty message.
        Map<String,String> map = JSON.parseObject(messageObject, Map.class);
        String sessionId = map.get(PAYLOAD_SESSION_ID);
        String sessionType = map.get(PAYLOAD_SESSION_TYPE);
        if (sessionId!=null&&sessionType!=null) {
            IMMessage imMessage = MessageBuilder.createEmptyMessage(sessionId, SessionTypeEnum.typeOfValue(Integer.valueOf(sessionType)),0);
            showMainActivity(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT",(Serializable) imMessage));
        }else {
            showMainActivity(null);
        }
    }

    private void parseNormalIntent(Intent intent) {
        showMainActivity(intent);
    }

    private void showMainActivity() {
        showMainActivity(null);
    }

    /**
     * The intent argument is ignored; the method only finishes the activity.
     */
    private void showMainActivity(Intent intent) {
        finish();
    }
}
