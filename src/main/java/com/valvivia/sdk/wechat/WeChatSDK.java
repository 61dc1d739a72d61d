/*
 * Bridges native game code to the WeChat Open SDK. The game passes a JSON string to sendReq, which
 * reads its "type" field and builds an auth, share-message, payment or mini-program request, then
 * sends it through the shared static IWXAPI handle. initialize must run before any call that uses
 * that handle. Share messages are filled in steps: title and description first, then the
 * thumbnail, then a media object from a method chosen by reflection from "mediaType". Images are
 * shrunk to a byte budget by a binary search over JPEG quality, and the chosen quality is left in
 * a static field that later encoding reuses. Requests and replies from WeChat arrive through onReq
 * and onResp, are turned into JSON by Gson, and are passed to native code on the GL thread.
 */
package com.valvivia.sdk.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvivia.qpgame.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import org.cocos2dx.javascript.AppActivity;

/**
 * The single instance serves as the IWXAPIEventHandler and as the class handle for reflective
 * dispatch; the rest of the state is static.
 */
public class WeChatSDK implements IWXAPIEventHandler {
    private static final String TAG = "WeChatSDK";

    // 微信文件和图片大小限制
    private static final int MAX_FILE_SIZE_FILE = 10 * 1024 * 1024;
    private static final int MAX_FILE_SIZE_IMAGE = 10 * 1024 * 1024;
    private static final int MAX_FILE_SIZE_THUMB_IMAGE = 32 * 1024; // 32K

    /**
     * Read by getImage to decide whether decoded images go through compressImage.
     */
    private static boolean isCompress = true;
    private static int maxFileSizeOfImage = MAX_FILE_SIZE_IMAGE;
    private static int maxFileSizeOfThumbImage = MAX_FILE_SIZE_THUMB_IMAGE;
    /**
     * Shared state: compressImage writes the last quality it tried here, and bitMapToByteArray
     * encodes with it, so a thumbnail is re-encoded at the quality the search settled on.
     */
    private static int compressQuality = 100;

    /**
     * serializeNulls makes null fields of WeChat request and response objects appear as explicit
     * nulls in the JSON sent to native code, so the native side sees a stable set of keys.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();


    private WeChatSDK() {}

    /**
     * The holder class is initialized only on the first getInstance call, which gives lazy,
     * thread-safe creation of the singleton.
     */
    public static class WeChatSDKSingletonHolder {
        private static final WeChatSDK INSTANCE = new WeChatSDK();
    }

    public static final WeChatSDK getInstance() {
        return WeChatSDKSingletonHolder.INSTANCE;
    }

    /**
     * Native callbacks receive the WeChat command type and the Gson JSON of the whole response or
     * request object.
     */
    public static native void nativeOnResp(int type, String respJsonStr);
    public static native void nativeOnReq(int type, String reqJsonStr);

    /**
     * Null until initialize runs; every method that calls through it throws NullPointerException
     * before then.
     */
    private static IWXAPI wx_api = null;

