/*
 * Lets several MessageHandler objects share one Paho MQTT client connection. subscribe records
 * each handler's topic filters in a concurrent map and subscribes the client at QoS 1. The
 * callback installed by initializeCallback hands each incoming message to every handler whose
 * filters match its topic. connect must run first, since initializeCallback, publish, subscribe
 * and unsubscribe all use the client it creates. Because the session is clean, the callback
 * subscribes to the stored filters again after an automatic reconnect, and unsubscribing drops a
 * broker subscription only when no remaining handler lists that filter.
 */
package fr.sydetec.fayol.maqit.digital_twin;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttManager {

	private String broker;
	private MqttClient mqttClient;
	private String clientid;

	private MemoryPersistence persistence;

	/**
	 * Maps each handler to its topic filters; unsubscribe removes a handler's entry once its set
	 * becomes empty, and disconnect clears the whole map.
	 */
	private volatile ConcurrentMap<MessageHandler, CopyOnWriteArraySet<String>> subscriptions;

	public MqttManager(String broker) {
		this.broker = broker;
		this.clientid = MqttClient.generateClientId();
		this.subscriptions = new ConcurrentHashMap<>();
	}

	public MqttManager(String clientid, String broker) {
		this(broker);
		this.clientid = clientid;
	}

	/**
	 * Connection to the broker
	 */
	public void connect() throws Exception {
		// create the persistence
		persistence = new MemoryPersistence();

		MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
		mqttConnectOptions.setAutomaticReconnect(true);
		// not persist the subscription: the callback subscribes the stored topics again on reconnect
		mqttConnectOptions.setCleanSession(true);
		// The interval is in seconds, so the client pings an idle broker about every 10 seconds to
		// detect a dead connection.
		mqttConnectOptions.setKeepAliveInterval(10);
		mqttConnectOptions.setMaxInflight(50);

		mqttClient = new MqttClient(broker, clientid, persistence);
		// connexion to mqtt
		mqttClient.connect(mqttConnectOptions);
	}

	/**
	 * Disconnection
	 */
	public void disconnect() throws Exception {
		mqttClient.disconnect();
		// clean all subscription
		this.subscriptions.clear();
	}

	/**
	 * Initialize the callback that dispatches incoming messages to the
	 * handlers subscribed to their topic
	 */
	public void initializeCallback() {
		mqttClient.setCallback(new MqttCallbackExtended() {

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				if (reconnect)
					// each topic once, though several handlers may list it
					for (String topic : subscriptions.values().stream().flatMap(Set::stream)
							.collect(Collectors.toSet()))
						try {
							mqttClient.subscribe(topic, 1);
						} catch (MqttException e) {
							e.printStackTrace();
						}
			}

			@Override
			public void connectionLost(Throwable cause) {
				cause.printStackTrace();
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				for (Map.Entry<MessageHandler, CopyOnWriteArraySet<String>> entry : subscriptions
						.entrySet()) {
					// Filters are matched with MQTT wildcard rules, so filter "a/+" matches topic
					// "a/b", and one message can reach several handlers; each handler receives the
					// payload as text.
					if (entry.getValue().stream().anyMatch(filter -> MqttTopic.isMatched(filter, topic)))
						entry.getKey().handleMessage(topic, message.toString());
				}
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {

			}
		});
	}

	/**
	 * Publish something to a given topic
	 * 
	 * @param topic
	 *            path of the topic
	 * @param value
	 *            value to info (to publish)
	 */
	public void publish(String topic, String value) throws Exception {
		int pubQos = 1;
		// getBytes uses the platform default charset to encode the value.
		MqttMessage mqttMessage = new MqttMessage(value.getBytes());
		mqttMessage.setQos(pubQos);
		mqttClient.publish(topic, mqttMessage);
	}

	public void unsubscribe(String topic, MessageHandler who) throws Exception {
		boolean unlisted = true;
		CopyOnWriteArraySet<String> mls = this.subscriptions.get(who);
		if (!Objects.isNull(mls)) {
			mls.remove(topic);
			// Dropping the empty entry keeps the reconnect loop and message dispatch from visiting
			// a handler that has no filters left.
			if (mls.size() == 0) {
				this.subscriptions.remove(who);
			}
		}
		// If handlers A and B both listed "x/y" and A unsubscribes, B's set still contains it, so
		// the broker subscription is kept.
		for (CopyOnWriteArraySet<String> elt : subscriptions.values()) {
			if (elt.contains(topic)) {
				unlisted = false;
				break;
			}
		}
		if (unlisted) {
			mqttClient.unsubscribe(topic);
		}
	}

	public void unsubscribe(MessageHandler who) throws Exception {
		CopyOnWriteArraySet<String> mls = this.subscriptions.get(who);
		if (!Objects.isNull(mls)) {
			// The topics are copied before the entry is removed, so each one can then be checked
			// against only the remaining handlers.
			Set<String> copiedTopics = new HashSet<>();
			copiedTopics.addAll(mls);
			this.subscriptions.remove(who);
			for (String topic : copiedTopics) {
				boolean unlisted = true;
				for (CopyOnWriteArraySet<String> elt : subscriptions.values()) {
					if (elt.contains(topic)) {
						unlisted = false;
						break;
					}
				}
				if (unlisted) {
					mqttClient.unsubscribe(topic);
				}
			}
		}
	}

	// abonnement

	public void subscribe(String topic, MessageHandler who) throws Exception {
		int subQos = 1;
		// create a message listener identified by the listener
		CopyOnWriteArraySet<String> mls = this.subscriptions.get(who);
		if (Objects.isNull(mls)) {
			CopyOnWriteArraySet<String> ls = new CopyOnWriteArraySet<String>();
			ls.add(topic);
			// putIfAbsent handles another thread registering the same handler between get and
			// here; in that case the topic is added to that thread's existing set.
			mls = this.subscriptions.putIfAbsent(who, ls);
			if (!Objects.isNull(mls))
				mls.add(topic);
		} else {
			mls.add(topic);
		}

		// finally subscribe on the topic
		mqttClient.subscribe(topic, subQos);
	}
}
