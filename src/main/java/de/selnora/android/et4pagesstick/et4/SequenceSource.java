/*
 * Gives access to one viewport's cached sequence items, reading them from ScreenSaverCache on each
 * call instead of keeping its own copy.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;

import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;

import java.util.List;

public class SequenceSource {

    private final Context _ctx;
    private final String _vpid;

    public SequenceSourceListener listener;

    public SequenceSource(Context ctx, String vpid) {
        this._ctx = ctx;
        this._vpid = vpid;
    }

    /**
     * True only when the cache returns a list that is non-null and not empty; each call reads the
     * cache again.
     */
    public boolean hasItems(){
        List<SequenceItem> images = getCachedItems();
        return images != null && images.size() != 0;
    }

    public List<SequenceItem> getCachedItems(){
        return ScreenSaverCache.getSequenceItems(_ctx, _vpid);
    }

    public interface SequenceSourceListener {
        void onItemReady(SequenceItem item);
    }
}
