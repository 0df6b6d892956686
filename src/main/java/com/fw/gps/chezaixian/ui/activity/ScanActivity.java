/*
 * Takes a camera photo of a device's code, decodes it and passes the text on. takePhoto() picks a
 * new file in the camera path and asks the camera app to write there. The name is kept in
 * mPictureFileName, which survives recreation through the saved state, so onActivityResult can
 * still find the picture. decode() reads the file scaled down, hands its pixels to zxing and
 * returns the trimmed text or null. The picture is then deleted, and the code is either returned
 * to the caller or handed to DeviceSNActivity.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a device SN from a photo of its bar code or QR code: the camera writes the picture into
 * the camera path, as on the install screens, and zxing decodes it. Started by DeviceSNActivity
 * with "scan"=1 it returns the code as "sn" with RESULT_OK; started from the home tab it opens
 * DeviceSNActivity with "sn", which takes over this screen's place for the result.
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code of the camera, checked in onActivityResult.
     */
    private static final int TAKE_PHOTO_RESULT = 1;
    // Long side of the picture that is decoded; camera pictures are scaled down to about this.
    private static final int DECODE_SIZE = 1600;

    private String mPictureFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first start opens the camera; after recreation the saved file name is restored
        // instead, so returning from the camera does not start a second shot.
        if (savedInstanceState == null) {
            takePhoto();
        } else {
            mPictureFileName = savedInstanceState.getString("picture");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picture", mPictureFileName);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_scan);
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.scan_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_scan).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_scan:
                takePhoto();
                break;
        }
    }

    private void takePhoto() {
        String photoPath = AppData.GetInstance(mContext).getCameraPath();
        // Without a camera path nothing is started and the screen stays open with its scan button.
        if (TextUtils.isEmpty(photoPath)) {
            Toast.makeText(mContext, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(photoPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp gives each shot its own file name in the camera path.
        mPictureFileName = photoPath + "/scan_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the picture is written to that file, so the data of the returned
        // intent is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPictureFileName)));
        startActivityForResult(intent, TAKE_PHOTO_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot, or a result that arrives with no file name, changes nothing.
        if (requestCode != TAKE_PHOTO_RESULT || resultCode != Activity.RESULT_OK || mPictureFileName == null) {
            return;
        }
        String sn = decode(mPictureFileName);
        // The picture only served the decoding.
        new File(mPictureFileName).delete();
        if (TextUtils.isEmpty(sn)) {
            Toast.makeText(mContext, R.string.scan_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (getIntent().getIntExtra("scan", 0) == 1) {
            Intent result = new Intent();
            result.putExtra("sn", sn);
            setResult(Activity.RESULT_OK, result);
        } else {
            // DeviceSNActivity's result (1001) goes to whoever started this screen.
            Intent intent = new Intent(mContext, DeviceSNActivity.class);
            intent.putExtra("sn", sn);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        }
        // Finishes in both branches, but not after a failed decode, where the user can shoot
        // again.
        finish();
    }

    /**
     * The text of the bar code or QR code in the picture, or null when none is found.
     */
    private static String decode(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        try {
            // The first pass only reads the size into outWidth and outHeight, without building a
            // bitmap.
            options.inJustDecodeBounds = true;
            decodeFile(fileName, options);
            options.inSampleSize = 1;
            // inSampleSize doubles until the long side divided by it is at most DECODE_SIZE. A
            // 4000 x 3000 picture gives 4000, 2000, then 1000, so it is decoded at 1/4 as about
            // 1000 x 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = decodeFile(fileName, options);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies the pixels as ARGB ints; the bitmap is then recycled, since only the array is
        // used afterwards.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes zxing spend more time looking for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // MultiFormatReader tries each bar code and QR format it supports; a missing or
            // unreadable code raises a ReaderException, which is returned as null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText().trim();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static Bitmap decodeFile(String fileName, BitmapFactory.Options options) throws IOException {
        // A missing file throws FileNotFoundException, an IOException that decode() turns into
        // null; the stream is closed whether or not decoding succeeds.
        InputStream in = new FileInputStream(fileName);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
