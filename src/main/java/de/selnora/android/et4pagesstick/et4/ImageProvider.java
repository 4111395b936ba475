/*
 * Fetches the item list for one viewport on a background task, taking it from a local directory
 * source or from the server. It records either the list or the error message and type in the
 * cache, then saves settings and notifies the listener on the main thread. The server path asks
 * for a sequence first. Without one, it builds a multi-search request from predefined queries and
 * shuffles the results. Failures found by these methods are raised as CustomException, so Updater
 * can store them while the previously cached items stay.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.SharedSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.CustomException;
import de.selnora.android.et4pagesstick.util.ExceptionType;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.vET2014A_MULTI.DeSelnoraET2014AMULTI;

import eContent.Maps.Generated.MetaRequest.MetaRequestOuterClass;

import java.util.List;

/**
 * Lädt die SequenceItems eines Viewports im Hintergrund und legt sie im ScreenSaverCache ab.
 */
public class ImageProvider {

	private static final String LOG_TAG = "ImageProvider";
	
	/**
	 * Shared by all instances: update sets it and each Updater clears it when done. With several
	 * providers running, the first to finish clears it.
	 */
	public static boolean IS_WORKING = false;
	/**
	 * When true, the multi-search result list is emptied before it is returned. The sequence path
	 * does not check this flag.
	 */
	public static boolean hackClearImageList = false;

	private String viewportId = "screensaver-unset";

	private IImageProvider mListener;

	private MetaApiClient mApiClient;
	private Context mCtx;
	private String audience;

	/**
	 * The API client is built from the meta server setting read here, so later changes to that
	 * setting do not affect this instance.
	 */
	public ImageProvider(Context ctx, String vpid, String userAudience) {

		mApiClient = new MetaApiClient(MetaApiClient.getUrl(ScreenSaverSettings.get(ctx).getMetaServer()));

		mCtx = ctx;
		viewportId = vpid;
		audience = userAudience;
	}

