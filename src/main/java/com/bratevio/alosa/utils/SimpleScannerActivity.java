/*
 * Full-screen camera scanner built on ZXingScannerView. The camera runs only between onResume and
 * onPause. The first decoded result is handed back to the caller through setResult, and the
 * activity then closes.
 */
package com.bratevio.alosa.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera QR scanner. The first decoded code ends the activity with RESULT_OK and the code's text in
 * the extra "returnedData".
 */
public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on each resume, before the camera starts, so a decode after
        // coming back still reaches handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("returnedData", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
