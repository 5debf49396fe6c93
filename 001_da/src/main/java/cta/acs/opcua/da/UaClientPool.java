package cta.acs.opcua.da;

import alma.acs.logging.AcsLogLevel;
import alma.acs.logging.AcsLogger;
import alma.acs.logging.ClientLogManager;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.stack.builtintypes.LocalizedText;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.core.ApplicationType;
import com.prosysopc.ua.stack.transport.security.SecurityMode;
import com.prosysopc.ua.stack.utils.StackUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <h1>UaClientPool</h1>
 * <p>
 * This Enumeration is intended to be as the pool for every (or any proper) client.
 * Every client will take an unique URI of server end as a pathway on it.
 */
public enum UaClientPool {

    /**
     * Java singleton pattern.
     */
    INSTANCE;

    private static final String APP_NAME = "OpcUaDataAccessACS";

    private static AcsLogger m_LOGGER = ClientLogManager.getAcsLogManager().getLoggerForApplication(APP_NAME, true);

    /**
     * Client pool that all initialized connection will be there.
     */
    private static final ConcurrentHashMap<String, UaClient> CLIENTS = new ConcurrentHashMap<String, UaClient>();

    /**
     * Number of alive connections per server URI.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * @param serverUri is the server endpoint to be tested.
     * @return true: is already connected.
     *         false: is not connected.
     * @throws IllegalArgumentException: Client is not there.
     */
    public static boolean isConnected(String serverUri) {
        UaClient uaClient = CLIENTS.get(serverUri);
        if (null != uaClient) {
            return uaClient.isConnected();
        }
        throw new IllegalArgumentException("[" + serverUri + "] Client is not initialized.");
    }

    /**
     * <p>
     * Create objects for initialize connection. These objects are client and identity.
     *
     * @param serverUri is the server endpoint which we are going to be connected.
     * @throws IOException              : connection error message.
     * @throws IllegalArgumentException : session activation problems.
     */
    static public synchronized void create(String serverUri) throws IOException {
        UaClient uaClient = CLIENTS.get(serverUri);

        if (null == uaClient) {
            m_LOGGER.log(AcsLogLevel.DEBUG, "[" + serverUri + "] Creating connection ...");

            try {
                uaClient = new UaClient(serverUri);

                final ApplicationDescription appDescription = new ApplicationDescription();
                appDescription.setApplicationName(LocalizedText.english(APP_NAME));
                appDescription.setApplicationUri("urn:localhost:UA:" + APP_NAME);
                appDescription.setProductUri("urn:vendor.example:UA:" + APP_NAME);
                appDescription.setApplicationType(ApplicationType.Client);

                final ApplicationIdentity identity = new ApplicationIdentity();
                identity.setApplicationDescription(appDescription);
                uaClient.setApplicationIdentity(identity);

                uaClient.setLocale(Locale.ENGLISH);
                uaClient.setTimeout(3000);
                uaClient.setSecurityMode(SecurityMode.NONE);
                uaClient.setUserIdentity(new UserIdentity());
                uaClient.setKeepSubscriptions(false);

                CLIENTS.put(serverUri, uaClient);
            } catch (SessionActivationException e) {
                throw new IllegalArgumentException("session activation failure", e);
            }
        } else {
            m_LOGGER.log(AcsLogLevel.TRACE, "[" + serverUri + "] Client already created.");
        }
    }

    /**
     * @param serverUri is the server endpoint which we try to connect.
     * @throws IOException              Connection and authentication requests errors.
     * @throws IllegalArgumentException session activation problems.
     */
    static public synchronized void connect(String serverUri) throws IOException {
        create(serverUri);
        UaClient uaClient = CLIENTS.get(serverUri);
        if (null == uaClient) {
            throw new IOException("[" + serverUri + "] Create client failed.");
        }

        if (!uaClient.isConnected()) {
            m_LOGGER.log(AcsLogLevel.DEBUG, "[" + serverUri + "] Connecting, security mode: " + uaClient.getSecurityMode() + " ...");

            try {
                uaClient.connect();
                m_LOGGER.log(AcsLogLevel.INFO, "[" + serverUri + "] Connected, communication state: " + uaClient.getServerState());
            } catch (ServerConnectionException e) {
                throw new IOException("service connection failure", e);
            } catch (ServiceException e) {
                throw new IOException("service failure", e);
            }
        }

        // increment connection counter:
        INSTANCE.incrementCounter(serverUri);
    }

