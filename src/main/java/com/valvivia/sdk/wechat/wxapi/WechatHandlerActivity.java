/*
 * Takes WeChat's answers: on creation it passes its launch intent to the WeChatSDK singleton,
 * which serves as the handler too, then finishes at once.
 */
package com.valvivia.sdk.wechat.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.valvivia.sdk.wechat.WeChatSDK;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatSDK.getInstance().handleIntent(getIntent(), WeChatSDK.getInstance());
        finish();
    }
}
