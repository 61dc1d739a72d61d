package com.valvivia.sdk.wechat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.JsSide;
import org.cocos2dx.javascript.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKTest {
    /**
     * A complete log-in request, reused where any accepted request will do.
     */
    private static final String LOG_IN = "{\"type\":1,\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}";
    /**
     * Common head of share requests, left open after its trailing comma: each use appends
     * thumbImagePath, mediaType and the media field, then closes the brace.
     */
    private static final String SHARE = "{\"type\":2,\"scene\":1,\"transaction\":\"t1\",\"title\":\"T\",\"description\":\"D\",";
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // got is static, so without clearing it the single-answer check in assertAnswer would also
        // see the answers from earlier tests.
        JsSide.got.clear();
        // Registers the WeChat package and clears recorded mini-program launches before
        // AppActivity.onCreate runs WeChatSDK.initialize.
        WeChatApp.install();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Returns the last item that reached WeChat; throws if nothing did, since get(-1) is out of
     * range.
     */
    private static Object received() throws Exception {
        List<Object> got = WeChatApp.receive();
        return got.get(got.size() - 1);
    }

    private static WXMediaMessage shared() throws Exception {
        return ((SendMessageToWX.Req) received()).message;
    }

    /**
     * Passes only when exactly one answer was recorded, it starts with the given call prefix such
     * as "nativeOnResp(2, ", and it contains every field text; the whole log is the failure
     * message.
     */
    private static void assertAnswer(String call, String... fields) {
        String got = JsSide.got.toString();
        assertTrue(got, JsSide.got.size() == 1 && got.startsWith("[" + call));
        for (String field : fields) {
            assertTrue(got, got.contains(field));
        }
    }

    /**
     * decodeByteArray gives null for bytes it cannot decode, so this throws rather than returning
     * a width.
     */
    private static int width(byte[] picture) {
        return BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth();
    }

    /**
     * Writes a size by size PNG of random opaque pixels to a new temp file and returns its path.
     */
    private static String picture(int size) throws Exception {
        File file = File.createTempFile("picture", ".png");
        Start.picture(file, size);
        return file.getPath();
    }

    @Test
    public void startAndIsWeChatThere() {
        assertSame(activity, AppActivity.app);
        assertTrue(WeChatSDK.isWXAppInstalled());
        assertEquals(Build.SDK_INT, WeChatSDK.getWXAppSupportAPI());
        assertTrue(WeChatSDK.isWXAppSupportAPI());
        // With the package gone, WeChat reads as absent and its supported API as 0.
        shadowOf(activity.getPackageManager()).removePackage(WeChatApp.PACKAGE);
        assertFalse(WeChatSDK.isWXAppInstalled());
        assertEquals(0, WeChatSDK.getWXAppSupportAPI());
        assertFalse(WeChatSDK.isWXAppSupportAPI());
    }

    @Test
    public void registerApp() throws Exception {
        // Registration shows up as a broadcast whose content carries the appid.
        assertTrue(WeChatSDK.registerApp("wx1"));
        assertEquals(asList("registerApp wx1"), WeChatApp.receive());
    }

    @Test
    public void openWXApp() throws Exception {
        assertTrue(WeChatSDK.openWXApp());
        assertEquals(asList("open WeChat"), WeChatApp.receive());
    }

    @Test
    public void logIn() throws Exception {
        assertTrue(WeChatSDK.sendReq(LOG_IN));
        SendAuth.Req req = (SendAuth.Req) received();
        assertEquals("snsapi_userinfo s1", req.scope + " " + req.state);
        // The state s1 sent with the request comes back in the cancel answer.
        assertAnswer("nativeOnResp(1, ", "\"errCode\":-2", "\"state\":\"s1\"");
    }

    @Test
    public void shareTextWithThumbAndOptionalFields() throws Exception {
        assertTrue(WeChatSDK.sendReq(SHARE + "\"thumbImagePath\":\"" + picture(1200) + "\",\"mediaType\":1,\"text\":\"hi\","
                + "\"mediaTagName\":\"tag\",\"messageAction\":\"act\",\"messageExt\":\"ext\"}"));
        SendMessageToWX.Req req = (SendMessageToWX.Req) received();
        WXMediaMessage message = req.message;
        assertEquals("1 T D hi tag act ext", req.scene + " " + message.title + " " + message.description + " "
                + ((WXTextObject) message.mediaObject).text + " " + message.mediaTagName + " " + message.messageAction
                + " " + message.messageExt);
        // The 1200-pixel picture must arrive as a 600-pixel-wide thumbnail within the 32 KB thumb
        // limit.
        assertEquals(600, width(message.thumbData));
        assertTrue(message.thumbData.length <= 32 * 1024);
        assertAnswer("nativeOnResp(2, ", "\"transaction\":\"t1\"");
    }

    @Test
    public void shareImageUrlAndFileWithoutThumb() throws Exception {
        String image = picture(8);
        // A thumb path that names no file leaves thumbData null but does not stop the share.
        String share = SHARE + "\"thumbImagePath\":\"/missing.png\",\"mediaType\":";
        assertTrue(WeChatSDK.sendReq(share + "2,\"imagePath\":\"" + image + "\"}"));
        WXMediaMessage message = shared();
        assertNull(message.thumbData);
        assertTrue(message.mediaObject instanceof WXImageObject);
        // mediaType 5 carries url as a web page, and mediaType 6 below keeps filePath as given.
        assertTrue(WeChatSDK.sendReq(share + "5,\"url\":\"https://example.com/a\"}"));
        assertEquals("https://example.com/a", ((WXWebpageObject) shared().mediaObject).webpageUrl);
        assertTrue(WeChatSDK.sendReq(share + "6,\"filePath\":\"" + image + "\"}"));
        assertEquals(image, ((WXFileObject) shared().mediaObject).filePath);
    }

    @Test
    public void payIsAnsweredUnpaid() throws Exception {
        // Every pay field must reach WeChat unchanged.
        assertTrue(WeChatSDK.sendReq("{\"type\":5,\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pp1\","
                + "\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}"));
        PayReq req = (PayReq) received();
        assertEquals("wx1 p1 pp1 Sign=WXPay n1 1700000000 s1", req.appId + " " + req.partnerId + " " + req.prepayId + " "
                + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);
        assertAnswer("nativeOnResp(5, ", "\"errCode\":-2");
    }

    @Test
    public void openMiniProgram() throws Exception {
        assertTrue(WeChatSDK.sendReq("{\"type\":19,\"userName\":\"gh_1\",\"path\":\"pages/index\"}"));
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) received();
        assertEquals("gh_1 pages/index 0", req.userName + " " + req.path + " " + req.miniprogramType);
        assertAnswer("nativeOnResp(19, ", "\"errCode\":-2");
    }

    @Test
    public void badRequestsReachNothing() throws Exception {
        // Truncated JSON, no type, type 3, unknown mediaType 9, and an image share whose image
        // file is missing: each must return false and send nothing.
        for (String bad : new String[]{"{\"type\":", "{\"scope\":\"s\"}", "{\"type\":3}",
                SHARE + "\"thumbImagePath\":\"\",\"mediaType\":9,\"text\":\"hi\"}",
                SHARE + "\"thumbImagePath\":\"\",\"mediaType\":2,\"imagePath\":\"/missing.png\"}"}) {
            assertFalse(bad, WeChatSDK.sendReq(bad));
        }
        assertEquals(asList(), WeChatApp.receive());
    }

    @Test
    public void imageLimits() throws Exception {
        // Accepted ranges as checked here: image limit 1 to 10 MB, thumb limit 1 to 32 KB, both
        // ends inclusive.
        assertFalse(WeChatSDK.setMaxFileSizeOfImage(0));
        assertFalse(WeChatSDK.setMaxFileSizeOfImage(10 * 1024 * 1024 + 1));
        assertFalse(WeChatSDK.setMaxFileSizeOfThumbImage(0));
        assertFalse(WeChatSDK.setMaxFileSizeOfThumbImage(32 * 1024 + 1));
        assertTrue(WeChatSDK.setMaxFileSizeOfThumbImage(32 * 1024));
        // An empty path and a path to no file both give null.
        assertNull(WeChatSDK.getImage("", 1000));
        assertNull(WeChatSDK.getImage("/missing.png", 1000));
        // A 1000-byte limit forces the 300-pixel picture to be shrunk before it is shared.
        assertTrue(WeChatSDK.setMaxFileSizeOfImage(1000));
        try {
            assertTrue(WeChatSDK.sendReq(SHARE + "\"thumbImagePath\":\"\",\"mediaType\":2,\"imagePath\":\"" + picture(300) + "\"}"));
            assertTrue(width(((WXImageObject) shared().mediaObject).imageData) < 300);
        } finally {
            // The limit is static, so it goes back to 10 MB even when an assertion fails, leaving
            // later tests unaffected.
            assertTrue(WeChatSDK.setMaxFileSizeOfImage(10 * 1024 * 1024));
        }
    }

    @Test
    public void shareTheLog() throws Exception {
        // WxShareLog zips this folder into YHSSS.zip beside it and shares that file to scene 0,
        // titled with the zip name.
        File dir = new File(activity.getFilesDir(), "YHLog/YHSSS");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "a.log").toPath(), "a".getBytes());
        WeChatSDK.getInstance().WxShareLog();
        SendMessageToWX.Req req = (SendMessageToWX.Req) received();
        assertEquals("0 YHSSS.zip", req.scene + " " + req.message.title);
        String zip = ((WXFileObject) req.message.mediaObject).filePath;
        assertEquals(new File(dir.getParent(), "YHSSS.zip").getPath(), zip);
        try (ZipFile entries = new ZipFile(zip)) {
            // Only the one log file may be packed.
            assertEquals("[a.log]", Collections.list(entries.entries()).toString());
        }
    }

    @Test
    public void requestFromWeChat() throws Exception {
        // A message handed over from WeChat reaches the JS side as nativeOnReq type 4 with its
        // messageExt.
        WeChatApp.fromWeChat("ext1");
        assertAnswer("nativeOnReq(4, ", "\"messageExt\":\"ext1\"");
    }

    @Test
    public void detachReleasesTheApi() throws Exception {
        // After detach, sendReq returns false and nothing reaches WeChat.
        WeChatSDK.detach();
        assertFalse(WeChatSDK.sendReq(LOG_IN));
        assertEquals(asList(), WeChatApp.receive());
    }
}
