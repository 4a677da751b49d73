package fr.sydetec.fayol.maqit.digital_twin;

/**
 * Interface implemented to receive callback message
 */
public interface MessageHandler {

    /**
     * Called for each message on a topic this handler subscribed to, with the payload as a string.
     */
    public void handleMessage(String topic, String message);
}
