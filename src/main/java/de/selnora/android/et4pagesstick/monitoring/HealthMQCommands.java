package de.selnora.android.et4pagesstick.monitoring;

import android.util.Log;

import com.rabbitmq.client.AMQP;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The messages this installation puts on the health queue: a hello after connecting, and one
 * reply per request. Both carry the installation's current ping data as JSON (cause "hello" or
 * "mq-request"); a reply carries the request's correlation id.
 */
public class HealthMQCommands {

    private static final String LOG_TAG = "HealthMQCommands";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private HealthMQClient _client;

    public void setClient(HealthMQClient client) {
        _client = client;
    }

    /**
     * Runs on the MQ thread right after the consumer is registered.
     */
    public void sendHello() throws IOException {
        _client.sendMessage(createHealthJson("hello"), new HealthMessageMeta(CONTENT_TYPE_JSON, null));
    }

    /**
     * Runs on the consumer thread; the reply is sent from the MQ thread, because channels are
     * not thread safe.
     */
    public void handleMessage(HealthMessageMeta meta, byte[] body) throws IOException {
        Log.d(LOG_TAG, "handleMessage " + meta.correlationId + " " + new String(body, Charset.forName("UTF-8")));

        final HealthMessageMeta replyMeta = new HealthMessageMeta(CONTENT_TYPE_JSON, meta.correlationId);
        _client.runOnMQThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _client.sendMessage(createHealthJson("mq-request"), replyMeta);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "reply failed", e);
                }
            }
        });
    }

    private byte[] createHealthJson(String cause) {
        PingData data = Monitoring.getInstance().createPingData(_client.getContext(), true);
        data.setCause(cause);
        return data.toJson().getBytes(Charset.forName("UTF-8"));
    }

    public static class HealthMessageMeta {
        public String contentType;
        public String correlationId;

        public HealthMessageMeta(String contentType, String correlationId) {
            this.contentType = contentType;
            this.correlationId = correlationId;
        }

        public static HealthMessageMeta fromIncoming(AMQP.BasicProperties props) {
            return new HealthMessageMeta(props.getContentType(), props.getCorrelationId());
        }
    }
}
