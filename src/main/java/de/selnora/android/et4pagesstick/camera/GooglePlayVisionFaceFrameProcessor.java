package de.selnora.android.et4pagesstick.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** runs Google Play Services face detection on camera preview frames */
class GooglePlayVisionFaceFrameProcessor implements FrameProcessor
{
	private FaceDetector _detector;

	private OnFacesDetectedListener _onFaces;

	/** msecs */
	long minDelayBetweenDetections;

	/** used to check if the camera has stopped delivering new frames */
	long lastFrameTimestamp;

	private long _prevDetectionTimestamp;

	interface OnFacesDetectedListener
	{ void onFacesDetected(final SparseArray<Face> faces, final long debugDuration, final Frame sourceFrame); }

	@Override
	public void processFrame(Frame frame)
	{
		// Frames are dropped after release or while the detector is not operational, without
		// updating lastFrameTimestamp.
		if(_detector == null || !_detector.isOperational())
			return;

		long now = System.currentTimeMillis();
		// Stamped before the throttle check, so skipped frames still show the camera is alive.
		lastFrameTimestamp = now;

		// With a previous detection at 10000 and a delay of 1000, frames before 11000 are skipped.
		// A delay of 0 disables throttling.
		if(minDelayBetweenDetections > 0 && _prevDetectionTimestamp + minDelayBetweenDetections > now)
			return;

		ByteBuffer bb = ByteBuffer.wrap(frame.image);
		com.google.android.gms.vision.Frame gframe
				= new com.google.android.gms.vision.Frame.Builder()
				.setImageData(bb, frame.size.width, frame.size.height, ImageFormat.NV21)
				.setRotation(fotoRotationToGmsRotation(frame.rotation))
				.build();

		final SparseArray<Face> faces = _detector.detect(gframe);

		long msAfterDetect = System.currentTimeMillis();

		// The interval is measured from the start of one detection to the start of the next.
		_prevDetectionTimestamp = now;

		_onFaces.onFacesDetected(faces, msAfterDetect - now, frame);
	}

	/** maps the frame rotation in degrees to the GMS frame rotation value */
	private static int fotoRotationToGmsRotation(int rotation)
	{
		final int ret;

		switch (rotation)
		{
			case 90: ret = 3; break;
			case 180: ret = 2; break;
			case 270: ret = 1; break;
			// Any value other than 90, 180 or 270 maps to 0.
			default:
			case 0: ret = 0;
		}

		return ret;
	}

	GooglePlayVisionFaceFrameProcessor(Context context, GooglePlayVisionFaceFrameProcessor.OnFacesDetectedListener onFaces)
	{
		_onFaces = onFaces;
		// Tracking keeps face ids stable across frames, which faceSetDistance and
		// FaceSetGeneralizedState rely on.
		_detector = new FaceDetector.Builder(context).setTrackingEnabled(true).build();
	}

	void release()
	{
		if (_detector != null)
		{
			_detector.release();
			_detector = null;
		}
	}

	/**
	 * compares two sets of faces:
	 * 1000: face count differs
	 * 900: a face id of the current set is not in the previous set
	 * otherwise: sum of the relative area changes of all faces
	 */
	public static float faceSetDistance(SparseArray<Face> prev, SparseArray<Face> current)
	{
		if (prev.size() == current.size())
		{
			float ret = 0;
			for (int i = 0; i < current.size(); i++)
			{
				Face f = current.valueAt(i);

				int currentKey = current.keyAt(i);
				Face oldFace = prev.get(currentKey);

				if (oldFace == null)
				{
					// 900 and 1000 sit far above the 0.5 change threshold used by the caller.
					return 900; // new person has entered the frame
				}

				{
					float oldArea = oldFace.getWidth() * oldFace.getHeight();
					float newArea = f.getWidth() * f.getHeight();
					// Old 100x100 and new 120x120 give |1 - 14400/10000| = 0.44. Equal sizes add
					// 0.
					double areaDist = Math.abs(1.0 - newArea / oldArea);

					ret += areaDist;
				}
			}

			return ret;
		}

		return 1000; // face count mismatch
	}

	public static List<RectF> facesToFrameRelativeRectangles(SparseArray<Face> faces, Frame sourceFrame)
	{
		List<RectF> rects = new ArrayList<>();
		for (int i = 0; i < faces.size(); i++)
		{
			Face f = faces.valueAt(i);
			RectF r = new RectF(
					f.getPosition().x / sourceFrame.size.width,
					f.getPosition().y / sourceFrame.size.height,
					(f.getPosition().x + f.getWidth()) / sourceFrame.size.width,
					(f.getPosition().y + f.getHeight()) / sourceFrame.size.height
			);
			rects.add(r);
		}
		return rects;
	}

	/** counts the rectangles whose top edge lies in the lower half of the frame */
	public static int countFacesInLowerHalf(List<RectF> rects)
	{
		int count = 0;
		for (RectF rect : rects)
		{
			if(rect.top >= .5)
				count++;
		}
		return count;
	}
}
