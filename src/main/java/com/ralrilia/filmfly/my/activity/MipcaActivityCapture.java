package com.ralrilia.filmfly.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilia.filmfly.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the QR/bar code scanner screen. The camera is a device and its preview and frame
 * grabbing are not rebuilt: this activity only decodes the frames handed to handleFrame(Bitmap),
 * with ZXing, so on a machine without a camera nothing is scanned and back closes it without a
 * result. A decoded code is returned with result code 100, its text under "result" and its format
 * under "code", as the callers' onActivityResult read them.
 */
public class MipcaActivityCapture extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Decodes one camera frame. On success the text goes back to the caller and the screen closes;
     * a frame without a code returns false and scanning goes on.
     */
    public boolean handleFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return false;
        }
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", result.getText());
        bundle.putString("code", result.getBarcodeFormat().toString());
        data.putExtras(bundle);
        setResult(100, data);
        finish();
        return true;
    }
}
