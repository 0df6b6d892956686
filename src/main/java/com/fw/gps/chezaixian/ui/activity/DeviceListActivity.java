/*
 * Shows a device list that swaps between a full-list fragment and a search-result fragment in the
 * same container. initViews installs FragmentDeviceList first. A search key of at least two
 * characters swaps in FragmentDeviceSearchList, and emptying the field brings the full list back.
 * After any swap only one of the two fragment fields is non-null, and that field decides whether
 * the next show call creates a new fragment or refreshes the current one. A 1001 result from a
 * child activity is passed back before the screen finishes.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceList;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceSearchList;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Holds the full-list fragment while it is showing; showSearchList sets this field to null.
     */
    private FragmentDeviceList mFragmentDeviceList;
    private EditText editText_Search;
    private ImageView button_search;
    /**
     * Holds the search fragment while it is showing; showAllList sets this field to null.
     */
    private FragmentDeviceSearchList mFragmentDeviceSearchList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initTitle() {
        TextView titlebar_head = (TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
        titlebar_head.setText(R.string.home_top_menu_devie);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_list);
        initTitle();
        // Clear button beside the search field, handled in onClick.
        findViewById(R.id.iv_device_search_del).setOnClickListener(this);
        editText_Search = (EditText) findViewById(R.id.editText_Search);
        button_search = (ImageView) findViewById(R.id.iv_search);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();

            }
        });
        editText_Search.setOnEditorActionListener(this);
        editText_Search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field, by deleting text or by setText(""), brings back the full
                // list. The clear button's own showAllList call therefore finds the fragment
                // already in place and only refreshes it.
                if (TextUtils.isEmpty(editText_Search.getText().toString())) {
                    showAllList();
                }
            }
        });

        mFragmentDeviceList = new FragmentDeviceList();
        // Commits at once, so the fragment is attached before any search or refresh can reach it.
        // It also avoids an exception if state is already saved. Replacing drops a list restored
        // with the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.device_list_conta, mFragmentDeviceList)
                .commitNowAllowingStateLoss();

    }

    private void search() {
        // The length counts untrimmed text, so " a" passes this check even though the key stored
        // later is "a".
        if (editText_Search.getText().toString().length() >= 2) {
            showSearchList();
        } else if (editText_Search.getText().toString().length() < 2) {
            Toast.makeText(this, "请至少输入两个字符进行搜索", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    protected int setStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.color_blue_00a0aa);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Refresh chooses a mode from the field's text. Non-empty text calls showSearchList
            // directly, without search()'s two-character check.
            case R.id.iv_right:
                if (TextUtils.isEmpty(editText_Search.getText())) {
                    showAllList();
                } else {
                    showSearchList();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            // After clearing, control falls through to default, which only breaks.
            case R.id.iv_device_search_del:
                if (!TextUtils.isEmpty(editText_Search.getText())) {
                    editText_Search.setText("");
                    showAllList();
                }

            default:
                break;
        }
    }

    /**
     * The first search sets the key before committing, so the new fragment's first load uses it.
     * Later searches update the key and call refresh on the existing fragment. Setting
     * mFragmentDeviceList to null makes the next showAllList build a fresh full list.
     */
    private void showSearchList() {
        if (mFragmentDeviceSearchList == null) {
            mFragmentDeviceSearchList = new FragmentDeviceSearchList();
            mFragmentDeviceSearchList.setmSearchKey(editText_Search.getText().toString().trim());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.device_list_conta, mFragmentDeviceSearchList)
                    .commitNowAllowingStateLoss();
        } else {
            mFragmentDeviceSearchList.setmSearchKey(editText_Search.getText().toString().trim());
            mFragmentDeviceSearchList.refresh();
        }
        mFragmentDeviceList = null;
    }

    private void showAllList() {
        if (mFragmentDeviceList == null) {
            mFragmentDeviceList = new FragmentDeviceList();
            getSupportFragmentManager().beginTransaction().replace(R.id.device_list_conta, mFragmentDeviceList)
                    .commitNowAllowingStateLoss();
        } else {
            mFragmentDeviceList.refresh();
        }
        mFragmentDeviceSearchList = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action on this field triggers a search. The keyboard is
        // hidden even when search() rejects a short key. Returning false leaves the event to
        // default handling as well.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (editText_Search.getId() == v.getId()) {
                search();
                hideKeyboard(v);
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When an activity started for a result from here returns 1001, the code is passed on to
        // this screen's caller and this screen closes.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }

    /**
     * Hides the soft keyboard using the view's window token, but only while the input method
     * reports itself active.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

}
