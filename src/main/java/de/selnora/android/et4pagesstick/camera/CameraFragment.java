package de.selnora.android.et4pagesstick.camera;

import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.face.Face;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.broadcast.BroadCastObserver;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatBuilder;
import io.fotoapparat.log.Loggers;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.photo.Photo;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.view.CameraView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class CameraFragment extends Fragment
{
	TextView _debugText;
	TextView _debugText2;

	public View.OnClickListener onClickListener;

	Fotoapparat _fap;
	CameraView _cameraView;
	RectanglesView rectView;

	GooglePlayVisionFaceFrameProcessor faceProcGV;


	boolean sendNextFrameToMs = false;
	MSCognitiveServices msCog = new MSCognitiveServices();
	private Date msCogLastCall = new Date();

	Handler handler = new Handler();
	private static final String TAG = "CameraFragment";

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_camera, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getView().setOnClickListener(onViewClicked);

		_debugText = (TextView) view.findViewById(R.id.debugText);
		_debugText2 = (TextView) view.findViewById(R.id.debugText2);
		_cameraView = (CameraView) view.findViewById(R.id.cameraView);
		rectView = (RectanglesView) view.findViewById(R.id.rectView);

		faceProcGV = new GooglePlayVisionFaceFrameProcessor(getContext(), new MyFrameFaceListener());
		// Detection runs at most once per 1000 ms. Frames in between still refresh
		// lastFrameTimestamp.
		faceProcGV.minDelayBetweenDetections = 1000;

		FotoapparatBuilder fapBuilder = Fotoapparat.with(getContext())
				.into(_cameraView)
				.previewSize(sizeAround640x480())
				.frameProcessor(faceProcGV)
				;

		// Picks the first lens found in this order: external, front, back.
		fapBuilder.lensPosition(Selectors.firstAvailable
				(
						LensPositionSelectors.external(),
						LensPositionSelectors.front(),
						LensPositionSelectors.back()
				));

		if(InternalSettings.get(getContext()).useCameraPreview())
			fapBuilder.logger(Loggers.logcat());

		_fap = fapBuilder.build();
	}

	MediaPlayer _sfxPlayer;

	private void playSfx(@RawRes int rawResId)
	{
		// The previous player is released first, so at most one player is held at a time.
		if (_sfxPlayer != null)
		{
			_sfxPlayer.stop();
			_sfxPlayer.reset();
			_sfxPlayer.release();
			_sfxPlayer = null;
		}
		_sfxPlayer = MediaPlayer.create(getContext(), rawResId);
		_sfxPlayer.start();
	}

	private void broadcastFaces(String action, int count, int lowFlyingCount)
	{
		if (getActivity() != null)
		{
			// Observers are always notified on the UI thread. The beep check below runs on the
			// calling thread.
			getActivity().runOnUiThread(new Runnable() { @Override public void run()
			{
				Intent intentOut = new Intent(action);
				intentOut.putExtra(KEY_FACES_COUNT, count);
				intentOut.putExtra(KEY_LOW_FLYING_FACES_COUNT, lowFlyingCount);
				BroadCastObserver.get().notifyObserver(intentOut);
			}});

			// Beeps only for ACTION_FACES with at least one face, and at most once per 300000 ms
			// (1000 * 60 * 5, five minutes).
			if(ACTION_FACES.equals(action)
					&& count > 0 && InternalSettings.get(getContext()).useCameraBeep()
					&& (_lastCameraBeep == null
					|| new Date().getTime() - _lastCameraBeep.getTime() > 1000 * 60 * 5
			))
			{
				playSfx(R.raw.camera_beep);
				_lastCameraBeep = new Date();
			}
		}
	}

	private void broadcastFacesDetailed()
	{
		if (getActivity() != null && InternalSettings.get(getActivity()).useCameraAudience())
		{
			getActivity().runOnUiThread(new Runnable() { @Override public void run()
			{
				_debugText2.setText(lastAudience == null ? "" : lastAudience);

				Intent intentOut = new Intent(ACTION_FACES_DETAILED);
				intentOut.putExtra(KEY_AUDIENCE, lastAudience);
				BroadCastObserver.get().notifyObserver(intentOut);
			}});
		}
	}



	public static String lastAudience = null;
	public static boolean lastAudienceIsCurrent = false;
	public static Date lastAudienceTimestamp = null;

	/** stores the next detected frame ONCE as jpeg into snapshotJpegBytes */
	public static boolean snapshotNextFrame = false;

	public static byte[] snapshotJpegBytes;

	/** returns a promise for the encoded image bytes of a taken picture */
	public Promise<byte[], Void, Void> takePictureToBytesPromise()
	{
		final DeferredObject<byte[], Void, Void> ret = new DeferredObject<>();

		// takePicture is issued from the UI thread. The returned promise is only ever resolved
		// here, when the photo arrives.
		getActivity().runOnUiThread(new Runnable() { @Override public void run()
		{
			_fap.takePicture().toPendingResult().whenAvailable
					(new PendingResult.Callback<Photo>()
					{
						@Override
						public void onResult(Photo result)
						{
							ret.resolve(result.encodedImage);
						}
					});
		}});

		return ret;
	}

	/**
	 * Detects a fragment that is no longer properly attached:
	 * detached, being removed, not added, or without view, face processor or camera.
	 */
	private boolean isZombie()
	{
		// faceProcGV becomes null in onDestroy, so a destroyed fragment also counts as a zombie.
		return
			isDetached()
			|| isRemoving()
			|| !isAdded()
			|| faceProcGV == null
			|| getView() == null
			|| _fap == null;
	}

	/**
	 * Restarts the camera when no frame has been delivered for more than 5s.
	 * @return FALSE if this fragment is a zombie, otherwise TRUE.
	 */
	public boolean restartCameraIfStale()
	{
		if(isZombie())
			return false;

		Log.d(TAG, "restartCameraIfStale check");

		// check when we did last get a frame and assume the camera is frozen
		// if this did not happen for more than 5s
		if(System.currentTimeMillis() - faceProcGV.lastFrameTimestamp > 5000)
		{
			Log.d(TAG, "restartCameraIfStale restarting camera");
			// stop and start are guarded separately, so a failing stop still lets start run.
			try { _fap.stop(); } catch (Exception e) { Log.w(TAG, "restartCameraIfStale stop: ", e); }
			try { _fap.start(); } catch (Exception e) { Log.w(TAG, "restartCameraIfStale start: ", e); }
		}

		return true;
	}
	
	@Override
	public void onStart()
	{
		Log.d(TAG, "start " + hashCode());
		super.onStart();
		_fap.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Log.d(TAG, "stop");
		super.onStop();
		_fap.stop();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "destroyed");
		super.onDestroy();

		if(faceProcGV != null)
		{
			faceProcGV.release();
			faceProcGV = null;
		}
		if (_sfxPlayer != null)
		{
			_sfxPlayer.release();
			_sfxPlayer = null;
		}
	}

	private View.OnClickListener onViewClicked = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			Log.d(TAG, "onViewClicked");
			// Forces the next detected frame to be sent to msCog.
			sendNextFrameToMs = true;

			if (onClickListener != null)
				onClickListener.onClick(v);
		}
	};

	private Runnable resetAudience = new Runnable()
	{
		@Override
		public void run()
		{
			lastAudience = null;
			lastAudienceIsCurrent = true;
			lastAudienceTimestamp = new Date();
			broadcastFacesDetailed();
		}
	};

	private Date _lastCameraBeep;

	public static final String KEY_FACES_COUNT = "faces_count";
	public static final String KEY_LOW_FLYING_FACES_COUNT = "low_flying_faces_count";
	public static final String KEY_AUDIENCE = "audience";

	public static final String ACTION_FACES = "de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES";
	public static final String ACTION_FACES_DELAYED = "de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES_DELAYED";
	public static final String ACTION_FACES_DETAILED = "de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES_DETAILED";

	/**
	 * Summary of one detection used to tell whether the face set changed between frames.
	 */
	private static class FaceSetGeneralizedState
	{
		public HashSet<Integer> faceIds = new HashSet<>();

		/** 0-1 */
		public List<RectF> rects;

		/** the number of faces whose top edge lies in the lower half of the frame */
		public int lowFlyingFaceCount;

		public FaceSetGeneralizedState(SparseArray<Face> faces, Frame sourceFrame)
		{
			for (int i = 0; i < faces.size(); i++)
			{
				Face f = faces.valueAt(i);
				faceIds.add(f.getId());
			}

			this.rects = GooglePlayVisionFaceFrameProcessor.facesToFrameRelativeRectangles(faces, sourceFrame);

			lowFlyingFaceCount = GooglePlayVisionFaceFrameProcessor.countFacesInLowerHalf(rects);
		}

		/**
		 * False when there are no faces. True only if every face lies in the lower half.
		 */
		public boolean containsOnlyFacesInLowerHalf()
		{ return lowFlyingFaceCount > 0 && lowFlyingFaceCount == rects.size(); }

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof FaceSetGeneralizedState && equals((FaceSetGeneralizedState) obj);
		}

		public boolean equals(FaceSetGeneralizedState other)
		{
			return this.faceIds.equals(other.faceIds)
					&& this.lowFlyingFaceCount == other.lowFlyingFaceCount;
		}
	}

	private class MyFrameFaceListener implements GooglePlayVisionFaceFrameProcessor.OnFacesDetectedListener
	{
		SparseArray<Face> prevFaces;

		FaceSetGeneralizedState prevFacesState;

		long prevFacesStateChangedTimestamp;

		boolean prevFacesStateDelayedBroadcasted;

		@Override
		public void onFacesDetected(final SparseArray<Face> faces, final long debugDuration, final Frame sourceFrame)
		{
			final float faceDelta = (prevFaces == null)
					? -1 : GooglePlayVisionFaceFrameProcessor.faceSetDistance(prevFaces, faces);

			getActivity().runOnUiThread(new Runnable() { @Override public void run()
			{
				StringBuilder sbFids = new StringBuilder();
				for (int i = 0; i < faces.size(); i++)
					sbFids.append(faces.valueAt(i).getId() + ",");

				String s = "faces:" + sbFids.toString() + " t:" + debugDuration + " d:" + String.format(Locale.ENGLISH, "%.1f", faceDelta);

				List<RectF> rects = GooglePlayVisionFaceFrameProcessor.facesToFrameRelativeRectangles(faces, sourceFrame);

				rectView.setRectangles(rects);

				_debugText.setText(s);
			}});


			long now = System.currentTimeMillis();
			FaceSetGeneralizedState newFaceState = new FaceSetGeneralizedState(faces, sourceFrame);

			// Equality looks only at face ids and the count of faces in the lower half, so faces
			// moving within the frame keep the 2s timer running.
			if (prevFacesState == null || !newFaceState.equals(prevFacesState))
			{
				// reset timer anyway
				prevFacesStateChangedTimestamp = now;
				prevFacesStateDelayedBroadcasted = false;
			}

			// broadcast once after the face state stayed unchanged for 2s
			if (!prevFacesStateDelayedBroadcasted && now - prevFacesStateChangedTimestamp >= 2 * 1000)
			{
				broadcastFaces(ACTION_FACES_DELAYED, faces.size(), prevFacesState.lowFlyingFaceCount);

				prevFacesStateDelayedBroadcasted = true;
			}

			prevFacesState = newFaceState;


			// faceSetDistance returns 1000 or 900 on any change in face membership, so such a
			// change always broadcasts. Otherwise the summed area change must exceed 0.5: one face
			// growing from area 100 to 160 gives 0.6.
			if (prevFaces == null || faceDelta > .5)
			{
				// prevFaces only moves when the change exceeds 0.5, so small size drifts add up
				// against the last broadcast set rather than the previous frame.
				prevFaces = faces;
				// prevFacesState already holds this frame's state after the assignment above.
				broadcastFaces(ACTION_FACES, faces.size(), prevFacesState.lowFlyingFaceCount);
				// No faces marks the stored audience as no longer current.
				if (faces.size() == 0)
				{
					lastAudienceIsCurrent = false;
					broadcastFacesDetailed();
				}
				else if(InternalSettings.get(getActivity()).useCameraAudience())
				{
					sendNextFrameToMs = true;
				}


			}


			if (sendNextFrameToMs)
			{
				// The flag is cleared before the 1s throttle below, so a request dropped by the
				// throttle is not retried. That return also skips the snapshot step for this
				// frame.
				sendNextFrameToMs = false;

				final byte[] jpegBytes
						= CameraTools.nv21BytesToJpegBytes(sourceFrame);

				getActivity().runOnUiThread(new Runnable() { @Override public void run()
				{
					Toast.makeText(CameraFragment.this.getContext(), "Personenerkennung...", Toast.LENGTH_SHORT).show();
				}});

				Date now2 = new Date();
				if (now2.getTime() - msCogLastCall.getTime() < 1 * 1000)
					return;
				msCogLastCall = now2;

				msCog.promiseDetectFaces(jpegBytes)
						.done(new DoneCallback<MSCognitiveServices.ResultWrap>()
						{ @Override public void onDone(MSCognitiveServices.ResultWrap result)
						{
							if (result != null)
							{
								String audience = TextUtils.join(" ", result.getTags());

								lastAudience = audience;
								lastAudienceIsCurrent = true;
								lastAudienceTimestamp = new Date();

								broadcastFacesDetailed();

								// Keeping at most one pending reset means each new result restarts
								// the 120 s (1000 * 120 ms) window before the audience is cleared.
								handler.removeCallbacks(resetAudience);
								handler.postDelayed(resetAudience, 1000 * 120);
							}
						}});
			}

			if (snapshotNextFrame)
			{
				snapshotNextFrame = false;
				snapshotJpegBytes = CameraTools.nv21BytesToJpegBytes(sourceFrame);
			}
		}
	}

	private static class IntKeyExtractionComparator<T> implements Comparator<T>
	{
		interface KeyExtractor<T> { int getSortValue(T obj); }

		KeyExtractor<T> _keyEx;

		IntKeyExtractionComparator(KeyExtractor<T> keyEx)
		{
			_keyEx = keyEx;
		}

		@Override
		public int compare(T left, T right)
		{
			return Integer.compare(_keyEx.getSortValue(left), _keyEx.getSortValue(right));
		}
	}

	/**
	 * Picks the size whose pixel count is closest to 307200 (640 * 480), or null when none are
	 * offered. For example, 800x600 is 172800 away and 352x288 is 205824 away, so 800x600 wins. On
	 * ties, Collections.min keeps the first in iteration order.
	 */
	public static SelectorFunction<Collection<Size>, Size> sizeAround640x480()
	{
		return new SelectorFunction<Collection<Size>, Size>()
		{
			@Override
			public Size select(Collection<Size> items)
			{
				return items.isEmpty()
						? null
						: Collections.min(items, new IntKeyExtractionComparator<Size>(new IntKeyExtractionComparator.KeyExtractor<Size>()
				{ @Override public int getSortValue(Size obj) { return Math.abs(obj.width * obj.height - (640 * 480)); }}));
			}
		};
	}
}
