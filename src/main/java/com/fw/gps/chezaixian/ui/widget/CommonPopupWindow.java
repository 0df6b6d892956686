package com.fw.gps.chezaixian.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow around an inflated layout. Subclasses fill the layout in initView and attach its
 * listeners in initEvent; both run in the constructor, before the PopupWindow exists. The window
 * takes focus and is dismissed by a touch outside it or the back key.
 */
public abstract class CommonPopupWindow {
    private final View mContentView;
    private final PopupWindow mPopupWindow;

    public CommonPopupWindow(Context context, int layoutRes, int width, int height) {
        mContentView = LayoutInflater.from(context).inflate(layoutRes, null, false);
        initView();
        initEvent();
        mPopupWindow = new PopupWindow(mContentView, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    protected abstract void initView();

    protected abstract void initEvent();

    public View getContentView() {
        return mContentView;
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }
}
