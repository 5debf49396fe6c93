/*
 * Wraps one Milo OpcUaClient per session and maps this SDK's reads, writes, method calls and
 * subscriptions onto Milo requests. connect must succeed before any request, because milo() throws
 * Bad_ServerNotConnected while no client exists. Each request blocks in get(), which converts Milo
 * failures into ServiceException. The connected flag follows Milo's session activity, but only for
 * the client of the current session. Length limits are taken from the endpoint configuration when
 * connect runs.
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.MethodCallStatusException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.stack.builtintypes.ByteString;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.common.ServiceResultException;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.core.CallMethodRequest;
import com.prosysopc.ua.stack.core.CallMethodResult;
import com.prosysopc.ua.stack.core.CallResponse;
import com.prosysopc.ua.stack.core.TimestampsToReturn;
import com.prosysopc.ua.stack.transport.AsyncResult;
import com.prosysopc.ua.stack.transport.security.SecurityMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.ServerState;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

/**
 * Replacement of the OPC UA client SDK: a client of one OPC UA server, handing the work on to an
 * Eclipse Milo client. Sessions use security None and an anonymous user. Each connect opens a new
 * session with the settings and endpoint configuration of that moment; subscriptions are not
 * carried over to it.
 */
public class UaClient {

	private final String serverUri;
	private final ServerAddress address;
	private final EndpointConfiguration endpointConfiguration = new EndpointConfiguration();
	private final AddressSpace addressSpace = new AddressSpace(this);
	private final Map<UnsignedInteger, Subscription> subscriptions = new ConcurrentHashMap<UnsignedInteger, Subscription>();

	private ApplicationIdentity applicationIdentity = new ApplicationIdentity();
	private Locale locale = Locale.getDefault();
	private int timeout = 10000;
	private SecurityMode securityMode = SecurityMode.NONE;

	private volatile OpcUaClient milo;
	private volatile boolean connected;
	/** The length limits of the current session: string, byte string and array. */
	private volatile Integer[] lengthLimits = new Integer[3];

	public UaClient(String serverUri) {
		this.serverUri = serverUri;
		this.address = new ServerAddress(serverUri);
	}

