/*
 * Tests MqttManager against an in-process Moquette broker that is started once for the whole class
 * on a fixed local port. Tests get managers through connected(), which records them so the @After
 * hook can disconnect them. Handlers made by into() push "topic message" strings into blocking
 * queues, and next() drains those queues with a timeout. The cases cover publishing, topic routing
 * with wildcards, unsubscribing by topic or by handler, reconnection after a broker restart, and
 * App answering World on the Hello topic.
 */
package fr.sydetec.fayol.maqit.digital_twin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

public class MqttManagerTest {

	/**
	 * The port must match the one given to the broker in startBroker().
	 */
	private static final String BROKER = "tcp://127.0.0.1:18830";
	private static Server server;
	private final List<MqttManager> managers = new ArrayList<>();

	@BeforeClass
	public static void startBroker() throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", "18830");
		// The broker keeps its state in memory only, so a restart starts it empty.
		props.setProperty("persistence_enabled", "false");
		server = new Server();
		server.startServer(new MemoryConfig(props));
	}

	@AfterClass
	public static void stopBroker() {
		server.stopServer();
	}

	@After
	public void disconnectAll() throws Exception {
		// Only managers made through connected() are in this list, so the constructor test
		// disconnects its own managers.
		for (MqttManager mm : managers)
			mm.disconnect();
	}

	/** Connects a manager as App does: connect, then initializeCallback. */
	private MqttManager connected(MqttManager mm) throws Exception {
		mm.connect();
		// The callback is set up only after connect() succeeds, in the same order that App uses.
		mm.initializeCallback();
		managers.add(mm);
		return mm;
	}

	private MqttManager connected(String clientid) throws Exception {
		return connected(new MqttManager(clientid, BROKER));
	}

	/** The next n messages a handler got, as "topic message", waiting a few seconds at most. */
	private static List<String> next(BlockingQueue<String> got, int n) throws InterruptedException {
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < n; i++)
			messages.add(got.poll(5, TimeUnit.SECONDS));
		return messages;
	}

	private static MessageHandler into(BlockingQueue<String> got) {
		// Handlers may run on the client's callback thread, so a thread-safe queue carries their
		// results back to the test thread.
		return (topic, message) -> got.add(topic + " " + message);
	}

	@Test
	public void appPublishesWorldOnHello() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		connected("app-listener").subscribe("Hello", into(got));

		App.main(new String[] { BROKER });

		assertEquals(List.of("Hello World"), next(got, 1));
	}

	@Test
	public void connectAndDisconnectWithEitherConstructor() throws Exception {
		for (MqttManager mm : List.of(new MqttManager(BROKER), new MqttManager("both-ids", BROKER))) {
			mm.connect();
			mm.publish("c", "up");
			mm.disconnect();
			// Once disconnected, publishing must fail with MqttException.
			assertThrows(MqttException.class, () -> mm.publish("c", "down"));
		}
	}

	@Test
	public void publishSendsValueOnTopic() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		connected("pub-listener").subscribe("p", into(got));

		connected("publisher").publish("p", "42");

		assertEquals(List.of("p 42"), next(got, 1));
	}

	@Test
	public void handlerGetsMessagesOfItsTopicsOnly() throws Exception {
		MqttManager mm = connected(new MqttManager(BROKER));
		BlockingQueue<String> one = new LinkedBlockingQueue<>();
		BlockingQueue<String> two = new LinkedBlockingQueue<>();
		mm.subscribe("a", into(one));
		// "+" matches a single level and "#" matches every level below, so "plant/l3/hum" reaches
		// only the second queue and "plant/l3/temp" reaches both.
		mm.subscribe("plant/+/temp", into(one));
		mm.subscribe("a", into(two));
		mm.subscribe("b", into(two));
		mm.subscribe("plant/#", into(two));

		mm.publish("b", "1");
		mm.publish("a", "2");
		mm.publish("plant/l3/hum", "3");
		mm.publish("plant/l3/temp", "4");

		assertEquals(List.of("a 2", "plant/l3/temp 4"), next(one, 2));
		assertEquals(List.of("b 1", "a 2", "plant/l3/hum 3", "plant/l3/temp 4"), next(two, 4));

		// After the broker restarts, the client reconnects by itself and the handlers keep their topics.
		server.stopServer();
		// The broker comes back on the same host and port, so the client can reconnect to it.
		startBroker();
		String again = null;
		// The loop makes up to 40 tries of 500 ms each, about 20 s in all, and swallows publish
		// failures while the client is still reconnecting.
		for (int i = 0; i < 40 && again == null; i++) {
			try {
				mm.publish("a", "5");
			} catch (MqttException notYetReconnected) {
			}
			again = one.poll(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("a 5", again);
	}

	@Test
	public void unsubscribeTopicKeepsItForOtherHandlers() throws Exception {
		MqttManager mm = connected("unsub-topic");
		BlockingQueue<String> one = new LinkedBlockingQueue<>();
		BlockingQueue<String> two = new LinkedBlockingQueue<>();
		MessageHandler h1 = into(one);
		mm.subscribe("u", h1);
		mm.subscribe("m", h1);
		mm.subscribe("u", into(two));

		// This removes only h1 from "u", so the handler on the second queue still gets "u 1".
		mm.unsubscribe("u", h1);
		mm.publish("u", "1");
		mm.publish("m", "2");

		assertEquals(List.of("m 2"), next(one, 1));
		assertEquals(List.of("u 1"), next(two, 1));
	}

	@Test
	public void unsubscribeHandlerLeavesAllItsTopics() throws Exception {
		MqttManager mm = connected("unsub-all");
		BlockingQueue<String> one = new LinkedBlockingQueue<>();
		BlockingQueue<String> two = new LinkedBlockingQueue<>();
		MessageHandler h1 = into(one);
		MessageHandler h2 = into(two);
		mm.subscribe("v", h1);
		mm.subscribe("w", h1);
		mm.subscribe("w", h2);
		mm.subscribe("x", h2);

		// h1 leaves both "v" and "w", while h2 keeps "w" and "x".
		mm.unsubscribe(h1);
		mm.publish("v", "1");
		mm.publish("w", "2");
		mm.publish("x", "3");

		assertEquals(List.of("w 2", "x 3"), next(two, 2));
		// By the time "x 3" reached the second queue, the earlier messages had already been
		// dispatched, so the first queue should still be empty.
		assertTrue(one.isEmpty());
	}
}
