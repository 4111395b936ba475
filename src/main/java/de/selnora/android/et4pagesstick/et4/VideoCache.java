/*
 * Keeps video files for sequence items in a directory on external storage, with one file per URL.
 * ensureCached downloads a missing file, getCachedPath returns an existing file or null, and
 * clearCache deletes everything in the directory. Downloads are written to a temporary file and
 * renamed into place only after the copy finishes, so a file with the final name is treated as
 * complete. A directory that cannot be created raises an Error rather than an IOException.
 */
package de.selnora.android.et4pagesstick.et4;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.PasswordCryptography;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class VideoCache {

    final static String LOG_TAG = "VideoCache";

    /**
     * Returns true if the file exists or was just downloaded. An empty URL or a failed download
     * gives false.
     */
    public static boolean ensureCached(SequenceItem item){
        boolean cached = false;

        if(!TextUtils.isEmpty(item.url)){
            File cacheDir = getCacheDirectory();
            File cachedFile = new File(cacheDir, getCacheFilenameForUrl(item.url));
            // The file's presence alone counts as cached, with no size or content check, which
            // relies on downloadFile renaming only fully copied files.
            if(cachedFile.exists()){

                cached = true;

            }else{

                try {
                    downloadFile(item.url, cachedFile);
                    cached = cachedFile.exists();
                }catch(IOException ex){
                    Log.e(LOG_TAG, "download failed", ex);
                }

            }
        }

        return cached;
    }

    public static File getCachedPath(SequenceItem item){
        File cacheDir = getCacheDirectory();
        File cachedFile = new File(cacheDir, getCacheFilenameForUrl(item.url));
        // A null URL reaches getCacheFilenameForUrl and throws an Error instead of returning null.
        return cachedFile.exists() ? cachedFile : null;
    }

    public static void clearCache(){
        File cacheDir = getCacheDirectory();
        if(cacheDir.exists()){
            File[] files = cacheDir.listFiles();
            if(files != null){
                for(File file: files){
                    // Also removes leftover .tmp files from downloads that failed partway.
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    public static void pruneCache(){
    }

    private static File getCacheDirectory(){
        File storageDir = Environment.getExternalStorageDirectory();
        File cacheDir = new File(storageDir, "et4pages-sequence-video-cache");
        // Creation is tried only when the directory is missing, and it is tried again on each
        // call.
        if(!cacheDir.exists() && !cacheDir.mkdirs()){
            throw new Error("could not create cache directory");
        }
        return cacheDir;
    }

    private static String getCacheFilenameForUrl(String url){
        if(url == null){
            throw new Error("getCacheFilenameForUrl url is null");
        }
        // The name comes only from PasswordCryptography.SHA256 of the URL plus .mp4, so no index
        // file is needed to find a cached video.
        return PasswordCryptography.SHA256(url)+".mp4";
    }

    private static void downloadFile(String sourceUrl, File target) throws IOException{
        Log.d(LOG_TAG, "download "+sourceUrl+" -> "+target.getAbsolutePath());

        OkHttpClient okClient = AppContext.sharedHttpClient;

        Request request = new Request.Builder()
                .url(sourceUrl)
                .build();

        Response response = okClient.newCall(request).execute();
        if(!response.isSuccessful()){
            response.close();
            // The status code is still readable after close because it belongs to the response,
            // not to its body.
            throw new IOException("download failed with status "+response.code());
        }
        InputStream in = response.body().byteStream();

        // download to temporary file first
        File tempFile = new File(target.getAbsolutePath()+".tmp");
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(tempFile);
            IOUtils.copy(in, outputStream);
        } finally {
            // Both streams are closed even when the copy throws. A failed copy leaves the .tmp
            // file behind, and the next download of the same URL overwrites it.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(outputStream);
        }

        // if everything is ok move temp to real file in one step, so no partial target remains
        if(!tempFile.renameTo(target)){
            throw new IOException("could not move "+tempFile+" to "+target);
        }

        Log.d(LOG_TAG, "download finished "+sourceUrl+" -> "+target.getAbsolutePath());
    }
}
