package fr.sydetec.fayol.maqit.digital_twin;

public class App {

	/**
	 * Main method: test the MqttManager interface
	 */
	public static void main(String[] args) {
		System.out.println("Mqtt Manager!");

		// Uses the constructor that sets the client id as well as the broker URI.
		MqttManager mm = new MqttManager("myclientid", args.length > 0 ? args[0] : "tcp://broker.example:1883");

		try {
			mm.connect();
			// Initialize the callback
			mm.initializeCallback();

			// Publish message
			mm.publish("Hello", "World");

			// DISCONNECT

			mm.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("End!");
	}
}
