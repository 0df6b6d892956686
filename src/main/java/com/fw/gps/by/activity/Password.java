/*
 * Lets the user change the account password. The save handler checks the three fields locally,
 * then sends a ChangePassword request through WebService with this activity as the listener, and
 * onWebServiceReceive acts on the JSON reply. When the reply's Result is 1 and the login is
 * remembered, the stored password is replaced with the new one as well.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Password extends Activity implements WebService.WebServiceListener {

    private EditText editText_password;
    private EditText editText_newpassword;
    private EditText editText_newpassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password);
        editText_password = (EditText) findViewById(R.id.editText_password);
        editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);
        editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in order and stop at the first failure. Every field is trimmed,
                // so a field holding only spaces counts as empty.
                if(editText_password.getText().toString().trim().length() == 0){
                    Toast.makeText(Password.this,"请输入原密码",Toast.LENGTH_LONG).show();
                    return;
                }
                if(editText_newpassword.getText().toString().trim().length() == 0){
                    Toast.makeText(Password.this,"请输入新密码",Toast.LENGTH_LONG).show();
                    return;
                }
                // Length is counted after trimming, so " 12345 " is 5 characters and is rejected.
                if(editText_newpassword.getText().toString().trim().length() < 6){
                    Toast.makeText(Password.this,"密码不能少于6位字符",Toast.LENGTH_LONG).show();
                    return;
                }
                if(!editText_newpassword2.getText().toString().trim().equals(editText_newpassword.getText().toString().trim())){
                    Toast.makeText(Password.this,"两次输入的新密码不同",Toast.LENGTH_LONG).show();
                    return;
                }

                // The request carries the user and login IDs from AppData plus the trimmed old and
                // new passwords. The listener is registered before SyncGet runs.
                WebService task = new WebService(Password.this, 0,true,"ChangePassword");
                HashMap<String,Object> params = new HashMap<String,Object>();
                params.put("userId",AppData.GetInstance(Password.this).getUserId());
                params.put("loginId",AppData.GetInstance(Password.this).getLoginId());
                params.put("oldPassword",editText_password.getText().toString().trim());
                params.put("newPassword",editText_newpassword.getText().toString().trim());
                task.addWebServiceListener(Password.this);
                task.SyncGet(params);

            }
        });
    }

    @Override
    public void onWebServiceReceive(String methodName, int flag, String retVal){
        try {
            final JSONObject jsonObj = new JSONObject(retVal);
            // Result 1 updates the remembered password and closes. Result 1001 closes with result
            // code 1001 for the caller. Any other value only shows the server's Message and keeps
            // the form open. A reply that is not valid JSON, or has no Result or Message, is
            // printed and otherwise ignored.
            int Result = jsonObj.getInt("Result");
            if(Result == 1){

                if(AppData.GetInstance(Password.this).getLoginRemember()){
                    // Only a remembered login keeps a stored password, so only that case is kept
                    // in step with the change.
                    AppData.GetInstance(Password.this).setUserPass(editText_newpassword.getText().toString().trim());
                }

                Toast.makeText(this,jsonObj.getString("Message"),Toast.LENGTH_LONG).show();
                this.finish();
            }else if(Result == 1001) {
                Toast.makeText(this,jsonObj.getString("Message"),Toast.LENGTH_LONG).show();
                setResult(1001);
                this.finish();
            }else{
                Toast.makeText(this,jsonObj.getString("Message"),Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
