package com.norsanex.bjcontrol.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.norsanex.bjcontrol.BJApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sampled bitmap decoding, so large pictures are read at about the size they are shown.
 */
public class BitmapUtils {

    /**
     * Smallest side wanted from a picked photo before it is stored as an icon.
     */
    private static final int PHOTO_SIZE = 400;

    /**
     * Decodes the picture behind a content or file uri (a photo picked for an icon), sampled down
     * to about PHOTO_SIZE pixels. Returns null when it is not a picture.
     */
    public static Bitmap decodeUri(Uri uri) throws FileNotFoundException {
        ContentResolver resolver = BJApplication.getInstance().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(resolver.openInputStream(uri), options);
        options.inSampleSize = sampleSize(options, PHOTO_SIZE, PHOTO_SIZE);
        options.inJustDecodeBounds = false;
        return decodeStream(resolver.openInputStream(uri), options);
    }

    /**
     * Decodes the picture file at path, sampled down so it is still at least width x height.
     * Returns null when the file is missing or not a picture.
     */
    public static Bitmap readBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the wanted size.
     */
    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
