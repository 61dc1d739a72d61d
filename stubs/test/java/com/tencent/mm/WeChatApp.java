// Stand-in for the WeChat app (com.tencent.mm) on the Robolectric device: the package, signature, version, entries
// and provider the OpenSDK uses. receive() answers each request with the user's refusal (errCode -2): it never pays.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPackageManager;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final List<BaseReq> launches = new ArrayList<>();

    public static void install() throws Exception {
        launches.clear();
        Application app = RuntimeEnvironment.getApplication();
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addActivityIfNotPresent(new ComponentName(PACKAGE, MMessageActV2.MM_MSG_ENTRY_CLASS_NAME));
        packages.addActivityIfNotPresent(new ComponentName(PACKAGE, PACKAGE + ".PayEntry"));
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        shadowOf(app).checkActivities(true);
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
                new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                        WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
                        launch.userName = args[1];
                        launch.path = args[2];
                        launch.miniprogramType = Integer.parseInt(args[3]);
                        launches.add(launch);
                    }

                    @Override
                    public void close() {
                    }
                });
    }

    /** What reached WeChat since the last call: "registerApp <appId>", "open WeChat" or a request, each answered. */
    public static List<Object> receive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> received = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            received.add("registerApp " + Uri.parse(broadcast.getStringExtra("_mmessage_content")).getQueryParameter("appid"));
        }
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Bundle request = intent.getExtras();
            int type = request == null ? 0 : request.getInt("_wxapi_command_type");
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Req auth = new SendAuth.Req(request);
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.state = auth.state;
                received.add(answer(auth, resp));
            } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                received.add(answer(new SendMessageToWX.Req(request), new SendMessageToWX.Resp()));
            } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                PayReq pay = new PayReq();
                pay.fromBundle(request);
                received.add(answer(pay, new PayResp()));
            } else {
                received.add("open WeChat");
            }
        }
        for (BaseReq launch : launches) {
            received.add(answer(launch, new WXLaunchMiniProgram.Resp()));
        }
        launches.clear();
        return received;
    }

    private static BaseReq answer(BaseReq req, BaseResp resp) throws Exception {
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        send(bundle, req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        return req;
    }

    /** WeChat hands the game a message's messageExt, as when a user taps a message the game shared. */
    public static void fromWeChat(String messageExt) throws Exception {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = messageExt;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        send(bundle, ".wxapi.WXEntryActivity");
    }

    private static void send(Bundle bundle, String entry) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        args.launchMode = 0;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // On a device Android itself would start the game's entry activity for this answer; here
        // the started intent is taken off Robolectric's queue and the activity is built and run
        // through onCreate at once, so WeChatSDK and JsSide get the answer before receive() or
        // fromWeChat returns.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }
}
