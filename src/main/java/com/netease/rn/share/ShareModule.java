/*
 * Bridges JavaScript calls to three native share SDKs (Wechat, Work Wechat and Dingding) and
 * reports each outcome through a React Native Promise. Each register method creates one SDK client
 * and stores it in a field. Every later open, check, share or launch call reads that field and
 * rejects with the failed code while it is still null, so registration must come first. The share
 * entry point picks the client by target, checks that the app is installed, then hands the
 * parameter map to a per-SDK builder. That builder switches on the map's type key and returns the
 * SDK's send result. getConstants exports the numeric codes that callers pass back in as target,
 * scene and type.
 */
package com.netease.rn.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.WWAPIFactory;
import com.tencent.wework.api.model.WWMediaImage;
import com.tencent.wework.api.model.WWMediaLink;
import com.tencent.wework.api.model.WWMediaText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds the three client fields below, and they persist between JS calls. Calling a
 * register method again replaces the client that all later calls use.
 */
public class ShareModule extends ReactContextBaseJavaModule {

    /**
     * Kept to create the Wechat and Work Wechat clients, and to read the package name and app
     * label copied into every Work Wechat message.
     */
    private final ReactApplicationContext reactContext;

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * JavaScript reaches this module under the returned name, so changing it breaks every JS call
     * site.
     */
    @Override
    @NonNull
    public String getName() {
        return "HKShareManager";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Every code comes from an enum's getCode, so the numbers JS sends back compare equal to
        // the checks in share, openWechat and the builders.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("shareTargetNone", HKShareTarget.HKShareTargetNone.getCode());
        constants.put("shareTargetWechat", HKShareTarget.HKShareTargetWechat.getCode());
        constants.put("shareTargetWorkWechat", HKShareTarget.HKShareTargetWorkWechat.getCode());
        constants.put("shareTargetDingding", HKShareTarget.HKShareTargetDingding.getCode());

        constants.put("shareSceneNone", HKShareScene.HKShareSceneNone.getCode());
        constants.put("shareSceneSession", HKShareScene.HKShareSceneSession.getCode());
        constants.put("shareSceneTimeline", HKShareScene.HKShareSceneTimeline.getCode());
        constants.put("shareSceneFavorite", HKShareScene.HKShareSceneFavorite.getCode());

        constants.put("shareObjectTypeWebpage", HKShareObjectType.HKShareObjectTypeWebpage.getCode());
        constants.put("shareObjectTypeImage", HKShareObjectType.HKShareObjectTypeImage.getCode());
        constants.put("shareObjectTypeText", HKShareObjectType.HKShareObjectTypeText.getCode());
        constants.put("shareObjectTypeMiniProgram", HKShareObjectType.HKShareObjectTypeMiNIProgram.getCode());
        constants.put("shareObjectTypeVideo", HKShareObjectType.HKShareObjectTypeVideo.getCode());

        constants.put("shareErrCodeSuccess", HKShareErrCode.HKShareErrCodeSuccess.getCode());
        constants.put("shareErrCodeFailed", HKShareErrCode.HKShareErrCodeFailed.getCode());
        constants.put("shareErrCodeUnsupport", HKShareErrCode.HKShareErrCodeUnsupport.getCode());
        constants.put("shareErrCodeAppNotExist", HKShareErrCode.HKShareErrCodeAppNotExist.getCode());
        constants.put("shareErrCodeAppNotExist", HKShareErrCode.HKShareErrCodeAppNotExist.getCode());
        constants.put("shareErrCodeMiniProgramIdNotExist", HKShareErrCode.HKShareErrCodeMiniProgramIdNotExist.getCode());
        constants.put("shareErrCodeLanunchFailed", HKShareErrCode.HKShareErrCodeLanunchFailed.getCode());
        // These three values are the same 0, 1 and 2 that launchWxMiniProgram and the mini program
        // share branch switch on.
        constants.put("wxMiniProgramTypeRelease", 0);// 正式版
        constants.put("wxMiniProgramTypeTest", 1);// 开发版
        constants.put("wxMiniProgramTypePreview", 2);// 体验版
        return constants;
    }

    //********************************微信********************************//
    private IWXAPI api;

