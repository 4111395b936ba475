package de.selnora.android.et4pagesstick.et4;

import android.text.TextUtils;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.JacksonJsonParser;
import de.selnora.android.et4pagesstick.util.CustomException;
import de.selnora.android.et4pagesstick.util.ExceptionType;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.vET2014A_MULTI.DeSelnoraET2014AMULTI;

import eContent.Maps.Generated.MetaRequest.MetaRequestOuterClass;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the meta/content service: sequence settings and predefined queries as JSON, the
 * multi search as protobuf and the URL shortener as plain text. Stateless apart from the base
 * URL, so instances may be used from several threads.
 */
public class MetaApiClient {

    private static final String LOG_TAG = "MetaApiClient";

    private static final String URL_LIVE = "https://meta.service.example";
    private static final String URL_STAGE = "https://meta-stage.service.example";

    private static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");

    private final String mBaseUrl;

    /**
     * @param baseUrl base URL of the service, null for the default (live) server
     */
    public MetaApiClient(String baseUrl) {
        mBaseUrl = baseUrl != null ? baseUrl : getUrl(null);
    }

    /**
     * Maps the metaServer setting to a base URL: "stage" to the stage server, a value that is
     * itself a URL to that URL, anything else (default "live") to the live server.
     */
    public static String getUrl(String metaServer) {
        if ("stage".equals(metaServer)) {
            return URL_STAGE;
        } else if (metaServer != null && metaServer.contains("://")) {
            return metaServer;
        }
        return URL_LIVE;
    }

    /**
     * GET api/sequence?experience=&terminal=&audience= : the sequence settings of an experience.
     * Never returns null.
     */
    public SequenceSettingsWrap getSequence(String experience, String terminal, String audience) throws CustomException {
        HttpUrl url = HttpUrl.parse(mBaseUrl).newBuilder().addPathSegments("api/sequence")
                .addQueryParameter("experience", experience)
                .addQueryParameter("terminal", terminal)
                .addQueryParameter("audience", audience)
                .build();
        return parseJson(getString(new Request.Builder().url(url).build()), SequenceSettingsWrap.class);
    }

    /**
     * GET api/predefined/slideshow?experience=&terminal=&audience= : answers
     * {"query_list":[...]}, the predefined queries meant for slideshows. The list may be null.
     */
    public List<PredefinedQuery> getPredefinedQuerySlideShowQueries(String experience, String terminal, String audience) throws CustomException {
        HttpUrl url = HttpUrl.parse(mBaseUrl).newBuilder().addPathSegments("api/predefined/slideshow")
                .addQueryParameter("experience", experience)
                .addQueryParameter("terminal", terminal)
                .addQueryParameter("audience", audience)
                .build();
        return parseJson(getString(new Request.Builder().url(url).build()), PredefinedConfig.class).query_list;
    }

    /**
     * POST api/multi with the protobuf MetaRequest, answered by a protobuf MultiResult.
     */
    public DeSelnoraET2014AMULTI.MultiResult searchMulti(MetaRequestOuterClass.MetaRequest request) throws CustomException {
        Request httpRequest = new Request.Builder()
                .url(HttpUrl.parse(mBaseUrl).newBuilder().addPathSegments("api/multi").build())
                .addHeader("Accept", "application/x-protobuf")
                .post(RequestBody.create(PROTOBUF, request.toByteArray()))
                .build();
        try {
            Response resp = AppContext.sharedHttpClient.newCall(httpRequest).execute();
            try {
                checkStatus(resp);
                return DeSelnoraET2014AMULTI.MultiResult.parseFrom(resp.body().bytes());
            } finally {
                resp.close();
            }
        } catch (InvalidProtocolBufferException e) {
            throw new CustomException("Ungültige Antwort vom Server", e, ExceptionType.OTHER);
        } catch (IOException e) {
            throw new CustomException("Server nicht erreichbar", e, ExceptionType.NETWORK);
        }
    }

    /**
     * GET api/shorten?url= : the short URL as plain text. Null on any failure, so the item simply
     * gets no QR code.
     */
    public String shorten(String longUrl) {
        HttpUrl url = HttpUrl.parse(mBaseUrl).newBuilder().addPathSegments("api/shorten")
                .addQueryParameter("url", longUrl)
                .build();
        try {
            String shortUrl = getString(new Request.Builder().url(url).build()).trim();
            return TextUtils.isEmpty(shortUrl) ? null : shortUrl;
        } catch (CustomException e) {
            Utils.printDebugMessage(LOG_TAG, "shorten failed for " + longUrl, e);
            return null;
        }
    }

    private static String getString(Request request) throws CustomException {
        try {
            Response resp = AppContext.sharedHttpClient.newCall(request).execute();
            try {
                checkStatus(resp);
                return resp.body().string();
            } finally {
                resp.close();
            }
        } catch (IOException e) {
            throw new CustomException("Server nicht erreichbar", e, ExceptionType.NETWORK);
        }
    }

    private static void checkStatus(Response resp) throws CustomException {
        if (!resp.isSuccessful()) {
            throw new CustomException("Server antwortete mit Status " + resp.code(), ExceptionType.OTHER);
        }
    }

    private static <T> T parseJson(String json, Class<T> clazz) throws CustomException {
        try {
            T ret = JacksonJsonParser.deserializeOrThrow(json, clazz);
            if (ret == null) {
                throw new CustomException("Leere Antwort vom Server", ExceptionType.OTHER);
            }
            return ret;
        } catch (IOException e) {
            throw new CustomException("Ungültige Antwort vom Server", e, ExceptionType.OTHER);
        }
    }
}
