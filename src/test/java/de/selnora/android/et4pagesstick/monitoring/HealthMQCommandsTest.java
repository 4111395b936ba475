/*
 * Robolectric test for the health messages the app publishes. It takes the HealthMQClient
 * singleton, clears its handler, starts it, and then plants a dynamic Proxy Channel that records
 * the arguments of each basicPublish call. With that channel, HealthMQCommands can send a hello
 * and answer an incoming request without a broker. The test polls until two publishes arrive and
 * checks exchange, routing key, content type, correlation id, and the cause and installation id in
 * the JSON body.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.app.Application;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.selnora.android.et4pagesstick.settings.AllSettings;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HealthMQCommandsTest {

    @Test
    public void helloAndRepliesCarryTheHealthDataAndTheRequestsCorrelationId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HealthMQClient client = HealthMQClient.getInstance();
        // the client's thread outlives a test's application
        ReflectionHelpers.setField(client, "_handler", null);
        // connecting fails: the broker URI holds a redacted password
        client.start(app);
        // where the broker's channel would be: one that keeps what is published
        final List<Object[]> published = Collections.synchronizedList(new ArrayList<Object[]>());
        // The proxy returns null for every Channel method; that is valid for void and object
        // results, while a method with a primitive result would throw NullPointerException.
        Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("basicPublish")) {
                        published.add(args);
                    }
                    return null;
                });
        // Set after start, replacing whatever start left in the field.
        ReflectionHelpers.setField(client, "_channel", channel);

        HealthMQCommands commands = new HealthMQCommands();
        commands.setClient(client);
        commands.sendHello();
        // The request carries correlation id req-7, which the reply must echo; the hello carries
        // none.
        AMQP.BasicProperties request = new AMQP.BasicProperties.Builder().contentType("application/json").correlationId("req-7").build();
        commands.handleMessage(HealthMQCommands.HealthMessageMeta.fromIncoming(request), "{}".getBytes(StandardCharsets.UTF_8));
        // Publishing happens off the test thread, so the test polls up to 100 times 100 ms, about
        // ten seconds, and stops early at two messages.
        for (int i = 0; i < 100 && published.size() < 2; i++) {
            Thread.sleep(100);
        }

        assertEquals(2, published.size());
        // The expected order is the hello first, then the reply to the request.
        String[] causes = {"hello", "mq-request"};
        String[] correlationIds = {null, "req-7"};
        for (int i = 0; i < 2; i++) {
            Object[] args = published.get(i);
            // Both messages go to exchange app2service with routing key service.
            assertEquals("app2service", args[0]);
            assertEquals("service", args[1]);
            AMQP.BasicProperties props = (AMQP.BasicProperties) args[2];
            assertEquals("application/json", props.getContentType());
            assertEquals(correlationIds[i], props.getCorrelationId());
            JSONObject health = new JSONObject(new String((byte[]) args[3], StandardCharsets.UTF_8));
            assertEquals(causes[i], health.getString("cause"));
            assertEquals(AllSettings.getInstallationId(app), health.getString("installationId"));
        }
    }
}
