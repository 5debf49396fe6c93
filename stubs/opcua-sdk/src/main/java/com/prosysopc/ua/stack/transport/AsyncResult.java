package com.prosysopc.ua.stack.transport;

import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.common.ServiceResultException;
import com.prosysopc.ua.stack.core.StatusCodes;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Replacement of the OPC UA client SDK: the pending result of an asynchronous service call. A
 * failure is a {@link ServiceResultException}; a future failing with anything else fails with
 * Bad_UnexpectedError.
 */
public class AsyncResult<T> {

	private static final StatusCode BAD_UNEXPECTED_ERROR =
			new StatusCode(UnsignedInteger.valueOf(0x80010000L));

	private final CompletableFuture<T> future;

	public AsyncResult(CompletableFuture<T> future) {
		this.future = future;
	}

	/**
	 * The listener is called once the result is there, at once if it already is.
	 */
	public void setListener(ResultListener<T> listener) {
		future.whenComplete((result, error) -> {
			if (error == null)
				listener.onCompleted(result);
			else
				listener.onError(toServiceResultException(error));
		});
	}

	/**
	 * @return the error, or null while pending or after success.
	 */
	public ServiceResultException getError() {
		if (!future.isCompletedExceptionally())
			return null;
		try {
			future.join();
			return null;
		} catch (CompletionException | CancellationException e) {
			return toServiceResultException(e);
		}
	}

	/**
	 * @return the result, or null while pending.
	 */
	public T getResult() throws ServiceResultException {
		if (!future.isDone())
			return null;
		return waitForResult();
	}

	public T waitForResult() throws ServiceResultException {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceResultException(BAD_UNEXPECTED_ERROR, "interrupted");
		} catch (ExecutionException e) {
			throw toServiceResultException(e);
		}
	}

	public T waitForResult(long timeout, TimeUnit unit) throws ServiceResultException {
		try {
			return future.get(timeout, unit);
		} catch (TimeoutException e) {
			throw new ServiceResultException(new StatusCode(StatusCodes.Bad_Timeout), "no result within " + timeout
					+ " " + unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceResultException(BAD_UNEXPECTED_ERROR, "interrupted");
		} catch (ExecutionException e) {
			throw toServiceResultException(e);
		}
	}

	private static ServiceResultException toServiceResultException(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException)
				&& error.getCause() != null)
			error = error.getCause();
		if (error instanceof ServiceResultException)
			return (ServiceResultException) error;
		return new ServiceResultException(BAD_UNEXPECTED_ERROR, String.valueOf(error.getMessage()));
	}
}
