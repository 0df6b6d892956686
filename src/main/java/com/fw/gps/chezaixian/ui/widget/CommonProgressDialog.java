/*
 * Shows a full-screen progress dialog with one line of text over a background that fades in on
 * start and fades out before the dialog really closes. Each constructor inflates the layout and
 * shows the dialog at once, and show reapplies the stored text. dismissDialog can attach a handler
 * so that a message is sent once the fade-out ends. Tapping the background dismisses the dialog
 * only when cancelable is set.
 */
package com.fw.gps.chezaixian.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.fw.gps.chezaixian.R;

/**
 * 自定义进度条<br>
 * 可以进行背景的渐变动画，默认没有标题，<br>
 * 提示语可以进行定制
 *
 */
public class CommonProgressDialog extends Dialog
{
    private View dialogBg;
    private TextView tvContent;
    /**
     * Set only by dismissDialog; together with whatMsg it selects the message sent when the
     * fade-out ends.
     */
    private Handler mHandler;
    /**
     * Zero means no message is sent, so 0 cannot be used as a message code.
     */
    private int whatMsg;
    private Context context;
    /**
     * Only the three-argument constructor and setCancelable change it, and it governs background
     * taps only.
     */
    private boolean cancelable = false;
    private String title;

    /**
     * context is stored before init because onStart and dismiss load animations from it; init runs
     * before show because show writes to tvContent.
     */
    public CommonProgressDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
        init();
        show();
    }

    public CommonProgressDialog(Context context)
    {
        this(context, R.style.dialog);
    }

    public CommonProgressDialog(Context context,boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        this.context = context;
        this.cancelable = cancelable;
        init();
        show();
    }

    public CommonProgressDialog(Context context, String title)
    {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        init();
        show();
    }

    @Override
    public void show()
    {
        super.show();
        // title stays null unless the String constructor or setContent set it; null blanks the
        // text.
        tvContent.setText(title);
    }

    private void init()
    {
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置主布局
        setContentView(R.layout.dialog_progress);
        // 背景界面，通过动画渐亮
        dialogBg = findViewById(R.id.dialogBg);
        tvContent = (TextView) findViewById(R.id.tvContent);

        // 背景可点击让Dialog消失
        findViewById(R.id.dialogBg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cancelable)
                {
                    dismiss();
                }
            }
        });
    }

    /**
     * 在这里面startAnimation才有效果
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // 创建时背景就开始渐亮
        dialogBg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    /**
     * 消失前调用该方法，需要一个handler和一个Message.what
     *
     * @param handler 用作在消失后发送消息
     * @param what 用作在消失后发送消息的标志
     */
    public void dismissDialog(Handler handler, int what)
    {
        // These fields stay set afterwards, so a later plain dismiss also sends the message.
        mHandler = handler;
        whatMsg = what;
        dismiss();
    }

    @Override
    public void dismiss()
    {
        // When the host activity is finishing or being recreated, the dialog closes at once, with
        // no fade-out and no handler message.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations()))
        {
            super.dismiss();
            return;
        }
        // 销毁时背景就变成透明
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // Unless the owner is finishing or being recreated, the real dismissal is deferred to the
        // end of the fade-out. Until then the dialog is still showing.
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                dialogBg.setVisibility(View.INVISIBLE);
                // For example, dismissDialog(h, 5) leads to h receiving a Message with what 5 just
                // before the dialog closes.
                if (mHandler != null && whatMsg != 0)
                {
                    Message msg = new Message();
                    msg.what = whatMsg;
                    mHandler.sendMessage(msg);
                }
                CommonProgressDialog.super.dismiss();
            }
        });
        dialogBg.startAnimation(anim);
    }

    public void setContent(String str)
    {
        title = str;
        tvContent.setText(str);
    }

    public void setContent(int strId)
    {
        // The resolved string is stored so that a later show keeps this text rather than the old
        // title.
        title = context.getString(strId);
        tvContent.setText(strId);
    }

    @Override
    public void setCancelable(boolean flag)
    {
        // Only the local flag changes; super.setCancelable is not called, so the Dialog's own
        // back-key cancel setting is left as it was.
        cancelable = flag;
    }
}
