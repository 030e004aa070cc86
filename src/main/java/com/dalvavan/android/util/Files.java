/*
 * Keeps a local image cache in the app's internal files directory, one file per key named by the
 * key's String hash code, and hands remote files to the system download manager.
 * Images.loadCmsImage checks this cache through getLocalFileAndCheckIfExists and, after a network
 * load, stores the view's drawable through storeFile under the same resolved URL, so both sides
 * compute the same file name. Cached files are never overwritten, only deleted by
 * removeImageFromCache.
 */
package com.dalvavan.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.dalvavan.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {

    // Download the file into the app's external downloads directory, under the URL's file name.
    public static void downloadFileToDevice(Context context, String imageUrl){
        // Passing false keeps the plain bucket path for relative names, so the download never uses
        // the styles/1024x1024 variant.
        String fullImagePath = Images.getFullImagePath(context, imageUrl, false);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(fullImagePath));
        req.setTitle(imageUrl)
                .setDescription(context.getString(R.string.app_name) + " " + context.getString(R.string.file_download))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, Uri.parse(fullImagePath).getLastPathSegment())
                .setVisibleInDownloadsUi(true);
        downloadManager.enqueue(req);
    }

    public static File getLocalFileAndCheckIfExists(Context context, String imageUrl) throws FileNotFoundException {
        // Callers treat the FileNotFoundException as the signal to fall back to the network, so a
        // missing file throws rather than returning null.
        File f = new File(getLocalFilename(context, imageUrl));
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    public static boolean doesFileExistLocally(Context context, String imageUrl){
        return new File(getLocalFilename(context, imageUrl)).exists();
    }

    private static String getLocalFilename(Context context, String imageUrl) {
        if (context == null) return null;
        File dir = context.getFilesDir();
        // The file name is the key's hash code, so the key "a" maps to the files directory plus
        // "/97".
        return (dir == null)? null : dir.getPath() + "/" + String.valueOf( imageUrl.hashCode());
    }

    public static void storeFile(final Context context, Object downloadedFile, final String imageUrl) throws IOException {
        //save the downloaded bitmap to disk
        if (context == null) return;
        String filename = getLocalFilename(context, imageUrl);
        if (Strings.isEmpty(filename)) return;
        File f = new File(filename);
        // An existing file is kept as is, so a stale cached image stays until removeImageFromCache
        // deletes it.
        if (f.exists()) {
            L.p("File " + f + " already exists in filesystem!");
            return;
        }
        L.p("Attempting to store: " + f);
        // Bitmaps are written as PNG; any type other than Bitmap or Drawable writes nothing.
        if (downloadedFile instanceof Bitmap) {
            FileOutputStream out = new FileOutputStream(f);
            try {
                ((Bitmap) downloadedFile).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (RuntimeException e) {
                // A partial file would be served as the cached image.
                f.delete();
                throw e;
            } finally {
                out.close();
            }
        }
        if (downloadedFile instanceof Drawable) {
            // The Drawable is rendered to a Bitmap first, so the recursive call takes the Bitmap
            // branch above.
            storeFile(context, Images.drawableToBitmap(((Drawable) downloadedFile)), imageUrl);
        }
    }

    public static void saveImageResource(Context context, String fileName){
        try{
            // A load into a throwaway view starts only when no cached file exists; that load's
            // network-success callback writes the cache.
            Files.getLocalFileAndCheckIfExists(context, fileName);
        }catch (FileNotFoundException fnfx){
            Images.loadCmsImage(context, new ImageView(context), fileName);
        }
    }

    public static void removeImageFromCache(Context context, String url){
        // The boolean from delete is ignored, so a file that is not there raises no error.
        new File(getLocalFilename(context, url)).delete();
    }

}
