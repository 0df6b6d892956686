package com.fw.gps.chezaixian.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * 所有fragment的父类，如同BaseActivity之于activity：onCreateView设置mContext后调用initViews，
 * initViews里用setContentView给出fragment的根视图
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private View mContentView;

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive. It
     * lives as long as the fragment object, because MainActivity adds the same instance again.
     */
    protected MyHandler mHandler = new MyHandler(BaseFragment.this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is the activity, because dialogs and views are built with it in initViews.
        mContext = getActivity();
        mInflater = inflater;
        mContainer = container;
        mContentView = null;
        initViews();
        return mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void setContentView(int layoutResId) {
        mContentView = mInflater.inflate(layoutResId, mContainer, false);
    }

    protected View findViewById(int id) {
        return mContentView == null ? null : mContentView.findViewById(id);
    }

    protected abstract void initViews();

    protected static class MyHandler extends Handler {
        private final WeakReference<BaseFragment> mView;

        private MyHandler(BaseFragment view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseFragment view = mView.get();
            if (view != null) {
                view.handMessage(msg);
            }
        }
    }

    /**
     * Receives every message posted to mHandler while the fragment is still reachable.
     */
    public abstract void handMessage(Message msg);
}