	public void update(IImageProvider listener) {
		mListener = listener;
		IS_WORKING = true;
		new Updater().executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR);
	}

	private class Updater extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<SequenceItem> infos = getImagesSwitchSource();
				ScreenSaverCache.setSequenceItems(mCtx, viewportId, infos);
				// Clears any previously stored error after success. On failure setSequenceItems is
				// skipped, so the old items stay cached.
				ScreenSaverCache.setException(mCtx, null, null);
			} catch (CustomException e1) {
				Utils.printDebugMessage(LOG_TAG, "Error getting images", e1);
				ScreenSaverCache.setException(mCtx, e1.getMessage(), e1.getType());
			}
			// Runs on both the success path and the error path.
			SharedSettings.getInstance(mCtx).saveSettings();
			return null;
		}

		@Override
		public void onPostExecute(Void nothing) {
			IS_WORKING = false;
			if (mListener != null) {
				mListener.onImageUpdated();
			}
		}

	}
	
	/**
	 * Wählt die Quelle der Items: lokales Verzeichnis ("local-dir") oder die Sequence vom Server.
	 */
	private List<SequenceItem> getImagesSwitchSource() throws CustomException {

		Log.d(LOG_TAG, "getImagesSwitchSource (vpid=" + viewportId + ")");

		final ViewportSettings vset = InternalSettings.getViewPort(mCtx, viewportId);

		if ("local-dir".equals(vset.getSource())) {
			return LocalSequenceItemSource.getItems(mCtx, vset);
		} else {
			return getImagesFromSequence();
		}

	}

	private List<SequenceItem> getImagesFromMetaMulti() throws CustomException {

		final ViewportSettings vset = InternalSettings.getViewPort(mCtx, viewportId);
		if (!vset.usableAsSlideshow()) {
			throw new CustomException("viewport settings unusable for slideshow", ExceptionType.OTHER);
		}

		Utils.printDebugMessage(LOG_TAG, "getImagesFromMetaMulti for vpid=" + viewportId + " with audience=" + audience);

		// A non-null but empty result for this terminal is retried with an empty terminal. A null
		// result goes on to the next method, which throws.
		List<PredefinedQuery> predefs = mApiClient.getPredefinedQuerySlideShowQueries(vset.getExperience(), ScreenSaverSettings.get(mCtx).getTerminal(), audience);
		if (predefs != null && predefs.size() == 0) {
			predefs = mApiClient.getPredefinedQuerySlideShowQueries(vset.getExperience(), "", audience);
		}

		return getItemsFromMetaMultiByPredefinedQueries(vset.getExperience(), predefs);
	}

	private List<SequenceItem> getItemsFromMetaMultiByPredefinedQueries(String experience, List<PredefinedQuery> predefs) throws CustomException {
		if (predefs == null || predefs.size() == 0) {
			throw new CustomException("Keine Predefined Queries, keine Daten zum laden", ExceptionType.OTHER);
		}
		MetaRequestOuterClass.MetaRequest.Builder request = MetaRequestOuterClass.MetaRequest.newBuilder()
				.setTemplate("ET2014A_M.pb")
				.setExperience(experience);
		for (PredefinedQuery predef : predefs) {
			// One parameter per predefined query, each with the configured limit.
			MetaRequestOuterClass.MetaParameter.Builder param = MetaRequestOuterClass.MetaParameter.newBuilder()
					.setLimit(ScreenSaverSettings.get(mCtx).getPredefinedQueryLimit())
					.setPredefined(predef.getId());
			Location loc = InternalSettings.get(mCtx).getLocation();
			// Coordinates are attached only when the location is valid and the query type is
			// neither Article nor Package.
			if (loc != null && loc.isValid() && !"Article".equals(predef.getType()) && !"Package".equals(predef.getType())) {
				param.setLatitude(loc.getLatitude());
				param.setLongitude(loc.getLongitude());
			}
			request.addParameters(param);
		}

		request.setLicenseKey(MetaLicense.getToken());

		// do request
		DeSelnoraET2014AMULTI.MultiResult mres = mApiClient.searchMulti(request.build());

		// something wrong
		if (mres == null || mres.getResultsCount() == 0) {
			throw new CustomException("Es wurden keine Daten geladen", ExceptionType.OTHER);
		}
		// This check runs only after the result count. An INVALID_EXPERIENCE reply with no results
		// therefore gets the generic message above instead of the server's message.
		if (mres.getStatus().equals("INVALID_EXPERIENCE")) {
			throw new CustomException(mres.getMessage(), ExceptionType.OTHER);
		}

		// use data
		List<SequenceItem> imageInfos = new MetaSequenceItemExtractor(mCtx, viewportId).meta2ImageInfo(mres);

		// randomize
		Utils.shuffle(imageInfos);

		if (hackClearImageList) {
			imageInfos.clear();
		}

		Utils.printDebugMessage(LOG_TAG, "returning " + imageInfos.size() + " seqitems");
		return imageInfos;
	}

	private List<SequenceItem> getImagesFromSequence() throws CustomException {

		final ViewportSettings vset = InternalSettings.getViewPort(mCtx, viewportId);
		final ScreenSaverSettings sset = ScreenSaverSettings.get(mCtx);
		Utils.printDebugMessage(LOG_TAG, "getImagesFromSequence(" + vset.getExperience() + ", " + sset.getTerminal() + ", " + audience + ")");
		final SequenceSettingsWrap sequenceWrap = mApiClient.getSequence(vset.getExperience(), sset.getTerminal(), audience);
		List<SequenceItem> imageInfos;

		// Both fallback branches share the multi-search path. That path throws when the query list
		// is null or empty, or when no results come back.
		if (sequenceWrap.sequence != null) {
			// all good, we have a sequence for this experience
			imageInfos = getItemsForSequence(sequenceWrap.sequence);
		} else if (sequenceWrap.predefined != null && sequenceWrap.predefined.query_list.size() > 0) {
			// no sequence, but a predefined query list
			imageInfos = getItemsFromMetaMultiByPredefinedQueries(vset.getExperience(), sequenceWrap.predefined.query_list);
		} else {
			// no sequence, no predefs, fall back to the slideshow queries without terminal
			List<PredefinedQuery> predefs = mApiClient.getPredefinedQuerySlideShowQueries(vset.getExperience(), "", audience);
			imageInfos = getItemsFromMetaMultiByPredefinedQueries(vset.getExperience(), predefs);
		}

		return imageInfos;
	}

	private List<SequenceItem> getItemsForSequence(SequenceConfig sequence) throws CustomException {
		List<SequenceItem> ret;
		try {
			SequencePreparer seqPrep = new SequencePreparer(mCtx, viewportId);
			// Blocks the background thread until the promise from flatten settles. A rejection
			// surfaces as AwaitingException and is turned into a CustomException so Updater
			// records it.
			ret = Utils.await(seqPrep.flatten(sequence.items));

			// Only sequences flagged for it are shuffled, whereas multi-search results are always
			// shuffled.
			if (sequence.shuffle) {
				Utils.shuffle(ret);
			}

			Log.d(LOG_TAG, "getImagesFromSequence returning " + ret.size() + " seqitems");
		} catch (Utils.AwaitingException e) {
			Log.e(LOG_TAG, "getImagesFromSequence failed", e);
			throw new CustomException("preparing sequence failed", e, ExceptionType.OTHER);
		}
		return ret;
	}

	public interface IImageProvider {
		public void onImageUpdated();
	}

}
