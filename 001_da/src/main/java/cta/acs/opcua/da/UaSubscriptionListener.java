package cta.acs.opcua.da;

/**
 * Subscription state notification listener.
 */
public interface UaSubscriptionListener {

	/**
	 * Called after the subscription has been created.
	 */
	void onAfterCreate();

	/**
	 * Notification about new data.
	 */
	void onAlive();

	/**
	 * Called on a subscription timeout.
	 */
	void onTimeout();

	/**
	 * Called on a subscription lifetime timeout.
	 */
	void onLifetimeTimeout();

	/**
	 * Error notification.
	 */
	void onError(Exception error);

	/**
	 * Called in case of bad sequence number detection.
	 * 
	 * @param expectedSeqNumber
	 *            expected sequence number.
	 * @param badSeqNumber
	 *            bad sequence number.
	 */
	void onMissingData(long expectedSeqNumber, long badSeqNumber);

	/**
	 * Notification about data buffer overflow.
	 */
	void onBufferOverflow(long value);

}
