/*
 * Common parent of the app's activities, which fixes the startup order: status bar tint,
 * super.onCreate, _init to set mContext, the abstract initViews, then initData and handleData. It
 * also provides a single progress dialog, soft-keyboard hiding, and a Handler that forwards
 * messages to the abstract handleMessage. The Handler holds the activity only through a weak
 * reference. onDestroy drops pending messages and dismisses a showing dialog.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.widget.CommonProgressDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.vise.xsnow.log.MGLogger;

import java.lang.ref.WeakReference;

/**
 * 所有activity的父类，处理一些activity通用的逻辑
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The activity itself, set in _init; subclasses use it inside initViews, so _init must run
     * first.
     */
    protected Context mContext;
    private CommonProgressDialog mCommonProgressDialog;
    private String TAG = "BaseActivity";

    protected MyHandler mHandler = new MyHandler(BaseActivity.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any subclass calls setContentView, so the window
        // flags are in place when content is attached.
        initSystemBarTint();
        super.onCreate(savedInstanceState);
        _init();
        initViews();
        initData();
        handleData();
    }

    protected void _init() {
        mContext = BaseActivity.this;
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
        // A null token removes every pending callback and message.
        mHandler.removeCallbacksAndMessages(null);
        // mHandler is null from here on, so it must not be used by anything that runs after
        // destruction.
        mHandler = null;
        if (mCommonProgressDialog != null && mCommonProgressDialog.isShowing()) {
            mCommonProgressDialog.dismiss();
        }
    }

    /**
     * On 5.0 and later the colour is set on the window directly. On 4.4 the status bar is made
     * translucent and SystemBarTintManager paints a tinted view behind it. Older versions are left
     * untouched.
     */
    protected void initSystemBarTint() {
        Window window = getWindow();
        // Android 5.0 以上直接设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 清除透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(setStatusBarColor());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(setStatusBarColor());
        }
    }

    /**
     * Resolves the theme's colorPrimary, following references, and returns the raw data value.
     */
    public int getColorPrimary() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    /**
     * 设置状态栏颜色
     */
    @ColorInt
    protected int setStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.color_blue_00a0aa);
    }

    /**
     * Does nothing while a dialog is showing; otherwise it replaces any held dialog with a new
     * one.
     */
    protected void showProgressDialog(int strResId) {
        if (mCommonProgressDialog != null && mCommonProgressDialog.isShowing()) {
            return;
        }

        mCommonProgressDialog = new CommonProgressDialog(this, getString(strResId));
        mCommonProgressDialog.show();
    }

    /**
     * Unlike the resource variant, this one checks only whether a dialog object is held.
     * hideProgressDialog clears that field so later calls can show again.
     */
    protected void showProgressDialog(String message) {
        if (mCommonProgressDialog == null) {


            mCommonProgressDialog = new CommonProgressDialog(this, message);

            mCommonProgressDialog.show();
        }
    }
    /**
     * The field is cleared only when the dialog was showing; a dialog that is held but hidden
     * stays referenced.
     */
    protected void hideProgressDialog() {
        if (mCommonProgressDialog != null && mCommonProgressDialog.isShowing()) {
            mCommonProgressDialog.dismiss();
            mCommonProgressDialog = null;
        }
    }

    protected void hideInputMethod()
    {
        MGLogger.d(TAG + "::hideInputMethod");
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Uses the decor view's token so the keyboard can be hidden regardless of which view has
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected abstract void initViews();
    protected void initData(){};
    // 这里处理一些类似延时加载的逻辑，放到最后，可以保证初始化数据结束
    protected void handleData() {
    }
    /**
     * The weak reference lets a destroyed activity be collected even if messages are still queued;
     * a message arriving after collection is dropped.
     */
    protected static class MyHandler extends Handler {
        private final WeakReference<BaseActivity> mView;
        private MyHandler(BaseActivity view)
        {
            mView = new WeakReference<>(view);
        }
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            BaseActivity view = mView.get();
            if (view != null)
            {
                view.handleMessage(msg);
            }
        }
    }

    public abstract void handleMessage(Message msg);
}
