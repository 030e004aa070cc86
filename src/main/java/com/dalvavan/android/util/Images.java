/*
 * Loads CMS images into ImageViews through Picasso, trying the local cache kept by Files first and
 * then the network, and writing network results back to that cache. getFullImagePath turns a
 * relative CMS name into a bucket URL, and that URL is also the cache key. The other helpers
 * convert drawables to bitmaps, Base64-encode bitmaps, scale a view's bitmap to the padded screen
 * width, a square or the whole screen, and write bitmaps to temp files.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.util.UI.UI;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Images {

    public static void loadSmallCmsImage(Context c, ImageView iv, String imageUrl, Boolean fit) {
        loadCmsImage(c, iv, imageUrl, null, fit, true);
    }

    public static void loadCmsImage(Context c, ImageView iv, String imageUrl) {
        loadCmsImage(c, iv, imageUrl, null, true, false);
    }

    public static void loadCmsImage(Context c, ImageView iv, String imageUrl, Boolean fit) {
        loadCmsImage(c, iv, imageUrl, null, fit, false);
    }

    /**
     * A null fit counts as false; a null view is replaced by an unattached one, so the image is
     * still fetched and cached.
     */
    public static void loadCmsImage(final Context c, final ImageView iv, final String imageUrl, Callback cb, Boolean fit, boolean largeCompressed) {
        if (Strings.isEmpty(imageUrl)) return;
        final String fullImagePath = Images.getFullImagePath(c, imageUrl, largeCompressed);
        boolean callbackPreexists = cb != null;
        final ImageView ivToUse = (iv != null) ? iv : new ImageView(c);
        try {
            L.p("Attempting to load a local version of " + fullImagePath);
            RequestCreator rc = Picasso.with(c)
                    .load(Files.getLocalFileAndCheckIfExists(c, fullImagePath))
                    .error(R.drawable.listview_placeholder);
            if (fit != null && fit) rc.fit();
            rc.into(ivToUse, cb);
        } catch (FileNotFoundException fnfx) {
            L.p("Unable to load a local version of " + fullImagePath + ", will try loading from the network.");
            RequestCreator rc = Picasso.with(c).load(fullImagePath);
            if (fit != null && fit) rc.fit();
            // Network results are cached only when the caller gave no callback; a caller's
            // callback replaces the caching one entirely.
            if (!callbackPreexists) {
                cb = new Callback() {
                    @Override
                    public void onSuccess() {
                        L.p("onSuccess retrieving " + fullImagePath);
                        // The drawable is read from the view after Picasso has set it and stored
                        // under the same full path the local lookup above uses.
                        saveToCache(c, fullImagePath, ivToUse);
                    }

                    @Override
                    public void onError() {
                        L.p("Error retrieving " + fullImagePath);
                    }
                };
            }
            rc.into(ivToUse, cb);
        }
    }

    static String getFullImagePath(Context c, String imageUrl, boolean largeCompressed) {
        String fullImageName = imageUrl;
        // Any name starting with http, https included, counts as absolute and only has its spaces
        // encoded.
        if (imageUrl.startsWith("http")) {
            fullImageName = imageUrl.replace(" ", "%20");
        } else {
            String bucketUrl = Server.getContentBucketUrl(c);
            // For example "news/a b.jpg" becomes the bucket URL plus "/news/a%20b.jpg".
            String s3ImagePath = bucketUrl + "/" + imageUrl.replace(" ", "%20");
            //Attempt use a standard size from the CMS:
            fullImageName = s3ImagePath;
            // The resized style path is chosen only for large compressed requests whose original
            // path is not cached, so a cached original wins.
            if (!Files.doesFileExistLocally(c, s3ImagePath) && largeCompressed) {
                fullImageName = bucketUrl + "/styles/1024x1024/s3/" + imageUrl.replace(" ", "%20");
            }
        }
        return fullImageName;
    }

    private static void saveToCache(final Context c, final String imageUrl, ImageView iv) {
        Drawable drawable = iv.getDrawable();
        try {
            L.p("In saveToCache, retrieved and saving " + imageUrl);
            Files.storeFile(c, drawable, imageUrl);
        } catch (IOException ioe) {
            L.p("Error saving image to cache: " + imageUrl);
        }
    }

    public static void removeImageFromCache(Context c, String url) {
        Files.removeImageFromCache(c, url);
    }

    public static Bitmap drawableToBitmap(Drawable image) {
        // A BitmapDrawable hands back its own bitmap rather than a copy.
        if (image instanceof BitmapDrawable) {
            return ((BitmapDrawable) image).getBitmap();
        }

        int width = image.getIntrinsicWidth();
        // Drawables without intrinsic size, such as colors reporting -1, get a 1x1 bitmap, since
        // createBitmap rejects zero or negative sizes.
        width = width > 0 ? width : 1;
        int height = image.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds here changes the drawable's own bounds as a side effect.
        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);

        return bitmap;
    }

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }



    public static Bitmap makeBitmapFullWidthAndScaleAccordingly(Context c, ImageView imageView){

        // The view must hold a BitmapDrawable, otherwise this cast throws ClassCastException.
        Bitmap srcBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        // Rounding the scale up to three decimals keeps the truncated width from falling short:
        // target 1000 over source 600 gives 1.6666, then 1.667, and a width of 1000.
        float scale = (float) (Math.ceil((UI.getScreenWidthWithPadding(c, 2)/ (float) srcWidth) * 1000f)/ 1000);
        return Bitmap.createScaledBitmap(srcBitmap, (int)(scale*srcWidth), (int)(scale*srcHeight), true);
    }

    public static Bitmap makeSquareBitmap(Context c, ImageView imageView){
        int squareSize = UI.getScreenWidthWithPadding(c, 2);
        Bitmap srcBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        // Taking the larger ratio makes the scaled image cover the square in both directions.
        float scale = Math.max(squareSize/ (float) srcWidth, squareSize/ (float) srcHeight);
        // True when the width ratio is the larger or equal one, meaning the image is relatively
        // tall and its bottom gets cropped.
        boolean startAtWidth = scale == squareSize/ (float) srcWidth;
        scale = (float) (Math.ceil(scale * 1000f)/ 1000);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, (int)(scale*srcWidth), (int)(scale*srcHeight), true);

        if (!startAtWidth){
            // Example: square 1000, source 500x400 gives ratios 2.0 and 2.5, scale 2.5, scaled
            // 1250x1000, and x = 125 centers the crop horizontally.
            int x = Math.abs( (squareSize - scaledBitmap.getWidth())/2);
            // This is the smaller of the square size and the scaled height, so the crop stays
            // inside the bitmap's bottom edge.
            int actualHeight = squareSize - (squareSize>scaledBitmap.getHeight()? squareSize-scaledBitmap.getHeight() : 0);
            return Bitmap.createBitmap(scaledBitmap, x, 0, squareSize, actualHeight, null, true);
        } else{
            // Cropping from the top-left keeps the top of a tall image.
            return Bitmap.createBitmap(scaledBitmap, 0, 0, squareSize, squareSize, null, true);
        }
    }

    public static Bitmap resizeAndCropToCoverScreen(Context c, ImageView imageView){
        return resizeAndCropToCoverScreen(c, imageView, true);
    }

    public static Bitmap resizeAndCropToCoverScreen(Context c, ImageView imageView, boolean actionBar){
        int screenWidth = UI.getScreenWidth(c);
        int screenHeight = actionBar ? UI.getScreenHeightWithActionBar(c) : UI.getScreenHeight(c);
        Bitmap srcBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        float scale = Math.max(screenWidth/ (float) srcWidth, screenHeight/ (float) srcHeight);
        boolean startAtWidth = scale == screenWidth/ (float) srcWidth;
        scale = (float) (Math.ceil(scale * 1000f)/ 1000);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, (int)(scale*srcWidth), (int)(scale*srcHeight), true);

        if (!startAtWidth){
            // Example: screen 1080x1920, source 1000x1000 gives scale 1.92 and scaled width 1920;
            // the difference -840 halves to -420, and abs makes it the offset 420.
            int x = Math.abs( (screenWidth - scaledBitmap.getWidth())/2);
            int actualHeight = screenHeight - (screenHeight>scaledBitmap.getHeight()? screenHeight-scaledBitmap.getHeight() : 0);
            return Bitmap.createBitmap(scaledBitmap, x, 0, screenWidth, actualHeight, null, true);
        } else{
            return Bitmap.createBitmap(scaledBitmap, 0, 0, screenWidth, screenHeight, null, true);
        }
    }

    public static File saveBitmapToTempFile(Context c, Bitmap bitmap, String filename){
        File file;

        try{
            // createTempFile adds a random part to the name and creates an empty file in the cache
            // directory; a prefix shorter than three characters throws IllegalArgumentException,
            // which is not caught here.
            file = File.createTempFile(filename, ".png", c.getCacheDir());
        }catch (IOException ioex){
            return null;
        }
        if (file.exists()){
            // The empty file is removed; the FileOutputStream below creates it again.
            file.delete();
        }

        OutputStream os = null;
        try{
            os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, os);
            os.flush();
            os.close();
        }catch (Exception ex){
            //suppress, but close the stream a failed write left open
            try{ if (os != null) os.close(); }catch (IOException ioex){ }
        }
        // A failed write still returns the file, possibly empty or partial; null comes back only
        // when the temp file cannot be created.
        return file;
    }
}