    /**
     * @param serverUri is the server endpoint to reconnect.
     * @throws IOException will occur if the client is not initialized or reconnection fails.
     */
    static public void reconnect(String serverUri) throws IOException {
        if (null == serverUri) throw new NullPointerException("serverUri == null");

        UaClient uaClient = CLIENTS.get(serverUri);
        if (null == uaClient) throw new IOException("[" + serverUri + "] Client is not initilized.");

        m_LOGGER.log(AcsLogLevel.INFO, "[" + serverUri + "] Trying to reconnect, security mode: " + uaClient.getSecurityMode() + " ...");

        try {
            uaClient.reconnect();
            m_LOGGER.log(AcsLogLevel.DEBUG, "[" + serverUri + "] Reconnected, server status: " + uaClient.getServerStatus());
        } catch (StatusException e) {
            throw new IOException("[" + serverUri + "] Get server status failed.", e);
        } catch (ServerConnectionException e) {
            throw new IOException("[" + serverUri + "] Service connection failure.", e);
        } catch (ServiceException e) {
            throw new IOException("[" + serverUri + "] Service failure.", e);
        }
    }

    /**
     * Disconnects the client once its last alive connection is released.
     *
     * @param serverUri represent connection client that we like to disconnect.
     */
    static public synchronized void disconnect(String serverUri) throws IllegalArgumentException {
        if (null == serverUri) {
            throw new NullPointerException("uri == null!");
        } else {
            // check if it is the last alive connection:
            if (INSTANCE.decrementCounter(serverUri) > 0) return;
        }

        final UaClient uaClient = CLIENTS.get(serverUri);
        if (null == uaClient) {
            m_LOGGER.log(AcsLogLevel.WARNING, "[" + serverUri + "] No client to disconnect.");
            return;
        }

        if (uaClient.isConnected()) {
            m_LOGGER.log(AcsLogLevel.INFO, "[" + uaClient.getAddress().getAddress() + "] Disconnecting client ...");
            uaClient.disconnect();
            INSTANCE.remove(serverUri);
        }
    }

    /**
     * Disconnects all clients and shuts down the OPC UA stack.
     */
    static public void shutdown() {
        m_LOGGER.log(AcsLogLevel.TRACE, "Shutting down OPC UA stack and connections ...");

        disconnectAll();
        try {
            StackUtils.shutdown();
            m_LOGGER.log(AcsLogLevel.DEBUG, "OPC UA stack and connections are shutted down.");
        } catch (Throwable e) {
            m_LOGGER.log(AcsLogLevel.ERROR, "OPC UA stack shutdown failed: " + e.getMessage());
        }
    }

    /**
     * All pooled clients will be disconnected and the pool cleared.
     */
    static public void disconnectAll() {
        m_LOGGER.log(AcsLogLevel.INFO, "Disconnecting all client(s) ...");

        CLIENTS.keySet().forEach(uri -> {
            try {
                // every connection is released, so that disconnect() closes the client
                COUNTERS.remove(uri);
                disconnect(uri);
            } catch (Throwable e) {
                m_LOGGER.log(AcsLogLevel.WARNING, "[" + uri + "] Disconnect client failed: " + e.getMessage());
            }
        });

        CLIENTS.clear();
        COUNTERS.clear();
    }

    // Endpoint configuration - begin:
    public static void setMaxByteStringLength(final String serverUri, final Integer maxByteStringLength) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setMaxByteStringLength(maxByteStringLength);
    }

    public static void setMaxArrayLength(final String serverUri, final Integer maxArrayLength) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setMaxArrayLength(maxArrayLength);
    }

    public static void setMaxBufferSize(final String serverUri, final Integer maxBufferSize) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setMaxBufferSize(maxBufferSize);
    }

    public static void setMaxMessageSize(final String serverUri, final Integer maxMessageSize) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setMaxMessageSize(maxMessageSize);
    }

    public static void setMaxStringLength(final String serverUri, final Integer maxStringLength) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setMaxStringLength(maxStringLength);
    }

    public static void setOperationTimeout(final String serverUri, final Integer operationTimeout) {
        final UaClient uaClient = CLIENTS.get(serverUri);
        if (uaClient == null) throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
        uaClient.getEndpointConfiguration().setOperationTimeout(operationTimeout);
    }
    // Endpoint configuration - end.

    UaClient getClient(String serverUri) {
        return CLIENTS.get(serverUri);
    }

    void remove(String serverUri) {
        m_LOGGER.log(AcsLogLevel.DEBUG, "[" + serverUri + "] Removing client from the pool ...");
        CLIENTS.remove(serverUri);
    }

    private int incrementCounter(String uri) {
        AtomicInteger value = COUNTERS.get(uri);
        if (null == value) {
            AtomicInteger newValue = new AtomicInteger();
            value = COUNTERS.putIfAbsent(uri, newValue);
            if (null == value) value = newValue;
        }

        final int res = value.incrementAndGet();
        m_LOGGER.log(AcsLogLevel.TRACE, "[" + uri + "] Connection added, now " + res + " alive connections ...");
        return res;
    }

    private int decrementCounter(String uri) {
        AtomicInteger value = COUNTERS.get(uri);
        final int res = (null == value) ? 0 : value.decrementAndGet();
        m_LOGGER.log(AcsLogLevel.TRACE, "[" + uri + "] Connection removed, still " + res + " alive connections ...");
        return res;
    }
}
