package com.prosysopc.ua.client;

/**
 * Replacement of the OPC UA client SDK: receives the life cycle of a subscription.
 */
public interface SubscriptionAliveListener {

	/** The subscription exists on the server. */
	void onAfterCreate(Subscription subscription);

	/** A publish response or keep-alive arrived. */
	void onAlive(Subscription subscription);

	/** No publish response arrived in time, or publishing failed. */
	void onTimeout(Subscription subscription);

	/** The server dropped the subscription. */
	void onLifetimeTimeout(Subscription subscription);
}
