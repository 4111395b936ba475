/*
 * Prints a PDF from a URL in two stages. printFromUrl downloads the file on a background AsyncTask
 * with the app's shared OkHttp client into a cache file. Back on the UI thread it hands a
 * FileDocumentAdapter for that file to the PrintManager. When the print framework asks for layout
 * and write, the adapter reports a document and copies the file's bytes unchanged into the
 * descriptor it is given.
 */
package de.selnora.android.et4pagesstick.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import de.selnora.android.et4pagesstick.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads a PDF and hands it to the Android print framework, which shows the print dialog.
 */
public class PdfPrinter {
    private static final String LOG_TAG = "PdfPrinter";
    /**
     * Used both as the print job name and as the document name in PrintDocumentInfo.
     */
    private static final String JOB_NAME = "document.pdf";

    /**
     * Downloads in the background; a failed download is only logged. The print dialog opens on
     * the given activity unless it has finished meanwhile.
     */
    public void printFromUrl(final Activity activity, String url) {
        // One fixed file name in the cache directory, so each download replaces the file written
        // by the one before.
        final File file = new File(activity.getCacheDir(), "print.pdf");
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                Request request = new Request.Builder().url(params[0]).build();
                // try-with-resources closes the response on every path, including the early return
                // for an HTTP error.
                try (Response resp = AppContext.sharedHttpClient.newCall(request).execute()) {
                    if (!resp.isSuccessful()) {
                        Utils.printDebugMessage(LOG_TAG, "download failed: HTTP " + resp.code());
                        return false;
                    }
                    // Only a 2xx response gets here; the body is streamed straight into the cache
                    // file.
                    FileUtils.copyInputStreamToFile(resp.body().byteStream(), file);
                    return true;
                } catch (Exception e) {
                    Utils.printDebugMessage(LOG_TAG, "download failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                // Runs on the UI thread. The print dialog needs a live activity, so a finished
                // activity drops the downloaded file without printing it.
                if (downloaded && !activity.isFinishing()) {
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    // Null attributes let the print framework use its own defaults for page size
                    // and the like.
                    printManager.print(JOB_NAME, new FileDocumentAdapter(file), null);
                }
            }
        }.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, url);
    }

    /** Passes the downloaded PDF through unchanged. */
    private static class FileDocumentAdapter extends PrintDocumentAdapter {
        private final File mFile;

        FileDocumentAdapter(File file) {
            mFile = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            // Honours a cancellation the framework requested before layout; then no document info
            // is reported.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(JOB_NAME)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
            // The "changed" flag is true when the attributes differ. On the first layout
            // oldAttributes is null, so equals returns false and the flag is true, which makes the
            // framework call onWrite.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(mFile);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                // The whole file is copied whatever pages were asked for, so completion is
                // reported as ALL_PAGES.
                IOUtils.copy(in, out);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                Utils.printDebugMessage(LOG_TAG, "writing the print document failed", e);
                // The exception's message is handed to the framework as the failure text.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