	public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
		this.applicationIdentity = applicationIdentity;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param timeout the timeout of each request, in milliseconds, unless the endpoint
	 *        configuration sets an operation timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public SecurityMode getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		// This stub only stores the mode; connect always picks an endpoint whose policy is None,
		// unlike the SDK, which connects with the mode set here.
		this.securityMode = securityMode;
	}

	/**
	 * @throws SessionActivationException for an identity other than the anonymous one.
	 */
	public void setUserIdentity(UserIdentity userIdentity) throws SessionActivationException {
		// An accepted identity is not stored and has no effect: every session uses Milo's
		// AnonymousProvider, unlike the SDK, which logs in with the identity given.
		if (userIdentity == null || userIdentity.getClass() != UserIdentity.class)
			throw new SessionActivationException("only the anonymous user identity is offered");
	}

	/**
	 * Subscriptions are never carried over to a new session, so only false is in effect, whatever
	 * is set here.
	 */
	public void setKeepSubscriptions(boolean keepSubscriptions) {
	}

	public ServerAddress getAddress() {
		return address;
	}

	public EndpointConfiguration getEndpointConfiguration() {
		return endpointConfiguration;
	}

	public AddressSpace getAddressSpace() {
		return addressSpace;
	}

	/**
	 * @return true while the session is active, false once it is lost or closed.
	 */
	public boolean isConnected() {
		return milo != null && connected;
	}

	/**
	 * Opens a session on the server's endpoint without security, unless one is open.
	 */
	public void connect() throws ServerConnectionException, ServiceException {
		if (isConnected())
			return;
		OpcUaClient client = null;
		try {
			// The first endpoint without security is chosen, whatever securityMode holds; a server
			// with none makes connect fail with Bad_SecurityPolicyRejected inside a
			// ServerConnectionException.
			EndpointDescription endpoint = DiscoveryClient.getEndpoints(serverUri).get(timeout, TimeUnit.MILLISECONDS)
					.stream().filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri())).findFirst()
					.orElseThrow(() -> new UaException(StatusCodes.Bad_SecurityPolicyRejected, "no endpoint without security"));
			EndpointConfiguration limits = endpointConfiguration;
			OpcUaClientConfigBuilder config = OpcUaClientConfig.builder()
					.setEndpoint(EndpointUtil.updateUrl(endpoint, URI.create(serverUri).getHost()))
					.setIdentityProvider(new AnonymousProvider())
					.setSessionLocaleIds(new String[] { locale.toLanguageTag() })
					.setRequestTimeout(UInteger.valueOf(limits.getOperationTimeout() != null ? limits.getOperationTimeout() : timeout))
					.setEncodingLimits(new EncodingLimits(
							limits.getMaxBufferSize() != null ? limits.getMaxBufferSize() : EncodingLimits.DEFAULT_MAX_CHUNK_SIZE,
							EncodingLimits.DEFAULT_MAX_CHUNK_COUNT,
							limits.getMaxMessageSize() != null ? limits.getMaxMessageSize() : EncodingLimits.DEFAULT_MAX_MESSAGE_SIZE,
							EncodingLimits.DEFAULT_MAX_RECURSION_DEPTH));
			// Only the application name, application URI and product URI reach the Milo
			// configuration; any certificate the identity holds is not used, unlike the SDK, which
			// uses it for secured connections.
			ApplicationDescription description = applicationIdentity.getApplicationDescription();
			if (description != null)
				config.setApplicationName((org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText) MiloTypes
						.toMiloValue(description.getApplicationName(), null))
						.setApplicationUri(description.getApplicationUri()).setProductUri(description.getProductUri());
			client = OpcUaClient.create(config.build());
			final OpcUaClient session = client;
			client.addSessionActivityListener(new SessionActivityListener() {
				@Override
				public void onSessionActive(UaSession s) {
					connected = milo == session;
				}

				@Override
				public void onSessionInactive(UaSession s) {
					if (milo == session)
						connected = false;
				}
			});
			client.getSubscriptionManager().addSubscriptionListener(new UaSubscriptionManager.SubscriptionListener() {
				@Override
				public void onPublishFailure(UaException exception) {
					for (Subscription subscription : subscriptions.values())
						subscription.onPublishFailure(exception);
				}
			});
			lengthLimits = new Integer[] { limits.getMaxStringLength(), limits.getMaxByteStringLength(),
					limits.getMaxArrayLength() };
			milo = client;
			client.connect().get();
			connected = true;
		} catch (Exception e) {
			milo = null;
			if (client != null)
				client.disconnect();
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			ServiceResultException error = AsyncResult.toServiceResultException(e);
			throw new ServerConnectionException(error.getStatusCode(), "[" + serverUri + "] connect failed: "
					+ error.getMessage(), e);
		}
	}

	/**
	 * Closes the session, if one is open, and drops its subscriptions.
	 */
	public void disconnect() {
		OpcUaClient client = milo;
		milo = null;
		connected = false;
		subscriptions.clear();
		if (client != null) {
			try {
				client.disconnect().get(timeout, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// the session is given up either way
			}
		}
	}

	/**
	 * Closes the session and opens a new one.
	 */
	public void reconnect() throws ServerConnectionException, ServiceException {
		disconnect();
		connect();
	}

	public ServerState getServerState() throws ServiceException {
		org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value = get(
				milo().readValue(0, org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.Neither,
						Identifiers.Server_ServerStatus_State));
		return value.getValue().getValue() == null ? null : ServerState.from((Integer) value.getValue().getValue());
	}

	public ServerStatusDataType getServerStatus() throws StatusException, ServiceException {
		OpcUaClient client = milo();
		org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value = get(client.readValue(0,
				org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.Neither,
				Identifiers.Server_ServerStatus));
		if (value.getStatusCode().isBad())
			throw new StatusException(MiloTypes.fromMilo(value.getStatusCode()));
		return (ServerStatusDataType) ((ExtensionObject) value.getValue().getValue())
				.decode(client.getStaticSerializationContext());
	}

	/**
	 * @return the node's value; a bad status of the read comes in the DataValue.
	 * @throws ServiceException if the request fails, or the value is longer than a length limit
	 *         (Bad_EncodingLimitsExceeded).
	 */
	public DataValue readValue(NodeId nodeId) throws ServiceException, StatusException {
		return readValues(new NodeId[] { nodeId }, TimestampsToReturn.Both)[0];
	}

	public DataValue[] readValues(NodeId[] nodeIds, TimestampsToReturn timestamps) throws ServiceException {
		OpcUaClient client = milo();
		List<ReadValueId> ids = new ArrayList<ReadValueId>();
		for (NodeId nodeId : nodeIds)
			ids.add(new ReadValueId(toMilo(nodeId), AttributeId.Value.uid(), null,
					org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE));
		org.eclipse.milo.opcua.stack.core.types.builtin.DataValue[] results = get(client.read(0,
				org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn.valueOf(timestamps.name()), ids))
				.getResults();
		DataValue[] values = new DataValue[results.length];
		for (int i = 0; i < results.length; i++)
			values[i] = checkLimits(MiloTypes.fromMilo(results[i]));
		return values;
	}

	/**
	 * @param value a value of the node's data type, or a Variant holding one.
	 * @return true once written.
	 * @throws StatusException for a bad status of the write, e.g. Bad_TypeMismatch.
	 */
	public Boolean writeValue(NodeId nodeId, Object value) throws ServiceException, StatusException {
		StatusCode status = writeValues(new NodeId[] { nodeId }, new Object[] { value })[0];
		if (status.isBad())
			throw new StatusException(status);
		return Boolean.TRUE;
	}

	/**
	 * @return the status of each write, in the order of the nodes.
	 */
	public StatusCode[] writeValues(NodeId[] nodeIds, Object[] values) throws ServiceException, StatusException {
		OpcUaClient client = milo();
		List<WriteValue> writes = new ArrayList<WriteValue>();
		for (int i = 0; i < nodeIds.length; i++)
			writes.add(new WriteValue(toMilo(nodeIds[i]), AttributeId.Value.uid(), null,
					org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.valueOnly(toMilo(values[i]))));
		org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode[] results = get(client.write(writes)).getResults();
		StatusCode[] statusCodes = new StatusCode[results.length];
		for (int i = 0; i < results.length; i++)
			statusCodes[i] = MiloTypes.fromMilo(results[i]);
		return statusCodes;
	}

	/**
	 * @return the output arguments.
	 * @throws MethodCallStatusException if the method answers with a bad status.
	 */
	public Variant[] call(NodeId objectId, NodeId methodId, Variant[] inputArguments) throws ServiceException {
		org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult result = get(milo().call(toMilo(
				new CallMethodRequest(objectId, methodId, inputArguments))));
		if (result.getStatusCode().isBad())
			throw new MethodCallStatusException(MiloTypes.fromMilo(result.getStatusCode()), "[" + methodId + "] "
					+ MiloTypes.fromMilo(result.getStatusCode()));
		return fromMilo(result).getOutputArguments();
	}

	/**
	 * The result fails with a ServiceResultException if the request fails or a method answers with
	 * a bad status.
	 */
	public AsyncResult<CallResponse> callAsync(CallMethodRequest[] requests) {
		CompletableFuture<CallResponse> future;
		try {
			List<org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest> calls =
					new ArrayList<org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest>();
			for (CallMethodRequest request : requests)
				calls.add(toMilo(request));
			future = milo().call(calls).handle((response, error) -> {
				if (error != null)
					throw new CompletionException(AsyncResult.toServiceResultException(error));
				CallMethodResult[] results = new CallMethodResult[response.getResults().length];
				for (int i = 0; i < results.length; i++) {
					results[i] = fromMilo(response.getResults()[i]);
					if (results[i].getStatusCode().isBad())
						throw new CompletionException(new ServiceResultException(results[i].getStatusCode(),
								"[" + requests[i].getMethodId() + "] " + results[i].getStatusCode()));
				}
				return new CallResponse(results);
			});
		} catch (ServiceException e) {
			future = CompletableFuture.failedFuture(new ServiceResultException(e.getServiceResult(), e.getMessage()));
		}
		return new AsyncResult<CallResponse>(future);
	}

	/**
	 * @return false for null.
	 */
	public boolean hasSubscription(UnsignedInteger subscriptionId) {
		return subscriptionId != null && subscriptions.containsKey(subscriptionId);
	}

	/**
	 * Creates the subscription on the server, with the items it holds.
	 */
	public void addSubscription(Subscription subscription) throws ServiceException {
		subscription.create(this);
		subscriptions.put(subscription.getSubscriptionId(), subscription);
	}

	public void removeSubscription(Subscription subscription) throws ServiceException {
		if (subscription.getSubscriptionId() != null)
			subscriptions.remove(subscription.getSubscriptionId());
		subscription.delete();
	}

	@Override
	public String toString() {
		return "UaClient [" + serverUri + "]";
	}

	/**
	 * @return the Milo client of the current session.
	 * @throws ServiceException with Bad_ServerNotConnected without one.
	 */
	OpcUaClient milo() throws ServiceException {
		OpcUaClient client = milo;
		if (client == null)
			throw new ServiceException(status(StatusCodes.Bad_ServerNotConnected), "[" + serverUri + "] not connected");
		return client;
	}

	org.eclipse.milo.opcua.stack.core.types.builtin.NodeId toMilo(NodeId nodeId) throws ServiceException {
		try {
			return MiloTypes.toMilo(nodeId, milo().getNamespaceTable());
		} catch (IllegalArgumentException e) {
			throw new ServiceException(status(StatusCodes.Bad_NodeIdUnknown), e.getMessage(), e);
		}
	}

	org.eclipse.milo.opcua.stack.core.types.builtin.Variant toMilo(Object value) throws ServiceException {
		try {
			return new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(
					MiloTypes.toMiloValue(value, milo().getNamespaceTable()));
		} catch (IllegalArgumentException e) {
			throw new ServiceException(status(StatusCodes.Bad_TypeMismatch), e.getMessage(), e);
		}
	}

	private org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest toMilo(CallMethodRequest request)
			throws ServiceException {
		Variant[] inputs = request.getInputArguments() == null ? new Variant[0] : request.getInputArguments();
		org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] arguments =
				new org.eclipse.milo.opcua.stack.core.types.builtin.Variant[inputs.length];
		for (int i = 0; i < inputs.length; i++)
			arguments[i] = toMilo(inputs[i]);
		return new org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest(toMilo(request.getObjectId()),
				toMilo(request.getMethodId()), arguments);
	}

	private static CallMethodResult fromMilo(org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult result) {
		org.eclipse.milo.opcua.stack.core.types.builtin.Variant[] outputs = result.getOutputArguments();
		Variant[] arguments = new Variant[outputs == null ? 0 : outputs.length];
		for (int i = 0; i < arguments.length; i++)
			arguments[i] = MiloTypes.fromMilo(outputs[i]);
		return new CallMethodResult(MiloTypes.fromMilo(result.getStatusCode()), arguments);
	}

	/**
	 * @throws ServiceException with Bad_EncodingLimitsExceeded for a string, byte string or array
	 *         longer than the session's limit.
	 */
	private DataValue checkLimits(DataValue value) throws ServiceException {
		// This stub checks length limits only on the top-level value returned by readValues;
		// writes, method results and subscription notifications are not checked.
		Object v = value.isNull() ? null : value.getValue().getValue();
		int kind = v instanceof String ? 0 : v instanceof ByteString ? 1 : v instanceof Object[] ? 2 : -1;
		if (kind < 0 || lengthLimits[kind] == null)
			return value;
		int length = kind == 0 ? ((String) v).length() : kind == 1 ? ((ByteString) v).getValue().length : ((Object[]) v).length;
		if (length > lengthLimits[kind])
			throw new ServiceException(status(StatusCodes.Bad_EncodingLimitsExceeded), "length " + length
					+ " exceeds the limit " + lengthLimits[kind]);
		return value;
	}

	static StatusCode status(long code) {
		return new StatusCode(UnsignedInteger.valueOf(code));
	}

	/**
	 * Waits for a Milo request.
	 *
	 * @throws ServiceException with the status of a failed request.
	 */
	static <T> T get(CompletableFuture<T> future) throws ServiceException {
		try {
			return future.get();
		} catch (InterruptedException | ExecutionException e) {
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			ServiceResultException error = AsyncResult.toServiceResultException(e);
			throw new ServiceException(error.getStatusCode(), error.getMessage(), e.getCause());
		}
	}
}
