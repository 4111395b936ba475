/*
 * Sends an image to the Microsoft Face API detect endpoint and turns the JSON reply into Face
 * objects, wrapped in a ResultWrap that derives simple tags from them. promiseDetectFaces runs the
 * blocking detectFaces on the shared task pool and returns a jdeferred Promise. detectFaces posts
 * the raw bytes with the subscription-key header through the app-wide OkHttp client and parses
 * only HTTP 200 replies.
 */
package de.selnora.android.et4pagesstick.camera;

import android.os.AsyncTask;
import android.util.Log;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.JacksonJsonParser;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MSCognitiveServices {

    private final static String TAG = "MSCognitiveServices";

    private String _apiKey = "YOUR_API_KEY";
    private String _apiHost = "westeurope.api.cognitive.microsoft.com";


	public Promise<ResultWrap, Exception, Void> promiseDetectFaces(final byte[] imageBytes) {
		final DeferredObject<ResultWrap, Exception, Void> def = new DeferredObject<>();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] params) {
				try {
					// detectFaces catches failures of the call and of parsing and returns null, so
					// a resolved null means detection failed. reject only sees exceptions thrown
					// outside that try block.
					def.resolve(detectFaces(imageBytes));
				} catch (Exception ex) {
					def.reject(ex);
				}
				return null;
			}
		}.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR);
		return def;
	}

	/**
	 * Blocks on the network, so it must run off the main thread. Returns null for any non-200
	 * status and for a failed call or parse.
	 */
	public ResultWrap detectFaces(byte[] imageBytes) {
		ResultWrap wrap = null;

		String urlBase = String.format("https://%s/face/v1.0/detect", _apiHost);

		// Of the attributes requested here, getTags reads only age, gender and makeup.
		HttpUrl url = HttpUrl.parse(urlBase).newBuilder()
				.addQueryParameter("returnFaceId", "false")
				.addQueryParameter("returnFaceLandmarks", "false")
				.addQueryParameter("returnFaceAttributes", "age,gender,headPose,smile,facialHair,glasses,emotion,hair,makeup,occlusion,accessories,blur,exposure,noise")
				.build();

		OkHttpClient client = AppContext.sharedHttpClient;


		Request httpRequest = new Request.Builder()
				.url(url)
				.addHeader("Ocp-Apim-Subscription-Key", _apiKey)
				.post(RequestBody.create(MediaType.parse("application/octet-stream"), imageBytes))
				.build();

		try {
			Response resp = client.newCall(httpRequest).execute();
			String respString = resp.body().string(); //string consumes resp
			Log.d(TAG, "got status=" + resp.code() + ", chars=" + respString.length());
			if (resp.code() == 200) {
				List<Face> faces = JacksonJsonParser.deserialize(respString, FaceList.class);
				Log.d(TAG, "got " + faces.size() + " faces");
				wrap = new ResultWrap(faces);
				wrap.raw = respString;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return wrap;
	}

    public static class ResultWrap {

		public String raw;
        public List<Face> faces;

        public ResultWrap(List<Face> faces) {
            this.faces = faces;
        }

        /**
         * Adds one "person:<g>:<age>" tag per face, where g is f, m or u and the age is rounded.
         * It also adds "makeup" for each face with eye or lip makeup, so that tag can repeat. An
         * age of 0 and ages from 17 to 20 count as neither child nor adult. Example: female 35,
         * male 38 and age 8 give three faces, two adults and one child, so "family". Female 30 and
         * male 40 differ by 10, which is under 15, so "couple".
         */
        public List<String> getTags() {
            List<String> ret = new ArrayList<>();
            int count = faces.size();
            int countF = 0;
            int countM = 0;
            int countChild = 0;
			int countAdult = 0;
            // These start values lie outside any real age, so the first face sets both. Only the
            // couple test reads them.
            double minAge = 1000;
            double maxAge = -1000;
            for (Face f : faces) {
                if ("female".equals(f.faceAttributes.gender)) {
                    countF++;
                }
                if ("male".equals(f.faceAttributes.gender)) {
                    countM++;
                }
                if (f.faceAttributes.age > 0 && f.faceAttributes.age < 17) {
                    countChild++;
                }
				if (f.faceAttributes.age > 20) {
					countAdult++;
				}
                minAge = Math.min(minAge, f.faceAttributes.age);
                maxAge = Math.max(maxAge, f.faceAttributes.age);
                String gch = "u";
                if ("female".equals(f.faceAttributes.gender)) {
                    gch = "f";
                } else if ("male".equals(f.faceAttributes.gender)) {
                    gch = "m";
                }
                ret.add("person:" + gch + ":" + (int)Math.round(f.faceAttributes.age));

                if (f.faceAttributes.makeup != null) {
                    if (f.faceAttributes.makeup.eyeMakeup || f.faceAttributes.makeup.lipMakeup) {
                        ret.add("makeup");
                    }
                }

            }
            if (count >= 3 && countF > 0 && countM > 0 && countChild > 0 && countAdult >= 2) {
                ret.add("family");
            } else if (count == 2 && countF > 0 && countM > 0 && countChild == 0 && Math.abs(maxAge - minAge) < 15) {
                ret.add("couple");
            }
            if (count == 1) {
                ret.add("alone");
            }
            if (count == 0) {
                ret.add("nobody");
            }

            return ret;
        }
    }

	/**
	 * Concrete subclass, so the parser can be given a class whose element type Face is not lost to
	 * generic erasure.
	 */
	public static class FaceList extends ArrayList<Face> {

	}

	public static class Face {
		public String faceId;
		public FaceAttributes faceAttributes;
	}

	public static class FaceAttributes {
        public double age;
        public String gender;
		public int smile;
		public String glasses;
		public Makeup makeup;
	}

    public static class Makeup {
        public boolean eyeMakeup;
        public boolean lipMakeup;
    }
}