    /**
     * The client is stored in api even when registerApp returns false, so after a failed
     * registration later calls find a non-null client and go on to the installation check.
     */
    @ReactMethod
    public void registerWechat(@NonNull String appId, @Nullable String desc, @NonNull Promise promise) {
        api = WXAPIFactory.createWXAPI(reactContext, appId);
        if (api.registerApp(appId)) {
            promise.resolve(null);
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "注册App失败");
        }
    }

    /**
     * For both apps the order is client, then installation, then launch, because the installation
     * check needs the client. Any target other than Wechat or Work Wechat resolves without opening
     * anything, while share and isWXAppInstalled reject such targets as unsupported.
     */
    @ReactMethod
    public void openWechat(int target, @NonNull Promise promise) {
        if (target == HKShareTarget.HKShareTargetWechat.getCode()) {
            if (api == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开微信失败");
                return;
            }
            if (!api.isWXAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装微信应用");
                return;
            }
            //跳转到微信
            if (api.openWXApp()) {
                promise.resolve(null);
            } else {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开微信失败");
            }
        } else if (target == HKShareTarget.HKShareTargetWorkWechat.getCode()) {
            // wwapi is set only by registerWorkWechat, so this branch rejects until that method
            // has run.
            if (wwapi == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开企业微信失败");
                return;
            }
            if (!wwapi.isWWAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装企业微信应用");
                return;
            }
            //跳转到企业微信
            if (wwapi.openWWApp()) {
                promise.resolve(null);
            } else {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开企业微信失败");
            }
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Also answers for Work Wechat, chosen by target. It resolves with no value when the app is
     * installed and reports absence by rejecting with the app-not-exist code. A caller must
     * therefore read the rejection code to tell "not installed" apart from an unregistered client,
     * which rejects with the failed code.
     */
    @ReactMethod
    public void isWXAppInstalled(int target, @NonNull Promise promise) {
        if (target == HKShareTarget.HKShareTargetWechat.getCode()) {
            if (api == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开微信失败");
                return;
            }
            if (!api.isWXAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装微信应用");
                return;
            }
            promise.resolve(null);
        } else if (target == HKShareTarget.HKShareTargetWorkWechat.getCode()) {
            if (wwapi == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开企业微信失败");
                return;
            }
            if (!wwapi.isWWAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装企业微信应用");
                return;
            }
            promise.resolve(null);
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeUnsupport.getCode()), "暂不支持该分享");
        }
    }

    /**
     * Each target is checked in the fixed order client, installation, then content. Only the
     * Wechat branch filters scene, so a Wechat share with scene None is rejected as unsupported
     * before any message is built. A false from any builder, including one for an unknown type,
     * becomes the generic failed rejection.
     */
    @ReactMethod
    public void share(@NonNull ReadableMap params, int target, int scene, @NonNull Promise promise) {
        if (target == HKShareTarget.HKShareTargetWechat.getCode()) {
            if (api == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开微信失败");
                return;
            }
            if (!api.isWXAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装微信应用");
                return;
            }
            // Because of this filter, getScene only ever receives session, timeline or favorite
            // from this path.
            if (scene == HKShareScene.HKShareSceneSession.getCode() || scene == HKShareScene.HKShareSceneTimeline.getCode() || scene == HKShareScene.HKShareSceneFavorite.getCode()) {
                if (shareToWechat(params, scene)) {
                    promise.resolve(null);
                } else {
                    promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "分享失败");
                }
            } else {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeUnsupport.getCode()), "暂不支持该分享");
            }
        } else if (target == HKShareTarget.HKShareTargetWorkWechat.getCode()) {
            if (wwapi == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开企业微信失败");
                return;
            }
            if (!wwapi.isWWAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装企业微信应用");
                return;
            }
            // Work Wechat and Dingding receive scene without any check here.
            if (shareToWorkWechat(params, scene)) {
                promise.resolve(null);
            } else {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "分享失败");
            }
        } else if (target == HKShareTarget.HKShareTargetDingding.getCode()) {
            if (ddapi == null) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开钉钉失败");
                return;
            }
            if (!ddapi.isDDAppInstalled()) {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装钉钉应用");
                return;
            }
            if (shareToDingding(params, scene)) {
                promise.resolve(null);
            } else {
                promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "分享失败");
            }
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeUnsupport.getCode()), "暂不支持该分享");
        }
    }

    /**
     * Works for Wechat only. An empty or null userName is rejected with the mini program id code
     * before a request is built, and an empty path leaves req.path at its default.
     */
    @ReactMethod
    public void launchWxMiniProgram(@NonNull String userName, @Nullable String path, int type, @Nullable ReadableMap extData, @NonNull Promise promise) {
        if (api == null) {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "打开微信失败");
            return;
        }
        if (!api.isWXAppInstalled()) {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeAppNotExist.getCode()), "未安装微信应用");
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeMiniProgramIdNotExist.getCode()), "无效的小程序ID");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        if (!TextUtils.isEmpty(path)) {
            req.path = path;
        }
        // 正式版：0，测试版：1，体验版：2
        switch (type) {
            case 0:
                req.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
            case 1:
                req.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                break;
            case 2:
                req.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                break;
            default:
                req.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        }
        // A false from sendReq maps to the launch-failed code, not the generic failed code used by
        // share.
        if (api.sendReq(req)) {
            promise.resolve(null);
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeLanunchFailed.getCode()), "打开小程序失败");
        }
    }

    /**
     * Builds one SendMessageToWX request for the object type read from params and returns
     * api.sendReq's result. An unrecognized type returns false. Callers must have checked that api
     * is non-null.
     */
    private boolean shareToWechat(@NonNull ReadableMap params, int scene) {
        int type = params.getInt("type");

        if (type == HKShareObjectType.HKShareObjectTypeWebpage.getCode()) {
            // 初始化一个 WXWebpageObject，填写 url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = params.getString("webpageUrl");

            // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webpage;
            msg.title = params.getString("title");
            msg.description = params.getString("description");
            // thumbData is optional base64 text. The hasKey and isNull guards skip a missing or
            // null key, and the decoded bytes become the message thumbnail.
            if (params.hasKey("thumbData") && !params.isNull("thumbData")) {
                String imgData = params.getString("thumbData");
                msg.thumbData = Base64.decode(imgData, Base64.DEFAULT);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is the current time in milliseconds as text, so two shares sent
            // in the same millisecond carry the same id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.userOpenId = params.getString("openId");
            req.scene = getScene(scene);
            return api.sendReq(req);
        } else if (type == HKShareObjectType.HKShareObjectTypeImage.getCode()) {
            // Only this branch is wrapped. Any exception from reading params, decoding the file or
            // sending makes the share return false instead of propagating to the bridge.
            try {
                // On API level 30 and above, with an app that reports a high enough API level, the
                // image is sent by content URI. Otherwise the raw file path goes into the image
                // object.
                if(checkVersionValid() && checkAndroidNotBelowR()) {
                    return sendImageToWeiXinOs11(params, scene);
                } else {
                    WXImageObject imgObj = new WXImageObject();

                    String path = params.getString("path");

                    imgObj.setImagePath(path);

                    double scale = 1;

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    // If the file cannot be decoded, decodeFile returns null and the message is
                    // sent without a thumbnail.
                    final Bitmap bit = BitmapFactory.decodeFile(path);
                    if (bit != null) {
                        // With scale fixed at 1 the thumbnail is always 150 by 150 and ignores
                        // aspect ratio, so a 1200x800 photo becomes 150x150.
                        final Bitmap thumbBmp = Bitmap.createScaledBitmap(bit, (int)(150 * scale), (int)(150 * scale), true);
                        bit.recycle();
                        msg.thumbData = bmpToByteArray(thumbBmp, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.userOpenId = params.getString("openId");
                    req.scene = getScene(scene);
                    return api.sendReq(req);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (type == HKShareObjectType.HKShareObjectTypeText.getCode()) {
            // The same string fills both the text object and the message description.
            String text = params.getString("text");
            WXTextObject textObj = new WXTextObject(text);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = text;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.userOpenId = params.getString("openId");
            req.scene = getScene(scene);
            return api.sendReq(req);
        } else if (type == HKShareObjectType.HKShareObjectTypeMiNIProgram.getCode()) {
            // An empty miniProgramId returns false early. share reports this as the generic failed
            // code, not the mini program id code that launchWxMiniProgram uses.
            WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
            String webpageUrl = params.getString("webpageUrl");
            String userName = params.getString("miniProgramId");
            String path = params.getString("path");
            if (TextUtils.isEmpty(userName)) {
                return false;
            }

            // 兼容低版本的网页链接
            if (!TextUtils.isEmpty(webpageUrl)) {
                wxMiniProgramObject.webpageUrl = webpageUrl;
            }
            // 正式版:0，测试版:1，体验版:2
            int miniProgramOpenType = params.getInt("miniProgramOpenType");
            switch (miniProgramOpenType) {
                case 0:
                    wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                    break;
                case 1:
                    wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                    break;
                case 2:
                    wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                    break;
                default:
                    wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            }

            // 小程序原始id
            wxMiniProgramObject.userName = userName;
            // 小程序页面路径
            if (!TextUtils.isEmpty(path)) {
                wxMiniProgramObject.path = path;
            }

            WXMediaMessage msg = new WXMediaMessage(wxMiniProgramObject);
            // 小程序消息title
            msg.title = params.getString("title");
            // 小程序消息desc
            msg.description = params.getString("description");

            if (params.hasKey("thumbData") && !params.isNull("thumbData")) {
                String imgData = params.getString("thumbData");
                msg.thumbData = Base64.decode(imgData, Base64.DEFAULT);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession; // 目前只支持会话
            return api.sendReq(req);
        } else if (type == HKShareObjectType.HKShareObjectTypeVideo.getCode()) {
            // title and description are set only when their keys exist, whereas the webpage and
            // mini program branches read them unconditionally.
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = params.getString("videoUrl");

            WXMediaMessage msg = new WXMediaMessage(video);
            if (params.hasKey("title")) {
                msg.title = params.getString("title");
            }
            if (params.hasKey("description")) {
                msg.description = params.getString("description");
            }

            if (params.hasKey("thumbData") && !params.isNull("thumbData")) {
                String imgData = params.getString("thumbData");
                msg.thumbData = Base64.decode(imgData, Base64.DEFAULT);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = getScene(scene);
            req.userOpenId = params.getString("openId");
            return api.sendReq(req);
        }
        return false;
    }

    /****************************************************************
     * 兼容Android11微信分享图片失败问题（Android 11 影响微信分享）
     * 根据图片路径使用文件URI
     ****************************************************************/

    /**
     * 兼容Android11微信分享图片失败问题（Android 11 影响微信分享）
     */
    public boolean sendImageToWeiXinOs11(@NonNull ReadableMap params, int scene) {
        // The message matches the path-based branch in shareToWechat. The one difference is the
        // image reference: a content URI from getFileUri instead of the raw path. An empty or null
        // path returns false before any file work.
        String path = params.getString("path");
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        // A leading file:/ prefix is rewritten, so file:/storage/x.png becomes /storage/x.png and
        // File sees a plain filesystem path.
        File file = new File(path.replace("file:/", "/"));
        String fileUri = getFileUri(reactContext, file);
        //向微信发送分享
        WXImageObject imgObj = new WXImageObject();

        imgObj.setImagePath(fileUri);
        double scale = 1;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        final Bitmap bit = BitmapFactory.decodeFile(path);
        if (bit != null) {
            final Bitmap thumbBmp = Bitmap.createScaledBitmap(bit, (int)(150 * scale), (int)(150 * scale), true);
            bit.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.userOpenId = params.getString("openId");
        req.scene = getScene(scene);
        return api.sendReq(req);
    }

    // 获取文件uri（分享图片专用）
    public String getFileUri(Context context, File file) {
        // Returns null when file is null or does not exist. The authority is the app package name
        // plus .sharefileProvider, and it must match a FileProvider declared for the app,
        // otherwise getUriForFile throws.
        if (file != null && file.exists()) {
            Uri uri = FileProvider.getUriForFile(context, getReactApplicationContext().getPackageName() + ".sharefileProvider", file);
            // Read access to the URI is granted explicitly to the receiving package, because no
            // Intent carrying a grant flag is involved in this send.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        }
        return null;
    }

    // 检查支持的版本
    public boolean checkVersionValid() {
        // Compares the installed app's reported API level with a fixed minimum. It dereferences
        // api, which share has already checked to be non-null.
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }

    public boolean checkAndroidNotBelowR() {
        // True only on API level 30 (Android 11) and above.
        // Both this and checkVersionValid must pass before sendImageToWeiXinOs11 is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * session, none and any unknown code all fall through to WXSceneSession, so for example a code
     * of 99 sends to a chat.
     */
    private int getScene(int scene) {
        if (scene == HKShareScene.HKShareSceneTimeline.getCode()) {
            return SendMessageToWX.Req.WXSceneTimeline;
        } else if (scene == HKShareScene.HKShareSceneFavorite.getCode()) {
            return SendMessageToWX.Req.WXSceneFavorite;
        }
        return SendMessageToWX.Req.WXSceneSession;
    }

    /**
     * Encodes the bitmap as PNG, where the quality value of 100 has no effect because PNG is
     * lossless. Recycling after compress is possible because the bytes are already in the stream,
     * but with needRecycle true the caller must not touch bmp again.
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //********************************企业微信********************************//
    private IWWAPI wwapi;
    /**
     * Saved at registration and copied into every Work Wechat message as appId, while wwagentId
     * becomes agentId. Either may be null.
     */
    private String wwcorpId;
    private String wwagentId;

    /**
     * corpId and agentId are stored before the client is created, so they stay set even when
     * registerApp fails.
     */
    @ReactMethod
    public void registerWorkWechat(@NonNull String appId, @Nullable String corpId, @Nullable String agentId, @NonNull Promise promise) {
        wwcorpId = corpId;
        wwagentId = agentId;
        wwapi = WWAPIFactory.createWWAPI(reactContext);
        if (wwapi.registerApp(appId)) {
            promise.resolve(null);
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "注册App失败");
        }
    }

    /**
     * Handles webpage, image and text. Every message carries the package name, the app label
     * resolved from labelRes, and the ids saved at registration. Video, mini program and unknown
     * types return false.
     */
    private boolean shareToWorkWechat(@NonNull ReadableMap params, int scene) {
        int type = params.getInt("type");

        if (type == HKShareObjectType.HKShareObjectTypeWebpage.getCode()) {
            WWMediaLink link = new WWMediaLink();
            link.webpageUrl = params.getString("webpageUrl");
            link.title = params.getString("title");
            link.description = params.getString("description");
            if (params.hasKey("thumbData") && !params.isNull("thumbData")) {
                String imgData = params.getString("thumbData");
                link.thumbData = Base64.decode(imgData, Base64.DEFAULT);
            }
            link.appPkg = reactContext.getPackageName();
            link.appName = reactContext.getString(reactContext.getApplicationInfo().labelRes);
            link.appId = wwcorpId;
            link.agentId = wwagentId;

            return wwapi.sendMessage(link);
        } else if (type == HKShareObjectType.HKShareObjectTypeImage.getCode()) {
            WWMediaImage image = new WWMediaImage();
            // The image is passed as the path string, with none of the content URI conversion done
            // on the Wechat path.
            image.filePath = params.getString("path");
            image.appPkg = reactContext.getPackageName();
            image.appName = reactContext.getString(reactContext.getApplicationInfo().labelRes);
            image.appId = wwcorpId;
            image.agentId = wwagentId;
            return wwapi.sendMessage(image);
        } else if (type == HKShareObjectType.HKShareObjectTypeText.getCode()) {
            WWMediaText text = new WWMediaText();
            text.text = params.getString("text");
            text.appPkg = reactContext.getPackageName();
            text.appName = reactContext.getString(reactContext.getApplicationInfo().labelRes);
            text.appId = wwcorpId;
            text.agentId = wwagentId;
            return wwapi.sendMessage(text);
        }
        return false;
    }

    //********************************钉钉********************************//
    private IDDShareApi ddapi;

    /**
     * This client is created with getCurrentActivity() instead of reactContext, unlike the other
     * two clients.
     */
    @ReactMethod
    public void registerDingding(@NonNull String appId, @NonNull Promise promise) {
        ddapi = DDShareApiFactory.createDDShareApi(getCurrentActivity(), appId, false);
        if (ddapi.registerApp(appId)) {
            promise.resolve(null);
        } else {
            promise.reject(Integer.toString(HKShareErrCode.HKShareErrCodeFailed.getCode()), "注册App失败");
        }
    }

    /**
     * Only webpage shares are built, and every other type returns false, which share turns into
     * the failed rejection.
     */
    private boolean shareToDingding(@NonNull ReadableMap params, int scene) {
        int type = params.getInt("type");

        if (type == HKShareObjectType.HKShareObjectTypeWebpage.getCode()) {
            DDWebpageMessage webpage = new DDWebpageMessage();
            webpage.mUrl = params.getString("webpageUrl");

            DDMediaMessage msg = new DDMediaMessage();
            msg.mMediaObject = webpage;
            msg.mTitle = params.getString("title");
            // Dingding has no separate description field here, so the description text becomes
            // mContent.
            msg.mContent = params.getString("description");
            if (params.hasKey("thumbData") && !params.isNull("thumbData")) {
                String imgData = params.getString("thumbData");
                msg.mThumbData = Base64.decode(imgData, Base64.DEFAULT);
            }

            SendMessageToDD.Req req = new SendMessageToDD.Req();
            req.mMediaMessage = msg;
            return ddapi.sendReq(req);
        }
        return false;
    }
}
