/*
 * Expands a list of sequence items into a playable list: items of the query type are replaced by
 * the items found by a search on the meta server, and all other items pass through unchanged.
 * flatten starts one flattenOne per item, and each runs flattenOneSync in the background through a
 * jdeferred manager. When every item is done, the partial lists are joined in input order into one
 * resolved list. A failure in any item rejects the whole result instead.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.CustomException;
import de.selnora.android.et4pagesstick.util.ExceptionType;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.vET2014A_MULTI.DeSelnoraET2014AMULTI;

import eContent.Maps.Generated.MetaRequest.MetaRequestOuterClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

public class SequencePreparer {
    private static final String TAG = "SequencePreparer";

    private final Context _ctx;
    private final String _viewportId;

    public SequencePreparer(Context ctx, String viewportId) {
        this._ctx = ctx;
        this._viewportId = viewportId;
    }

    /**
     * Returns a deferred that resolves with the expanded list. For a null or empty input it is
     * already resolved with a new empty list when returned, and no background work starts.
     */
    public Deferred<List<SequenceItem>, Throwable, Void> flatten(final List<SequenceItem> originalSequence){
        Log.d(TAG, "flatten()");

        final DeferredObject<List<SequenceItem>, Throwable, Void> def = new DeferredObject<>();

        if(originalSequence == null){
            Log.d(TAG, "flatten() originalSequence is null for some reason");
            def.resolve(new ArrayList<SequenceItem>());

        }else if(originalSequence.size() == 0){
            def.resolve(new ArrayList<SequenceItem>());

        }else{

            // One deferred per input item, kept in input order so that the results can be joined
            // in that order.
            List<Deferred<List<SequenceItem>, Throwable, Void>> proms = new ArrayList<>(originalSequence.size());
            for(SequenceItem item: originalSequence){
                proms.add(flattenOne(item));
            }

            DeferredManager dm = new DefaultDeferredManager();
            // The manager waits for all item deferreds together; done fires only after every one
            // has resolved.
            dm.when((Promise[]) proms.toArray(new Deferred[0]))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults result) {
                            List<SequenceItem> ret = new ArrayList<SequenceItem>();
                            // The results come back in the order of the promises, so the output
                            // keeps the input order. For example [image, query giving 3 items,
                            // video] becomes 5 items: the image, the 3 query results, then the
                            // video.
                            for(OneResult one: result){
                                @SuppressWarnings("unchecked")
                                List<SequenceItem> list = (List<SequenceItem>)one.getResult();
                                ret.addAll(list);
                            }
                            def.resolve(ret);
                        }
                    })
                    .fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject result) {
                            // A single failed item rejects the whole flatten, and the lists of
                            // items that did succeed are dropped.
                            def.reject((Exception) result.getReject());
                        }
                    })
            ;
        }

        return def;
    }

    private Deferred<List<SequenceItem>, Throwable, Void> flattenOne(final SequenceItem originalItem){
        Log.d(TAG, "flattenOne "+originalItem);

        final DeferredObject<List<SequenceItem>, Throwable, Void> def = new DeferredObject<>();

        DeferredManager dm = new DefaultDeferredManager();
        // The Callable runs on the manager's executor, so the blocking meta search in
        // flattenOneSync stays off the caller's thread.
        dm.when(new Callable<List<SequenceItem>>() {
            @Override
            public List<SequenceItem> call() throws Exception {
                return SequencePreparer.this.flattenOneSync(originalItem);
            }
        })
                .done(new DoneCallback<List<SequenceItem>>() {
                    @Override
                    public void onDone(List<SequenceItem> result) {
                        def.resolve(result);
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        def.reject(result);
                    }
                });

        return def;
    }

    private List<SequenceItem> flattenOneSync(SequenceItem originalItem) throws CustomException {
        Log.d(TAG, "flattenOneSync "+originalItem);

        // Only query items are expanded; any other type is wrapped in a one-element list that
        // cannot be modified.
        if(SequenceItem.TYPE_QUERY.equals(originalItem.type)){
            return flattenQuery(originalItem);
        }else{
            return Collections.singletonList(originalItem);
        }
    }

    private List<SequenceItem> flattenQuery(SequenceItem originalItem) throws CustomException {
        InternalSettings internalSettings = InternalSettings.get(_ctx);
        ScreenSaverSettings screenSettings = ScreenSaverSettings.get(_ctx);
        ViewportSettings vpSettings = InternalSettings.getViewPort(_ctx, _viewportId);
        MetaApiClient mapi = new MetaApiClient(MetaApiClient.getUrl(screenSettings.getMetaServer()));

        // Throws before any request is sent if the viewport cannot act as a slideshow or the item
        // has no meta block, and that exception rejects the item's deferred.
        if(!vpSettings.usableAsSlideshow()){
            throw new CustomException("viewport settings unusable for slideshow", ExceptionType.OTHER);
        }

        if(originalItem.meta == null){
            throw new CustomException("SequenceItem type=query without .meta", ExceptionType.OTHER);
        }

        MetaRequestOuterClass.MetaRequest.Builder request = MetaRequestOuterClass.MetaRequest.newBuilder()
                .setTemplate("ET2014A_M.pb")
                .setExperience(vpSettings.getExperience());
        // A limit of 0 or below falls back to 10, so limit 0 gives 10 and limit 25 stays 25.
        MetaRequestOuterClass.MetaParameter.Builder param = MetaRequestOuterClass.MetaParameter.newBuilder()
                .setLimit(originalItem.meta.limit > 0 ? originalItem.meta.limit : 10);

        if(originalItem.meta.predefined != null){
            param.setPredefined(originalItem.meta.predefined);
        }
        if(originalItem.meta.type != null){
            param.setType(originalItem.meta.type);
        }

        if(originalItem.meta.q != null){
            param.setQ(originalItem.meta.q);
        }
        if(originalItem.meta.sort != null){
            param.setSort(originalItem.meta.sort);
        }
        if(originalItem.meta.mode != null){
            param.setMode(originalItem.meta.mode);
        }

        if(originalItem.getOptionBool(SequenceItem.O_USE_LOCATION, true)){
            Location loc = internalSettings.getLocation();
            // Coordinates are sent only when the use-location option is on (it is on by default),
            // a valid location is stored, and the meta type is neither Article nor Package.
            if(loc != null && loc.isValid() && !"Article".equals(originalItem.meta.type) && !"Package".equals(originalItem.meta.type)){
                param.setLatitude(loc.getLatitude());
                param.setLongitude(loc.getLongitude());
            }
        }

        // With the terminal option on and a terminal name set, a tag is appended to q with quotes
        // in the name escaped. For q foo and terminal a"b, q becomes foo tag:"terminal_a\"b". With
        // no q set, the text starts with a space.
        if(originalItem.getOptionBool(SequenceItem.O_USE_TERMINAL, false) && !TextUtils.isEmpty(screenSettings.getTerminal())){
            String q = param.getQ();
            if(q == null){
                q = "";
            }
            q += " tag:\"terminal_"+screenSettings.getTerminal().replace("\"", "\\\"")+"\"";
            param.setQ(q);
        }

        request.addParameters(param);
        request.setLicenseKey(MetaLicense.getToken());

        // The search call returns its result directly, blocking this background thread until the
        // meta server answers.
        DeSelnoraET2014AMULTI.MultiResult mres = mapi.searchMulti(request.build());
        List<SequenceItem> ret = new MetaSequenceItemExtractor(_ctx, _viewportId).meta2ImageInfo(mres);

        // Options vererben
        for(SequenceItem i: ret){
            // Each result item keeps its own option values, and the query item's options only fill
            // in keys the result item lacks.
            if(originalItem.options != null){
                if(i.options == null){
                    i.options = new HashMap<>();
                }
                for(String k: originalItem.options.keySet()){
                    if(!i.options.containsKey(k)){
                        i.options.put(k, originalItem.options.get(k));
                    }
                }
            }
        }

        // Shuffling happens after option inheritance, so every result keeps its inherited options
        // whatever its new position.
        if(originalItem.getOptionBool(SequenceItem.O_SHUFFLE, false)){
            Utils.shuffle(ret);
        }

        return ret;
    }

}
