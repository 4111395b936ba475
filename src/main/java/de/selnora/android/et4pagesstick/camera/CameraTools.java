package de.selnora.android.et4pagesstick.camera;

import android.graphics.Bitmap;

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
		Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(frame.image, width, height), width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	/** BT.601 YUV to RGB: the Y plane, then V and U interleaved for each 2x2 block */
	private static int[] nv21ToArgb(byte[] nv21, int width, int height)
	{
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			int uv = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++)
			{
				int c = Math.max(0, (nv21[y * width + x] & 0xff) - 16) * 298;
				int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
				int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
				int r = clamp((c + 409 * v + 128) >> 8);
				int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((c + 516 * u + 128) >> 8);
				argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	private static int clamp(int value)
	{
		return Math.max(0, Math.min(255, value));
	}
}
