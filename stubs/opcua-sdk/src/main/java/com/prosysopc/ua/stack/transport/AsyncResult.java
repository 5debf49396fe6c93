package com.prosysopc.ua.stack.transport;

import com.prosysopc.ua.ServiceException;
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

import org.eclipse.milo.opcua.stack.core.UaException;

/**
 * Replacement of the OPC UA client SDK: the pending result of an asynchronous service call. A
 * failure is a {@link ServiceResultException}, see {@link #toServiceResultException(Throwable)}.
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

	/**
	 * The failure as a ServiceResultException: a wrapped one as it is, a Milo UaException or a
	 * ServiceException with its status, anything else with Bad_UnexpectedError.
	 */
	public static ServiceResultException toServiceResultException(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException)
				&& error.getCause() != null)
			error = error.getCause();
		if (error instanceof ServiceResultException)
			return (ServiceResultException) error;
		if (error instanceof UaException)
			return new ServiceResultException(new StatusCode(UnsignedInteger.valueOf(
					((UaException) error).getStatusCode().getValue())), error.getMessage());
		if (error instanceof ServiceException)
			return new ServiceResultException(((ServiceException) error).getServiceResult(), error.getMessage());
		return new ServiceResultException(BAD_UNEXPECTED_ERROR, String.valueOf(error));
	}
}
