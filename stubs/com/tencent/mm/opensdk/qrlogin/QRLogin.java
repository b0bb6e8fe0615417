/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 * A QR-code login: the signed login is drawn as a QR code (with ZXing); a phone's messenger
 * scans it a moment later and confirms, which gives the code.
 */
package com.tencent.mm.opensdk.qrlogin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.StandInMessenger;

public class QRLogin {

    public static final int ERR_OK = 0;
    public static final int ERR_BAD_REQUEST = -1;

    /**
     * How long after the QR code shows the phone has scanned and confirmed it.
     */
    public static final long SCAN_DELAY_MS = 1500;

    private static final int SIZE = 240;

    public interface Listener {
        void onQRCode(Bitmap qrCode);

        void onCode(int errCode, String code);
    }

    /**
     * Answers on the UI thread: onQRCode, then onCode; an unsigned login gets only
     * onCode(ERR_BAD_REQUEST, "").
     */
    public static void start(String appId, String scope, String noncestr, String timestamp, String signature,
                             final Listener listener) {
        Handler ui = new Handler(Looper.getMainLooper());
        if (signature == null || signature.isEmpty()) {
            ui.post(() -> listener.onCode(ERR_BAD_REQUEST, ""));
            return;
        }
        String content = new Uri.Builder().scheme("wxqrlogin").authority("login")
                .appendQueryParameter("appid", appId).appendQueryParameter("scope", scope)
                .appendQueryParameter("noncestr", noncestr).appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("signature", signature).build().toString();
        final Bitmap image;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            image = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            ui.post(() -> listener.onCode(ERR_BAD_REQUEST, ""));
            return;
        }
        ui.post(() -> listener.onQRCode(image));
        ui.postDelayed(() -> listener.onCode(ERR_OK, StandInMessenger.newCode()), SCAN_DELAY_MS);
    }
}
