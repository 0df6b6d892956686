/*
 * Shows the outcome of a submission: a success or failure icon plus a message, both taken from the
 * "msg" and "isSuccess" intent extras. The extras are read on creation and again when an existing
 * instance receives a new intent, so the screen always reflects the latest result. The back key is
 * swallowed, and only the title back arrow or the back-home button close the screen.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.chezaixian.R;

/**
 * 显示提交结果的页面
 */
public class CommitDesActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvIcon;
    private TextView mTvmsg;
    private String mMsg;
    private boolean isSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate because updateView needs the views that initViews finds there.
        mMsg = getIntent().getStringExtra("msg");
        // A missing flag defaults to false, which shows the failure icon.
        isSuccess = getIntent().getBooleanExtra("isSuccess", false);
        updateView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMsg = intent.getStringExtra("msg");
        isSuccess = intent.getBooleanExtra("isSuccess", false);
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.commit_des_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(CommitDesActivity.this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_commit_des);
        initTitle();
        mIvIcon = (ImageView) findViewById(R.id.iv_commit_icon);
        mTvmsg = (TextView) findViewById(R.id.tv_commit_msd);
        findViewById(R.id.commit_back_home).setOnClickListener(this);
    }

    @ColorInt
    @Override
    protected int setStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.color_blue_00a0aa);
    }

    private void updateView() {
        mIvIcon.setImageResource(isSuccess ? R.drawable.ic_commit_ok : R.drawable.ic_commit_fail);
        // A missing message shows as empty text instead of leaving the previous text.
        mTvmsg.setText(mMsg == null ? "" : mMsg);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons fall through to the same finish.
            case R.id.commit_back_home:
            case R.id.iv_back: {
                finish();
            }
            break;
        }
    }

    // 屏蔽返回键，只能通过页面上的按钮离开
    @Override
    public void onBackPressed() {
    }

}
