/*
 * Builds the client-info JSON on a background task and encodes it as a QR bitmap. It then posts
 * the bitmap to the main thread through ShowQrBitmapRunnable, which shows it in the given
 * ImageView. If encoding throws WriterException, the trace is printed and the view stays
 * unchanged.
 */
package cn.soldalix.vbox.main;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.qrcode.BackgroundTask;

import com.google.zxing.WriterException;

class QrCodeTask extends BackgroundTask {

    final ImageView imageView;

    QrCodeTask(VBoxDebugFragment fragment, ImageView imageView) {
        super();
        this.imageView = imageView;
    }

    @Override
    protected void doInBackground() {
        String content = VBoxDebugFragment.buildClientInfo();

        try {
            Bitmap bitmap = Utility.createQrCode(content);
            runOnMainThread(new ShowQrBitmapRunnable(this, bitmap));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
