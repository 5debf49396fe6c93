package com.prosysopc.ua.stack.transport;

import com.prosysopc.ua.stack.common.ServiceResultException;

/**
 * Replacement of the OPC UA client SDK: receives the outcome of an {@link AsyncResult}.
 */
public interface ResultListener<T> {

	void onCompleted(T result);

	void onError(ServiceResultException error);
}
