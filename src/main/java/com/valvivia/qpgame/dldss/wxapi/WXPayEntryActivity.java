/*
 * WeChat's pay-result entry for this game; all handling is inherited.
 */
package com.valvivia.qpgame.dldss.wxapi;

import com.valvivia.sdk.wechat.wxapi.WechatHandlerActivity;

public class WXPayEntryActivity extends WechatHandlerActivity {
}
