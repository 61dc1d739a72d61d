// Stand-in for the game's JS side (Cocos2d-x JS, reached through jsb): a Robolectric shadow of WeChatSDK's
// native methods that records and prints each answer it is handed.
package org.cocos2dx.javascript;

import com.valvivia.sdk.wechat.WeChatSDK;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WeChatSDK.class)
public class JsSide {
    public static final List<String> got = new ArrayList<>();

    @Implementation
    protected static void nativeOnResp(int type, String respJsonStr) {
        record("nativeOnResp(" + type + ", " + respJsonStr + ")");
    }

    @Implementation
    protected static void nativeOnReq(int type, String reqJsonStr) {
        record("nativeOnReq(" + type + ", " + reqJsonStr + ")");
    }

    private static void record(String call) {
        got.add(call);
        System.out.println("JS side got " + call);
    }
}
