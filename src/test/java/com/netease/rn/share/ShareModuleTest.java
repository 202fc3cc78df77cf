/*
 * Tests the HKShareManager module's sharing to WeChat, WeCom and DingTalk through fake target
 * apps. call() runs a module method, drains what JavaScript got back and appends what ShareLines
 * recorded the apps receiving, so expected lists read as the promise line followed by the app-side
 * lines. resolved() and rejected() build those lists, and each test first clears older ShareLines
 * records. wechat() installs a fake WeChat with a given supportApi value and registers it; wecom()
 * and dingtalk() install the other apps, which are then registered inside the tests.
 */
package com.netease.rn.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.react.ReactHost;
import com.netease.huke.MainActivity;
import com.netease.huke.start.ShareLines;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {

    /**
     * Params are written with single quotes, which org.json accepts when parsing; the expected
     * lines report this thumbData as 3 bytes.
     */
    private static final String WEB = "{'type':0,'webpageUrl':'https://h.com','title':'T','description':'D','thumbData':'AAEC'}";
    private static final String TEXT = "{'type':2,'text':'hi'}";

    private final ReactHost host = ReactHost.current();

    /** What JavaScript got back from the call, then what the apps received. */
    private List<String> call(String method, Object... args) {
        host.call("HKShareManager", method, args);
        List<String> lines = host.drain();
        lines.addAll(ShareLines.received());
        return lines;
    }

    private List<String> share(String params, int target, int scene) throws Exception {
        // target picks the app (1 WeChat, 2 WeCom, 3 DingTalk in these tests) and scene is passed
        // to the module as is.
        return call("share", new JSONObject(params), target, scene);
    }

    private static List<String> resolved(String method, String... received) {
        // A mutable list, because the app-side lines are appended after the promise line.
        List<String> lines = new java.util.ArrayList<>(Arrays.asList("promise HKShareManager." + method + " resolve null"));
        lines.addAll(Arrays.asList(received));
        return lines;
    }

    private static List<String> rejected(String method, String code, String message) {
        // A rejection has no app-side lines, since no app received anything.
        return Arrays.asList("promise HKShareManager." + method + " reject " + code + " " + message);
    }

    @Before
    public void forgetWhatTheAppsReceivedBefore() {
        // received() returns and clears the records, so lines left by an earlier test cannot leak
        // into this one.
        ShareLines.received();
    }

    private void wechat(String supportApi) throws Exception {
        ShareLines.wechat(supportApi);
        assertEquals(resolved("registerWechat"), call("registerWechat", "wx1", "huke"));
    }

    @Test
    public void constantsGiveTheCodesTheChecksCompare() {
        // The constants map comes back as one line, checked by substring for key and value pairs.
        String constants = call("getConstants").get(0);
        for (String code : new String[] {"shareTargetDingding\":3", "shareSceneFavorite\":3", "shareObjectTypeMiniProgram\":3",
                "shareErrCodeMiniProgramIdNotExist\":4", "wxMiniProgramTypePreview\":2"}) {
            assertTrue(constants, constants.contains(code));
        }
    }

    @Test
    public void weChatRegistersOnceInstalledThenOpensAndIsFound() throws Exception {
        // Before a fake WeChat is installed, registration rejects with code 1.
        assertEquals(rejected("registerWechat", "1", "注册App失败"), call("registerWechat", "wx1", "huke"));
        wechat("0x27000D00");
        assertEquals(resolved("isWXAppInstalled"), call("isWXAppInstalled", 1));
        assertEquals(resolved("openWechat", "WeChat received com.tencent.mm.Launcher"), call("openWechat", 1));
    }

    @Test
    public void sharesReachWeChatAsTheSdkRequestInTheirScene() throws Exception {
        wechat("0x27000D00");
        String request = "WeChat received SendMessageToWX scene=";
        // Scenes are remapped for the request: scene 2 is sent as scene=1, scene 3 as 2 and scene
        // 1 as 0; openId becomes userOpenId.
        assertEquals(resolved("share", request + "1 userOpenId=o1 title=T description=D thumbData=3 bytes WXWebpageObject webpageUrl=https://h.com"),
                share(WEB.replace("}", ",'openId':'o1'}"), 1, 2));
        assertEquals(resolved("share", request + "2 userOpenId=null title=null description=hi thumbData=null WXTextObject text=hi"),
                share(TEXT, 1, 3));
        assertEquals(resolved("share", request + "0 userOpenId=null title=V description=null thumbData=null WXVideoObject videoUrl=https://v.mp4"),
                share("{'type':4,'videoUrl':'https://v.mp4','title':'V'}", 1, 1));
        // For a mini program the id gets "@app" appended, the path gets ".html", and open type 2
        // is sent as miniprogramType=2 with disableforward=0.
        assertEquals(resolved("share", request + "0 userOpenId=null title=T description=D thumbData=3 bytes WXMiniProgramObject "
                        + "webpageUrl=https://h.com userName=gh_1@app path=pages/a.html miniprogramType=2 disableforward=0"),
                share("{'type':3,'webpageUrl':'https://h.com','miniProgramId':'gh_1','path':'pages/a','miniProgramOpenType':2,"
                        + "'title':'T','description':'D','thumbData':'AAEC'}", 1, 2));
    }

    @Test
    public void imagesReachWeChatThroughTheFileProviderOrByPath() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
        // A real 300x200 PNG is written because the module reads the image to build a thumbnail,
        // checked by the non-null thumbData below.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String params = "{'type':1,'path':'" + image.getPath() + "'}";
        wechat("0x27000D00");
        List<String> lines = share(params, 1, 1);
        // With this supportApi value the image is passed as a content URI from the
        // sharefileProvider authority, with "/root" in front of the absolute path.
        assertTrue(lines.toString(), lines.get(1).endsWith(" WXImageObject imagePath=content://com.netease.huke.sharefileProvider/root" + image.getPath()));
        assertTrue(lines.get(1), lines.get(1).contains(" thumbData=") && !lines.get(1).contains("thumbData=null"));
        // A path to a missing file rejects with code 1.
        assertEquals(rejected("share", "1", "分享失败"), share(params.replace(".png", ".gone"), 1, 1));

        // With this other supportApi value the same image is passed by its plain file path
        // instead.
        wechat("0x21020001");
        lines = share(params, 1, 1);
        assertTrue(lines.toString(), lines.get(1).endsWith(" WXImageObject imagePath=" + image.getPath()));
    }

    @Test
    public void launchWxMiniProgramAsksWeChatToOpenIt() throws Exception {
        wechat("0x27000D00");
        // Launching first opens WeChat, then sends the registered app id, the mini program id,
        // path and type; the null last argument shows up as an empty entry.
        assertEquals(resolved("launchWxMiniProgram", "WeChat received com.tencent.mm.Launcher",
                "WeChat received launchWXMiniprogram [wx1, gh_1, pages/a, 1, ]"), call("launchWxMiniProgram", "gh_1", "pages/a", 1, null));
        // An empty mini program id rejects with code 4.
        assertEquals(rejected("launchWxMiniProgram", "4", "无效的小程序ID"), call("launchWxMiniProgram", "", "pages/a", 0, null));
    }

    @Test
    public void weComGetsLinksImagesAndTextFromTheNamedApp() throws Exception {
        ShareLines.wecom("");
        // The three registration values come back in every share below as registeredAppId, appId
        // and agentId.
        assertEquals(resolved("registerWorkWechat"), call("registerWorkWechat", "ww1", "corp", "agent"));
        assertEquals(resolved("openWechat", "WeCom received com.tencent.wework.Launcher"), call("openWechat", 2));
        String from = "WeCom received android.intent.action.SEND agentId=agent appId=corp appName=Huke appPkg=com.netease.huke ";
        assertEquals(resolved("share", from + "description=D registeredAppId=ww1 thumbData=3 bytes title=T type=WWMediaLink webpageUrl=https://h.com"),
                share(WEB, 2, 0));
        assertEquals(resolved("share", from + "filePath=/p.png registeredAppId=ww1 type=WWMediaImage"), share("{'type':1,'path':'/p.png'}", 2, 0));
        assertEquals(resolved("share", from + "registeredAppId=ww1 text=hi type=WWMediaText"), share(TEXT, 2, 0));
    }

    @Test
    public void dingTalkGetsWebPages() throws Exception {
        // DingTalk sharing runs with a started MainActivity, set up here before anything is
        // registered.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShareLines.dingtalk("");
        assertEquals(resolved("registerDingding"), call("registerDingding", "dd1"));
        assertEquals(resolved("share", "DingTalk received android.intent.action.SEND mContent=D mThumbData=3 bytes mTitle=T mUrl=https://h.com registeredAppId=dd1"),
                share(WEB, 3, 0));
    }

    @Test
    public void sharesWithoutRegistrationOrTheAppAreRejected() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Shares without registration reject with code 1.
        assertEquals(rejected("share", "1", "打开微信失败"), share(TEXT, 1, 1));
        assertEquals(rejected("share", "1", "打开企业微信失败"), share(TEXT, 2, 0));
        call("registerWechat", "wx1", "huke");
        call("registerWorkWechat", "ww1", "corp", "agent");
        call("registerDingding", "dd1");
        // Once registered but with no fake apps installed, each target rejects with code 3
        // instead.
        assertEquals(rejected("share", "3", "未安装微信应用"), share(TEXT, 1, 1));
        assertEquals(rejected("openWechat", "3", "未安装企业微信应用"), call("openWechat", 2));
        assertEquals(rejected("share", "3", "未安装钉钉应用"), share(WEB, 3, 0));
    }

    @Test
    public void unsupportedScenesTargetsTypesAndMiniProgramsWithoutIdAreRejected() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        wechat("0x27000D00");
        ShareLines.wecom("");
        ShareLines.dingtalk("");
        call("registerWorkWechat", "ww1", "corp", "agent");
        call("registerDingding", "dd1");
        // Text to WeChat scene 0 and to target 0 are both refused with code 2, while a mini
        // program with an empty id, a video to WeCom and text to DingTalk fail with code 1.
        assertEquals(rejected("share", "2", "暂不支持该分享"), share(TEXT, 1, 0));
        assertEquals(rejected("share", "2", "暂不支持该分享"), share(TEXT, 0, 1));
        assertEquals(rejected("share", "1", "分享失败"), share("{'type':3,'webpageUrl':'https://h.com','miniProgramId':''}", 1, 1));
        assertEquals(rejected("share", "1", "分享失败"), share("{'type':4,'videoUrl':'https://v.mp4'}", 2, 0));
        assertEquals(rejected("share", "1", "分享失败"), share(TEXT, 3, 0));
    }
}
