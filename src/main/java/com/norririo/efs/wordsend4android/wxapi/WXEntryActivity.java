/*
 * Receives WeChat's callback intent, lets the SDK dispatch it to onResp and finishes at once;
 * onResp maps the response code to a message for MainBuyActivity.
 */
package com.norririo.efs.wordsend4android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.norririo.efs.wordsend4android.MainBuyActivity;
import com.norririo.efs.wordsend4android.MainTabsActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers a share here; the result goes on to MainBuyActivity.m_handler
 * (1 shared, 2 cancelled, 3 failed).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, MainTabsActivity.WX_APP_ID);
        // handleIntent calls onResp before finish runs.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any error code other than success or user cancel counts as failure (3).
        int what = 3;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            what = 1;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            what = 2;
        }
        MainBuyActivity.m_handler.sendEmptyMessage(what);
    }
}
