package de.selnora.android.et4pagesstick.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import io.fotoapparat.preview.Frame;

import java.io.ByteArrayOutputStream;

/** conversions of camera preview frames */
class CameraTools
{
	private static final int JPEG_QUALITY = 90;

	/**
	 * Encodes the NV21 preview image of the frame as JPEG, in the frame's own (unrotated)
	 * orientation.
	 */
	public static byte[] nv21BytesToJpegBytes(Frame frame)
	{
		int width = frame.size.width;
		int height = frame.size.height;
		YuvImage yuv = new YuvImage(frame.image, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		yuv.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, out);
		return out.toByteArray();
	}
}
