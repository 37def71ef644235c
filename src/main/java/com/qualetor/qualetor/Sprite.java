package com.qualetor.qualetor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bitmap with the scale that draws it at a wanted size (the backgrounds).
 */
public class Sprite
{
    public Bitmap bmp;
    public float scal_x = 1, scal_y = 1;

    public static Bitmap loadImage(AssetManager assets, String name)
    {
        try
        {
            InputStream is = assets.open(name);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        }
        catch(IOException ex)
        {
            // the images are part of the app, so a missing one is a build fault
            throw new RuntimeException("cannot read " + name, ex);
        }
    }

    // Sets the scales so that bmp is drawn w by h.
    public void setSize(int w, int h)
    {
        scal_x = 1.0f * w / bmp.getWidth();
        scal_y = 1.0f * h / bmp.getHeight();
    }

    public void free()
    {
        if(bmp != null) bmp.recycle();
        bmp = null;
    }
}
