/*
 * Keeps one process-wide AMQP connection to a health message service, with all setup work on a
 * dedicated handler thread. start() creates that thread once and posts a connect attempt, and a
 * failed attempt retries one minute later. After connecting, the client declares a
 * per-installation queue bound by the installation id, consumes from it and sends a hello. Each
 * delivery is turned into message meta and passed to a fresh HealthMQCommands, which can reply
 * through sendMessage or queue work on the same thread through runOnMQThread. The host activity
 * reference is only stored here and handed out.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.settings.AllSettings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

/**
 * Opens a connection, sends messages, receives messages, also takes instructions on what to do with received messages.
 */
public class HealthMQClient {

    /**
     * Created eagerly, so every caller shares the same connection, channel and handler thread.
     */
    private static final HealthMQClient _instance = new HealthMQClient();

    private static final String LOG_TAG = "HealthMQClient";

    /**
     * Set by start(); ensureConnection does nothing while it is still null.
     */
    private Context _context;
    private Connection _connection;
    private Channel _channel;

    // use a handler to post work to the MQ Thread
    // because AMQP connections and channels are NOT THREAD SAFE
    private Handler _handler = null;
    private HandlerThread _handlerThread = null;

    private HostActivity _hostActivity;

    public static HealthMQClient getInstance() {
        return _instance;
    }

    public Context getContext() {
        return _context;
    }

    public void setHostActivity(HostActivity hostActivity) {
        _hostActivity = hostActivity;
    }

    public HostActivity getHostActivity() {
        return _hostActivity;
    }

    /*** connect and keep connected, keep trying to connect on failure later on ***/
    public void start(Context ctx) {

        // construct handler
        if(_handler == null) {
            // The thread is built only on the first start(), so later calls reuse it instead of
            // creating another looper thread.
            _handlerThread = new HandlerThread("HealthMQClientHandlerThread");
            _handlerThread.start();
            _handler = new Handler(_handlerThread.getLooper());
        }

        // remember the context
        _context = ctx;

        // connect
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the MQ thread, so the blocking connect never happens on the caller's
                // thread.
                ensureConnection();
            }
        });
    }

    private void ensureConnection() {

        if(_context == null)
            return;

        // An open connection with an open channel means there is nothing to do, which keeps
        // repeated start() calls cheap.
        if(_connection != null && _connection.isOpen() && _channel != null && _channel.isOpen())
            return;

        // open a connection
        try {
            initConnection();
        }
        catch (Exception e) {

            // we'll reconnect later:
            Log.e(LOG_TAG, "ensureConnection failed", e);
            // a connection opened before the failure is closed, so the retry does not leave it open
            if(_connection != null) _connection.abort();
            // Each failure posts exactly one new attempt 60000 ms (one minute) later on the same
            // thread, so attempts form a chain one minute apart until a connect succeeds.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureConnection();
                }
            }, 60000L);
        }
    }

    private void initConnection() throws NoSuchAlgorithmException, KeyManagementException, URISyntaxException, IOException, TimeoutException {

        // The installation id names the connection and also builds the queue name, routing key and
        // consumer tag, which ties all broker-side state to this install.
        String instId = AllSettings.getInstallationId(_context);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqps://app-user:<PASSWORD>@mq.service.example:5938/health");
        // Automatic and topology recovery let the client library reconnect and redeclare the
        // queue, binding and consumer after a network drop, without going back through
        // ensureConnection.
        factory.setAutomaticRecoveryEnabled(true);
        factory.setTopologyRecoveryEnabled(true);
        // Connection timeout in milliseconds, i.e. 20 seconds.
        factory.setConnectionTimeout(20000);
        _connection = factory.newConnection(instId);
        _connection.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                Log.d(LOG_TAG, "_connection.shutdownCompleted", cause);
            }
        });

        _channel = _connection.createChannel();
        _channel.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                Log.d(LOG_TAG, "_channel.shutdownCompleted", cause);
            }
        });

        // listen to incoming messages
        String incomingQueueName = "s2a-" + instId;
        // The queue is non-durable, non-exclusive and auto-delete, so the broker removes it once
        // its last consumer goes away; installation abc, for example, gets queue s2a-abc.
        AMQP.Queue.DeclareOk incomingQueueDecl = _channel.queueDeclare(incomingQueueName, false, false, true, null);
        // Messages published to exchange service2app with a routing key equal to the installation
        // id are routed into this queue.
        _channel.queueBind(incomingQueueDecl.getQueue(), "service2app", instId);

        String myConsumerTag = "ct-" + instId;
        // With autoAck true, messages are acknowledged on delivery, so a message whose handling
        // throws is not redelivered.
        _channel.basicConsume(incomingQueueDecl.getQueue(), true, myConsumerTag, new TheConsumer(this));

        // say hello
        getCommandHandler().sendHello();
    }

    private void handleCommand(HealthMQCommands.HealthMessageMeta meta, byte[] body) throws IOException {
        getCommandHandler().handleMessage(meta, body);
    }

    /**
     * Publishes to exchange app2service with routing key service, copying the content type and
     * correlation id from meta; it uses _channel directly, so it needs an open connection and
     * should run on the MQ thread.
     */
    public void sendMessage(byte[] body, HealthMQCommands.HealthMessageMeta meta) throws IOException {

        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentType(meta.contentType)
                .correlationId(meta.correlationId)
                .build();

        _channel.basicPublish("app2service", "service", props, body);
    }

    /**
     * Queues r on the MQ thread; start() must have run first, because _handler is created there.
     */
    public void runOnMQThread(Runnable r) {
        _handler.post(r);
    }

    /**
     * Bridges the library's consumer callbacks to the parent client: deliveries are acted on,
     * while shutdown and recovery are only logged and the other callbacks do nothing.
     */
    private static class TheConsumer implements Consumer {

        private final HealthMQClient _parent;

        TheConsumer(HealthMQClient parent) {
            _parent = parent;
        }

        @Override
        public void handleConsumeOk(String consumerTag) {

        }

        @Override
        public void handleCancelOk(String consumerTag) {

        }

        @Override
        public void handleCancel(String consumerTag) throws IOException {

        }

        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            Log.d(LOG_TAG, "handleShutdownSignal " + consumerTag, sig);
        }

        @Override
        public void handleRecoverOk(String consumerTag) {
            Log.d(LOG_TAG, "handleRecoverOk " + consumerTag);
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

            // This runs on the library's consumer dispatch thread, not on the handler thread, and
            // the message is handled there directly.
            HealthMQCommands.HealthMessageMeta meta = HealthMQCommands.HealthMessageMeta.fromIncoming(properties);
            _parent.handleCommand(meta, body);
        }
    }

    /**
     * A new HealthMQCommands is built on each call, so it keeps no state between messages, and it
     * gets a back-reference to this client for replies.
     */
    private HealthMQCommands getCommandHandler() {
        HealthMQCommands cmds = new HealthMQCommands();
        cmds.setClient(this);
        return cmds;
    }
}
