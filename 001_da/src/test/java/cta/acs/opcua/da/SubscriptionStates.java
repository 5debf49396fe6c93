/*
 * A queue of state names that also acts as a UaSubscriptionListener, so tests can poll
 * subscription states with a timeout. Each callback appends one fixed name and ignores its
 * arguments.
 */
package cta.acs.opcua.da;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records each subscription state that it is told of, by name.
 */
final class SubscriptionStates extends LinkedBlockingQueue<String> implements UaSubscriptionListener {

	/**
	 * This is needed only because LinkedBlockingQueue is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public void onAfterCreate() { add("created"); }
	public void onAlive() { add("alive"); }
	public void onTimeout() { add("timeout"); }
	public void onLifetimeTimeout() { add("lifetime"); }
	public void onError(Exception error) { add("error"); }
	public void onMissingData(long expectedSeqNumber, long badSeqNumber) { add("missing"); }
	public void onBufferOverflow(long value) { add("overflow"); }
}
