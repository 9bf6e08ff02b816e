/*
 * Draws text into a white bitmap 384 pixels wide and packs that bitmap row by row into one bit per
 * pixel for the printer.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public final class TextRenderer {

    private static int printWidth = 384; //printer resolution

    protected static Bitmap renderText(String text, Layout.Alignment alignment, TextPaint paint) {

        //create text paint
        TextPaint mTextPaint = new TextPaint();
        if (paint != null) {
            // Copies the caller's attributes, so the caller's paint is not changed.
            mTextPaint.set(paint);
        } else {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(16);
        }

        //StaticLayout to create image
        StaticLayout mTextLayout = new StaticLayout(text, mTextPaint, printWidth, alignment, 1, 1, true);

        //Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(printWidth, mTextLayout.getHeight(), Bitmap.Config.ARGB_8888);

        //Create canvas to render the text
        Canvas c = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, whose red is 0, so without the white fill
        // every pixel would count as ink in toPrinterBytes.
        c.drawColor(Color.WHITE);
        mTextLayout.draw(c);

        return bitmap;
    }

    //Convert bitmap to byte array
    protected static byte[] toPrinterBytes(Bitmap bmp) {
        BtLog.trace();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // One byte per 8 pixels, so a 384 by 20 bitmap gives 960 bytes.
        int bytesWidth = (w * h)/8;
        int px;
        byte[] data = new byte[bytesWidth];
        int i = 0;
        int j=0;
        int m = 0;
        int index = 0;
        byte b = 0x00;
        BtLog.log("img w : " + w);
        BtLog.log("img h : " + h);
        BtLog.log("img size : " + bytesWidth);


        for (j = 0; j < h; j++) {
            for (i = 0; i < w; i++) {
                px = bmp.getPixel(i, j);
                // Only the red channel decides: a pixel with red 0 sets a bit, and the first pixel
                // of each group goes to bit 0, so dark pixels 0 and 2 give 0b101, which is 5.
                if (Color.red(px) == 0) {
                    b |= 1 << m;
                }
                if (m == 7) {
                    data[index] = b;
                    index++;
                    b = 0;
                    m = 0;
                } else {
                    m++;
                }
            }
        }

        return data;
    }

}
