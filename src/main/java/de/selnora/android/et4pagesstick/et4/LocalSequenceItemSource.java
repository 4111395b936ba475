package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.settings.ViewportSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the image and video files under the viewport's file URI: a file:// path or a content://
 * tree picked with the document tree picker (directories, walked with their subdirectories in
 * name order) or a single content:// document.
 */
public class LocalSequenceItemSource {

    /**
     * Never null; empty when the viewport has no file or nothing playable is found.
     */
    public static List<SequenceItem> getItems(Context ctx, ViewportSettings vset) {
        List<SequenceItem> ret = new ArrayList<>();
        if (TextUtils.isEmpty(vset.getFile())) {
            return ret;
        }

        Uri uri = Uri.parse(vset.getFile());
        DocumentFile root;
        if (!"content".equals(uri.getScheme())) {
            root = DocumentFile.fromFile(new File(uri.getPath()));
        } else if (!uri.getPathSegments().isEmpty() && "tree".equals(uri.getPathSegments().get(0))) {
            root = DocumentFile.fromTreeUri(ctx, uri);
        } else {
            root = DocumentFile.fromSingleUri(ctx, uri);
        }

        if (root != null) {
            addItems(root, ret);
        }
        return ret;
    }

    private static void addItems(DocumentFile file, List<SequenceItem> ret) {
        if (file.isDirectory()) {
            List<DocumentFile> children = new ArrayList<>(Arrays.asList(file.listFiles()));
            Collections.sort(children, new Comparator<DocumentFile>() {
                @Override
                public int compare(DocumentFile a, DocumentFile b) {
                    return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                }
            });
            for (DocumentFile child : children) {
                addItems(child, ret);
            }
            return;
        }

        String type = file.getType();
        if (type == null) {
            return;
        }
        if (type.startsWith("image/")) {
            ret.add(SequenceItem.newImage(file.getUri().toString()));
        } else if (type.startsWith("video/")) {
            // Local files are played where they are, never copied into the VideoCache.
            SequenceItem item = SequenceItem.newVideo(file.getUri().toString());
            item.options = new HashMap<>();
            item.options.put(SequenceItem.O_CACHE_VIDEO, false);
            ret.add(item);
        }
    }
}
