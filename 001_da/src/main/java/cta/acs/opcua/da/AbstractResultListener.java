/*
 * Adapts an asynchronous OPC UA method-call result into a callback and blocking API whose failures
 * are plain IOException or TimeoutException. A subclass supplies the two callbacks. setAsyncResult
 * stores the pending result and registers a listener. The listener unpacks the output arguments of
 * the single method result into onCompleted, or sends service errors and unexpected response
 * shapes to onError. The getters and wait methods read the same stored result, so they throw
 * IllegalStateException until setAsyncResult has run.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.common.ServiceResultException;
import com.prosysopc.ua.stack.core.CallMethodResult;
import com.prosysopc.ua.stack.core.CallResponse;
import com.prosysopc.ua.stack.core.StatusCodes;
import com.prosysopc.ua.stack.transport.AsyncResult;
import com.prosysopc.ua.stack.transport.ResultListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractResultListener {

    /**
     * underlying service call result object (set through {@link #setAsyncResult(AsyncResult)}).
     */
    private AsyncResult<CallResponse> result;

    /**
     * Receives the output arguments of the one called method. The array is empty when there are no
     * results, the result entry is null, or there are no output arguments. It is null only when
     * the response itself is null.
     */
    protected abstract void onCompleted(Object[] arguments);

    /**
     * Only the message of the stack's ServiceResultException is carried into the IOException. The
     * argument is null when the stack reports a null error.
     */
    protected abstract void onError(IOException error);

    /**
     * Sets the async result object and registers a listener forwarding its outcome.
     */
    void setAsyncResult(AsyncResult<CallResponse> result) {
        // Calling this again replaces the result the getters read. The listener on the earlier
        // result still forwards to this object.
        this.result = result;
        this.result.setListener(new ResultListener<CallResponse>() {

            @Override
            public void onError(ServiceResultException error) {
                AbstractResultListener.this.onError((null == error) ? null : new IOException(error.getMessage()));
            }

            @Override
            public void onCompleted(CallResponse response) {
                if (null != response) {
                    if (response instanceof CallResponse) {
                        CallMethodResult[] results = response.getResults();
                        if ((null != results) && (0 != results.length)) {
                            // Only a response with exactly one result is unpacked; a response with
                            // two results, for example, reaches onError as "unexpected result
                            // size: 2".
                            if (1 == results.length) {
                                CallMethodResult result = results[0];
                                if (null != result) {
                                    Object[] arguments = result.getOutputArguments();
                                    if ((null != arguments) && (0 < arguments.length)) {
                                        AbstractResultListener.this.onCompleted(arguments);
                                    } else {
                                        AbstractResultListener.this.onCompleted(new Object[0]);
                                    }
                                } else {
                                    AbstractResultListener.this.onCompleted(new Object[0]);
                                }
                            } else {
                                AbstractResultListener.this.onError(new IOException("unexpected result size: " + results.length));
                            }
                        } else {
                            AbstractResultListener.this.onCompleted(new Object[0]);
                        }
                    } else {
                        AbstractResultListener.this.onError(new IOException("unexpected response class: " + response.getClass()));
                    }
                } else {
                    // A null response becomes null arguments rather than the empty array used
                    // elsewhere, so onCompleted can tell the two cases apart.
                    AbstractResultListener.this.onCompleted(null);
                }
            }
        });
    }

    /**
     * @see AsyncResult#getError()
     */
    public IOException getError() throws IllegalStateException {
        if (null == result)
            throw new IllegalStateException("async result is not initialized");

        ServiceResultException error = this.result.getError();
        if (null == error) return null;
        // An error without a status code counts as neither success nor failure, so it is reported
        // as an illegal state.
        if (null == error.getStatusCode())
            throw new IllegalStateException("status code is Null!");

        // An error carrying a good status yields null, the same as having no error at all.
        if (!error.getStatusCode().isGood()) return new IOException(error.getMessage());
        return null;
    }

    /**
     * @see AsyncResult#getResult()
     */
    public Object getResult() throws IOException, IllegalStateException {
        if (null == result)
            throw new IllegalStateException("async result is not initialized");

        try {
            return this.result.getResult();
        } catch (ServiceResultException sre) {
            throw new IOException(sre.getMessage());
        }
    }

    /**
     * @see AsyncResult#waitForResult()
     */
    public Object waitForResult() throws IOException, TimeoutException, IllegalStateException {
        if (null == result)
            throw new IllegalStateException("async result is not initialized");

        try {
            return this.result.waitForResult();
        } catch (ServiceResultException e) {
            StatusCode statusCode = e.getStatusCode();
            // Bad_Timeout becomes TimeoutException so callers can tell a slow server from other
            // failures. Any other or missing status code becomes an IOException.
            if ((null != statusCode) && (statusCode.isStatusCode(StatusCodes.Bad_Timeout))) {
                throw new TimeoutException(e.getMessage());
            } else {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * @see AsyncResult#waitForResult(long, TimeUnit)
     */
    public Object waitForResult(long timeout, TimeUnit unit) throws IOException, TimeoutException, IllegalStateException {
        if (null == result)
            throw new IllegalStateException("async result is not initialized");

        try {
            return this.result.waitForResult(timeout, unit);
        } catch (ServiceResultException e) {
            StatusCode statusCode = e.getStatusCode();
            if ((null != statusCode) && (statusCode.isStatusCode(StatusCodes.Bad_Timeout))) {
                throw new TimeoutException(e.getMessage());
            } else {
                throw new IOException(e.getMessage());
            }
        }
    }
}
