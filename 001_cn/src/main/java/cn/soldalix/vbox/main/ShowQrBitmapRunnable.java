/*
 * Runs on the main thread, posted by QrCodeTask, and sets the finished QR bitmap on that task's
 * ImageView.
 */
package cn.soldalix.vbox.main;

import android.graphics.Bitmap;

class ShowQrBitmapRunnable implements Runnable {
    final Bitmap bitmap;
    final QrCodeTask task;

    ShowQrBitmapRunnable(QrCodeTask qrCodeTask, Bitmap bitmap) {
        this.task = qrCodeTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.imageView.setImageBitmap(bitmap);
    }
}
