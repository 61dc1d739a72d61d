/*
 * The game's main activity: on creation it stores itself in the static app field, then initializes
 * WeChatSDK with itself.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.valvivia.sdk.wechat.WeChatSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        WeChatSDK.initialize(this);
    }
}
