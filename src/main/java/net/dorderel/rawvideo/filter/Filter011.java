/*
 * Builds a GPUImage lookup filter at intensity 0.7. Its table image comes from the asset
 * filter/f011.dat, which is opened through Raw.CONTEXT, turned into bytes by GLHelper and decoded
 * to a Bitmap.
 */
package net.dorderel.rawvideo.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

import net.dorderel.rawvideo.GLHelper;
import net.dorderel.rawvideo.Raw;

public class Filter011 extends GPUImageLookupFilter {

    public Filter011() {
        Bitmap bmp = getBitmapFromLutAssets("filter/f011.dat");
        setBitmap(bmp);
        setIntensity(0.7f);
    }

    /**
     * Any exception, such as a missing asset or an unset Raw.CONTEXT, prints its trace and yields
     * null, which the constructor then passes to setBitmap.
     */
    private Bitmap getBitmapFromLutAssets(String file) {
        Bitmap bmp = null;
        InputStream in = null;
        try {
            in = Raw.CONTEXT.getAssets().open(file);

            byte[] bytes = GLHelper.getLutByteArray(in);

            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ee) {
            }
            e.printStackTrace();
        }
        return bmp;
    }

}
