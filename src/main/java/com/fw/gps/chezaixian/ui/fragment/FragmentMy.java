/*
 * Builds a "My" page from a title bar, the user name taken from AppData and five rows (offline
 * map, photo path, password, about, exit), each filled with its own text and icon. Tapping a row
 * opens the matching activity, or, for exit, a confirmation dialog that sends the host back to
 * login. Only the photo row uses request code 1, and onActivityResult stores the camera path that
 * comes back under that code into AppData.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.by.activity.CameraPathSettings;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.AboutActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.chezaixian.ui.activity.ModifyPasswordActivity;
import com.fw.gps.chezaixian.ui.activity.OfflineMapActivity;
import com.fw.gps.util.AppData;

public class FragmentMy extends BaseFragment implements View.OnClickListener
{

    @Override
    protected void initViews()
    {
        // Every row, and the title bar, reuses the ids tv_titile and iv_icon, so each lookup goes
        // through its parent view first; a lookup on the whole layout would reach only one of
        // them.
        setContentView(R.layout.fragment_my);
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.main_menu_my);
        ((TextView) findViewById(R.id.tv_user_name)).setText(AppData.GetInstance(getContext()).getTitle());
        ((ImageView) findViewById(R.id.iv_user_icon)).setImageResource(R.drawable.ic_user_default);
        ((TextView) findViewById(R.id.rl_map).findViewById(R.id.tv_titile)).setText(R.string.my_map);
        ((TextView) findViewById(R.id.rl_photo).findViewById(R.id.tv_titile)).setText(R.string.my_photo);
        ((TextView) findViewById(R.id.rl_password).findViewById(R.id.tv_titile)).setText(R.string.my_password);
        ((TextView) findViewById(R.id.rl_about).findViewById(R.id.tv_titile)).setText(R.string.my_about);
        ((TextView) findViewById(R.id.rl_exit).findViewById(R.id.tv_titile)).setText(R.string.my_exit);
        ((ImageView) findViewById(R.id.rl_map).findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_my_map);
        ((ImageView) findViewById(R.id.rl_photo).findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_my_photo);
        ((ImageView) findViewById(R.id.rl_password).findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_my_password);
        ((ImageView) findViewById(R.id.rl_about).findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_my_about);
        ((ImageView) findViewById(R.id.rl_exit).findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_exit);
        // Each icon is made visible here, whatever visibility the row layout gives iv_icon by
        // default.
        findViewById(R.id.rl_map).findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_photo).findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_password).findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_about).findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_exit).findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);

        // All five rows share this fragment as listener and are told apart by view id in onClick.
        findViewById(R.id.rl_map).setOnClickListener(this);
        findViewById(R.id.rl_photo).setOnClickListener(this);
        findViewById(R.id.rl_password).setOnClickListener(this);
        findViewById(R.id.rl_about).setOnClickListener(this);
        findViewById(R.id.rl_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_map:{
                // Request code 0 marks results this fragment ignores; only code 1 is acted on in
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(), OfflineMapActivity.class), 0);
            }
            break;
            // Request code 1 is the one onActivityResult checks to save the chosen camera path.
            case R.id.rl_photo:{
                // CameraPathSettings returns the chosen folder with result code 0, as to Main.
                startActivityForResult(new Intent(getActivity(), CameraPathSettings.class), 1);

            }
            break;
            case R.id.rl_password:{
                startActivityForResult(new Intent(getActivity(), ModifyPasswordActivity.class), 0);
            }break;
            case R.id.rl_about:{
                startActivityForResult(new Intent(getActivity(), AboutActivity.class), 0);
            }break;
            case R.id.rl_exit:{
                // Exit asks for confirmation first; cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.my_exit)).setMessage(getString(R.string.exit_hint))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // getActivity may be null if the fragment is no longer attached
                                // when the button is pressed; the cast requires the host to be
                                // MainActivity.
                                if (getActivity()!=null){

                                    ((MainActivity)getActivity()).startLogin();
                                }

                            }
                        });
                builder.create();
                builder.show();
            }break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any return from request 1 carrying a
        // CAMERA_PATH_SETTINGS string is saved, while a null intent or a missing extra changes
        // nothing.
        if (requestCode == 1 && data != null && data.getStringExtra("CAMERA_PATH_SETTINGS") != null)
        {
            AppData.GetInstance(mContext).setCameraPath(data.getStringExtra("CAMERA_PATH_SETTINGS"));
            Toast.makeText(mContext, "拍照路径设置成功！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Left empty; this page handles no messages.
     */
    @Override
    public void handMessage(Message msg)
    {

    }
}