    private static void LogException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Encodes as JPEG at the shared compressQuality rather than a fixed value; returns null for a
     * null bitmap.
     */
    private static byte[] bitMapToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, output);
        // After recycling, the caller must not use the bitmap again; only the returned bytes stay
        // valid.
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            LogException(e);
        }
        return result;
    }

    /**
     * An empty type gives the bare millisecond timestamp, and "file" gives "file" followed by
     * those digits. A null type throws, because equals is called on it.
     */
    public static String buildTransaction(final String type) {
        return type.equals("") ?
                String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    /**
     * Returns the bitmap unchanged if JPEG at quality 100 already fits maxFileSize. Otherwise it
     * binary-searches quality and decodes the last attempt, subsampling it further if it is still
     * too big. Returns null on null input or on any exception.
     */
    private static Bitmap compressImage(Bitmap bm, int maxFileSize) {
        if (bm == null) {
            return null;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reset so a bitmap that fits at once leaves quality 100 for bitMapToByteArray.
            compressQuality = 100;
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            Log.d(TAG, String.format("quality:%d,  %d", 100, baos.size()));
            if (baos.size() <= maxFileSize) {
                return bm;
            }

            // 二分法压缩
            int min = 0;
            int max = 100;
            int compress_quality;

            // Six halvings of the 0..100 range. Starting from min 0 and max 100, the first try is
            // 50; if that is too big, the next is 25; if 25 lands under 90% of the budget, the
            // next is 37.
            for (int i = 0; i < 6; i++) {
                compressQuality = compress_quality = (min + max) / 2;
                baos.reset();
                bm.compress(Bitmap.CompressFormat.JPEG, compress_quality, baos);
                if (baos.size() > maxFileSize) {
                    // 压的还不够
                    max = compress_quality;
                } else if (baos.size() < maxFileSize * 0.9) {
                    min = compress_quality;
                } else {
                    break;
                }
            }

            // baos holds the bytes of the last quality tried, which may still be over the budget
            // if the last step was a "too big" one.
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            bm = BitmapFactory.decodeStream(isBm, null, null);

            if (baos.size() <= maxFileSize) {
                return bm;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample factor is based on the square root because it divides both width and
                // height. For example, an encoding four times the budget gives sqrt(4) = 2, which
                // halves each side and keeps about a quarter of the pixels.
                options.inSampleSize = (int)Math.ceil(Math.sqrt((double)baos.size() / maxFileSize));
                // the first decode consumed the stream; rewind before decoding again
                isBm.reset();
                bm = BitmapFactory.decodeStream(isBm, null, options);
                return bm;
            }

        } catch (Exception e) {
            LogException(e);
            return null;
        }
    }

    public static void detach() {
        wx_api.detach();
    }

    /**
     * Title and description are required; a missing key makes get return null, and the exception
     * is caught, giving false. A thumbnail failure also aborts.
     */
    private static boolean fillMessageBaseInfoOfReq(
            final  SendMessageToWX.Req req, final JsonObject body) {
        if (body == null) {
            Log.i(TAG, "sendReq: fillMessageBaseInfoOfReq failed");
            return false;
        }

        try {
            req.message.title = body.get("title").getAsString();
            req.message.description = body.get("description").getAsString();
            if (!fillMessageThumbImageOfReq(req, body)) {
                Log.i(TAG, "sendReq: fillMessageThumbImageOfReq failed");
                return false;
            }

            // Each optional field is copied only when present as a primitive, so a JSON object or
            // null there is ignored rather than failing.
            if ( body.has("mediaTagName") &&
                    body.get("mediaTagName").isJsonPrimitive()) {
                req.message.mediaTagName = body.get("mediaTagName").getAsString();
            }

            if ( body.has("messageAction") &&
                    body.get("messageAction").isJsonPrimitive()) {
                req.message.messageAction = body.get("messageAction").getAsString();
            }

            if ( body.has("messageExt") &&
                    body.get("messageExt").isJsonPrimitive()) {
                req.message.messageExt = body.get("messageExt").getAsString();
            }
            return true;
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    /**
     * The mediaType_N methods are found by name in fillMessageReq, so renaming one breaks that
     * media type. A missing key raises NullPointerException rather than JsonSyntaxException; it
     * escapes here and is caught by fillMessageReq's handler.
     */
    private static boolean fillMessageMediaObjectOfReq_mediaType_1(
            final  SendMessageToWX.Req req, final JsonObject body) {
        try {
            final String text = body.get("text").getAsString();
            WXTextObject media = new  WXTextObject(text);
            req.message.mediaObject = media;
            return true;
        } catch (JsonSyntaxException e) {
            LogException(e);
            return false;
        }
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_2(
            final  SendMessageToWX.Req req, final JsonObject body) {
        try {
            final String imagePath = body.get("imagePath").getAsString();
            try {
                // Probe only: if the path cannot be opened, the share fails before any decoding.
                new FileInputStream(imagePath);
            } catch (FileNotFoundException e) {
                LogException(e);
                return false;
            }
            // Scaled to maxFileSizeOfImage, which setMaxFileSizeOfImage can lower.
            Bitmap bitmap = getImage(imagePath, maxFileSizeOfImage);
            WXImageObject media = new  WXImageObject(bitmap);
            req.message.mediaObject = media;
            return true;
        } catch (JsonSyntaxException e) {
            LogException(e);
            return false;
        }
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_5(
            final  SendMessageToWX.Req req, final JsonObject body) {
        try {
            final String url = body.get("url").getAsString();
            WXWebpageObject media = new  WXWebpageObject(url);
            req.message.mediaObject = media;
            return true;
        } catch (JsonSyntaxException ex) {
            LogException(ex);
            return false;
        }
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_6(
            final  SendMessageToWX.Req req, final JsonObject body) {
        try {
            final String filePath = body.get("filePath").getAsString();
            WXFileObject fileObject = new WXFileObject();
            // Caps the file at MAX_FILE_SIZE_FILE, the same 10 MiB limit that WxShareLog uses.
            fileObject.setContentLengthLimit(MAX_FILE_SIZE_FILE);
            fileObject.setFilePath(filePath);
            req.message.mediaObject = fileObject;
            return true;
        } catch (JsonSyntaxException e) {
            LogException(e);
            return false;
        }
    }

    /**
     * Fills scene, transaction, base info and then the media object in that order. Any missing
     * key, unsupported mediaType or exception thrown by the chosen filler ends in false.
     */
    private static boolean fillMessageReq(
            final  SendMessageToWX.Req req, final JsonObject body) {
        if (body == null) {
            return false;
        }

        try {
            req.message = new WXMediaMessage();
            // getAsInt is used, so "scene" must hold a number.
            req.scene = body.get("scene").getAsInt();
            req.transaction = body.get("transaction").getAsString();

            if (!fillMessageBaseInfoOfReq(req, body)) {
                return false;
            }

            int mediaType = body.get("mediaType").getAsInt();
            // The media type picks the method by name: 5 selects
            // fillMessageMediaObjectOfReq_mediaType_5 (a webpage), and only 1, 2, 5 and 6 exist.
            // Any other value throws NoSuchMethodException, which is caught below.
            Method fn = getInstance().getClass().getDeclaredMethod(
                    "fillMessageMediaObjectOfReq_mediaType_" + mediaType,
                    new Class[]{SendMessageToWX.Req.class, JsonObject.class}
            );
            fn.setAccessible(true);
            // The target is null because the fillers are static; an exception they throw arrives
            // wrapped in InvocationTargetException and is caught below.
            return (Boolean) fn.invoke(null, new Object[]{req, body});
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    /**
     * A missing "thumbImagePath" key makes this fail, while a path whose image cannot be loaded
     * still succeeds with no thumbnail.
     */
    private static boolean fillMessageThumbImageOfReq(
            final  SendMessageToWX.Req req, final JsonObject info) {
        if (info == null) {
            return false;
        }

        try {
            // 获取并压缩缩略图
            final String thumbImagePath = info.get("thumbImagePath").getAsString();

            Bitmap bitmap = getImage(thumbImagePath, maxFileSizeOfThumbImage);
            if (bitmap == null) {
                Log.w(TAG, "sendReq: fillMessageThumbImageOfReq thumb is null:" + thumbImagePath);
                return true;
            }

            // The bitmap is recycled here; it was produced by getImage solely for this message.
            byte[] imageData = bitMapToByteArray(bitmap, true);
            req.message.thumbData = imageData;
            return true;
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    /**
     * Returns null for a null or empty path or a file that does not exist. When isCompress is set,
     * the decoded bitmap is shrunk to maxSize bytes of JPEG, which also updates compressQuality.
     */
    public static Bitmap getImage(String path, int maxSize) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        try {
            File file = new File(path);
            boolean exist = file.exists();
            if (! exist) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "无法读取到图片" + e.getMessage());
            return null;
        }

        if (isCompress) {
            // decodeFile can return null for an unreadable image, and compressImage passes that
            // null through.
            return compressImage(BitmapFactory.decodeFile(path), maxSize);
        } else {
            return BitmapFactory.decodeFile(path);
        }
    }

    public static int getWXAppSupportAPI() {
        return wx_api.getWXAppSupportAPI();
    }

    /**
     * Creates the API handle with a null app id; registerApp supplies the id separately.
     */
    public static void initialize(Context context) {
        wx_api = WXAPIFactory.createWXAPI(context, null);
    }

    public static boolean isWXAppInstalled() {
        Log.d("WechatSDK", "start check isWXAppInstalled");
        boolean ret = wx_api.isWXAppInstalled();
        Log.d("WechatSDK", String.format("is wechat installed:%b", ret));
        return ret;
    }

    public static boolean isWXAppSupportAPI() {
        // Compares against a fixed minimum of the version code that WeChat reports.
        return getWXAppSupportAPI() >= 570425345;
    }

    public static boolean openWXApp() {
        return wx_api.openWXApp();
    }

    public static boolean registerApp(final String app_id) {
        return wx_api.registerApp(app_id);
    }

    /**
     * Both "scope" and "state" are required; a missing one is caught and gives false.
     */
    private static boolean sendAuthReq(final JsonObject body) {
        Log.i(TAG, "sendAuthReq");
        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = body.get("scope").getAsString();
            req.state = body.get("state").getAsString();
            return wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    private static boolean sendMessageReq(final JsonObject body) {
        if (body == null) {
            return false;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if (! fillMessageReq(req, body)) {
            return false;
        }

        return wx_api.sendReq(req);
    }

    /**
     * Despite the name, this only launches the release build of the mini program named by
     * "userName" at "path"; no payment fields are read.
     */
    private static boolean sendMiniprogramPay(final JsonObject body) {
        if (body == null) {
            return false;
        }

        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = body.get("userName").getAsString();
            req.path = body.get("path").getAsString();
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            return wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    /**
     * Entry point for the game side. It takes a JSON object string whose integer "type" matches a
     * ConstantsAPI command, and returns false for unparsable JSON, a non-object, a missing type or
     * an unsupported command.
     */
    public static boolean sendReq(final String body) {
        Log.i(TAG, "sendReq: " + body);
        JsonObject json;
        int type;

        try {
            json = JsonParser.parseString(body).getAsJsonObject();
            type = json.get("type").getAsInt();
        } catch(Exception e) {
            Log.i(TAG, "sendReq exeception...");
            LogException(e);
            return false;
        }
        // Only auth, share message, app payment and mini-program launch are routed; other command
        // types are logged and rejected.
        switch (type) {
            case ConstantsAPI.COMMAND_SENDAUTH: // auth

                return sendAuthReq(json);

            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // send message
                return sendMessageReq(json);

            case ConstantsAPI.COMMAND_PAY_BY_WX: // pay
                return sendWechatPayApp(json);

            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM: // launch mini program
                return sendMiniprogramPay(json);

            default:
                Log.i(TAG, "sendReq: unknown type:" + type);
                return false;
        }
    }

    /**
     * All seven payment fields are required. Nothing in this method or in sendReq catches here, so
     * a missing field throws NullPointerException out to sendReq's caller instead of returning
     * false.
     */
    private static boolean sendWechatPayApp(final JsonObject body) {
        if (body == null) {
            return false;
        }

        PayReq req = new PayReq();
        req.appId = body.get("appId").getAsString();
        req.partnerId = body.get("partnerId").getAsString();
        req.prepayId = body.get("prepayId").getAsString();
        req.packageValue = body.get("packageValue").getAsString();
        req.nonceStr = body.get("nonceStr").getAsString();
        req.timeStamp = body.get("timeStamp").getAsString();
        req.sign = body.get("sign").getAsString();
        return wx_api.sendReq(req);
    }

    /**
     * Accepts 1 byte up to 10 MiB; values outside that range leave the limit unchanged and return
     * false.
     */
    public static boolean setMaxFileSizeOfImage(final int maxSize) {
        if (maxSize > 0 && maxSize <= MAX_FILE_SIZE_IMAGE) {
            maxFileSizeOfImage = maxSize;
            return true;
        }
        return false;
    }

    /**
     * Same range rule, capped at the 32 KiB thumbnail limit.
     */
    public static boolean setMaxFileSizeOfThumbImage(final int maxSize) {
        if (maxSize > 0 && maxSize <= MAX_FILE_SIZE_THUMB_IMAGE) {
            maxFileSizeOfThumbImage = maxSize;
            return true;
        }
        return false;
    }

    /**
     * Zips the log folder and shares the archive as a file to a chat session. Mounted external
     * storage is used when available, otherwise a folder of the same name in internal app storage.
     */
    public void WxShareLog(){

        String dir = "";
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            dir = AppActivity.getContext().getExternalFilesDir("YHLog").getPath();
        }else{
            dir = AppActivity.getContext().getFilesDir().getAbsolutePath() + File.separator+"YHLog";
        }
        dir += File.separator;
        String zipfile = dir + "YHSSS.zip";
        // The shared path is built independently as dir plus "YHSSS.zip", so it must match the
        // name passed to zipFolder here.
        ZipUtil.zipFolder("YHSSS","YHSSS.zip",dir);

        WXFileObject fileObj = new WXFileObject();
        fileObj.setContentLengthLimit(MAX_FILE_SIZE_FILE);
        fileObj.setFilePath(zipfile);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObj;
        msg.title = "YHSSS.zip";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("file");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wx_api.sendReq(req);
    }


    /**
     * Called by the WeChat callback activity to feed the launching intent to the SDK, which then
     * calls onReq or onResp on the given handler.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler iwxHandler) {
        return wx_api.handleIntent(intent, iwxHandler);
    }

    /**
     * WeChat calls this outside the GL thread, so the handoff to native code is posted with
     * runOnGLThread; the request is captured final for the Runnable.
     */
    @Override
    public void onReq(final BaseReq base_req) {
        Log.v(TAG, "onReq");
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnReq(base_req.getType(), gson.toJson(base_req));
            }
        });
    }

    /**
     * Carries the result of a sendReq call, such as the auth code, the share outcome or the pay
     * result, to native code with its command type, on the GL thread.
     */
    @Override
    public void onResp(final BaseResp base_resp) {
        Log.v(TAG, "onReq");
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnResp(base_resp.getType(), gson.toJson(base_resp));
            }
        });
    }

}
