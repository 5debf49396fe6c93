package cta.acs.opcua.da;

import alma.ACS.jbaci.CompletionUtil;
import alma.ACS.jbaci.DataAccess;
import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.exceptions.DefaultAcsJException;
import alma.acs.logging.AcsLogLevel;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredDataItemListener;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaType;
import com.prosysopc.ua.nodes.UaVariable;
import com.prosysopc.ua.stack.builtintypes.DataValue;
import com.prosysopc.ua.stack.builtintypes.DateTime;
import com.prosysopc.ua.stack.builtintypes.ExpandedNodeId;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.builtintypes.UnsignedShort;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.Attributes;
import com.prosysopc.ua.stack.core.Identifiers;
import com.prosysopc.ua.stack.core.MonitoringMode;
import com.prosysopc.ua.stack.core.StatusCodes;
import com.prosysopc.ua.stack.core.TimestampsToReturn;
import com.prosysopc.ua.stack.utils.AttributesUtil;
import com.prosysopc.ua.stack.utils.MultiDimensionArrayUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The class facilitates read, write and monitor of one or multiple OPC UA
 * variable nodes.
 * <p>
 * For node input, both approved and not approved identifiers are applied in
 * NodeID format i=2258 or s=Demo.DynamicValues.BreadCrumb.Active and in the
 * ExpandedNodeID format with a namespace URI nsu=&lt;uri&gt;;s=&lt;string&gt;
 * or nsu=&lt;uri&gt;;i=&lt;number&gt;.
 * <p>
 * Attribute Value subscription is implemented. Subscription and monitored items
 * are created at the first {@code addValueChangeListener()} invocation and
 * removed when the last listener is removed with the
 * {@code removeValueChangeListener()} call.
 * <p>
 * Queue size and sampling interval of a monitoring item are taken from
 * {@code getQueueSize()} and {@code getSamplingInterval()}.
 *
 * <h5 style="margin-bottom:2px;">Data cache and Prior value</h5>
 * When the cache is enabled and the data are subscribed or observed,
 * {@code get()} returns the last value cached by the data change
 * notifications instead of reading it from the server. The prior value
 * passed to the listeners is a copy of the cached value taken before the
 * update.
 *
 * @see MonitoredDataItem
 * @see MonitoredDataItemListener
 */
public class UaDataSupport extends AbstractMonitoringSupport
    implements DataAccess<Object> {
  /**
   * Vector of value change listeners to notify about data change (e.g., in the
   * server data source).
   */
  private final Vector<DataAccess.ValueChangeListener> valueChangeListeners =
                                              new Vector<DataAccess.ValueChangeListener>();

  /**
   * The last read/notified object from server. Array type of values with
   * component type {@link Object} is applied for an array of nodes. An array
   * of nodes is created for multiple nodes (on demand). For a singular node,
   * the value is stored as an object.
   */
  protected Object uaValue;

  /**
   * True while a data change notification is being processed.
   */
  boolean isDataChangeEvent = false;

  /**
   * Performs conversion to a primitive data type array for singular objects
   * of type arrays.
   */
  private boolean isConversionToPrimitiveArrayEnabled = false;

  /**
   * Performs the prior item value saving in {@link #getPriorValue()} method
   * on data change. Default: true.
   */
  private boolean isPriorValueEnabled = true;

  /**
   * True while there is a state of getting a prior value for an item.
   */
  boolean isGettingPriorValue = false;

  /**
   * Constructor of {@code UaDataSupport} with the input of OPC UA server URI
   * and nodeIds in the NodeId or ExpandedNodeId format which supports a no
   * approved ID form like s=Demo.DynamicValues.BreadCrumb.Active.
   *
   * @param serverURI opcua.tcp URI for an OPC UA server.
   * @param nodeIdRefs node identifiers in the NodeId or ExpandedNodeId
   *                   format.
   * @throws IllegalArgumentException
   *            when nodeIdRef is an invalid not approved or correct identifier.
   */
  public UaDataSupport(String serverURI, String... nodeIdRefs)
          throws IllegalArgumentException {
    super(serverURI, nodeIdRefs);
  }

  /**
   * Constructor of {@code UaDataSupport} with the input of
   * {@link UaClient} and nodeIds in the NodeId or ExpandedNodeId format
   * which supports a no approved ID form like s=Demo.DynamicValues.BreadCrumb.Active.
   *
   * @param client {@link UaClient} instance
   * @param nodeIdRefs node identifiers in the NodeId or ExpandedNodeId
   *                   format.
   */
  public UaDataSupport(UaClient client, String... nodeIdRefs) {
    super(client, nodeIdRefs);
  }

  /**
   * Returns a single line string of the specified {@code DataValue}.
   *
   * @param value {@code DataValue} to represent as a string.
   * @return string data presentation.
   */
  public static String dataValueToString(DataValue value) {
    StringBuilder sb = new StringBuilder("Status: ");
    sb.append(value.getStatusCode());

    // isNotBad also accepts Uncertain statuses, so their values are shown too.
    if (value.getStatusCode().isNotBad()) {
      sb.append(" | Value: ");
      if (value.isNull()) {
        sb.append("NULL");
      } else {
        Variant variant = value.getValue();
        Object v = variant.getValue();
        if (variant.isArray()) {
          sb.append(MultiDimensionArrayUtils.toString(v));
        } else {
          sb.append(v);
        }
      }
    }

    sb.append(dateTimeToString(" | ServerTimestamp: ",
                               value.getServerTimestamp(),
                               value.getServerPicoseconds()));

    sb.append(dateTimeToString(" | SourceTimestamp: ",
                               value.getSourceTimestamp(),
                               value.getSourcePicoseconds()));

    return sb.toString();
  }

  /**
   * Returns a single line string of the specified {@code DataValue}.
   *
   * @param client the {@code UaClient} to use for reading.
   * @param nodeId node identifier for the {@link DataValue}.
   * @param attributeId attribute identifier.
   * @param value {@code DataValue} to represent as a string.
   * @param showReadValueDataType true to append the data type of the node.
   * @return string data presentation with the node address, status codes
   *         value, data type, timestamps.
   */
  public static String dataValueToString(UaClient client,
                                         NodeId nodeId,
                                         UnsignedInteger attributeId,
                                         DataValue value,
                                         boolean showReadValueDataType) {
    StringBuilder sb = new StringBuilder();
    sb.append("Node: ").append(nodeId);
    sb.append(".").append(AttributesUtil.toString(attributeId));

    sb.append(" | Status: ").append(value.getStatusCode());
    // Unlike the overload above, only Good statuses show the value; other statuses print just the
    // status code.
    if (value.getStatusCode().isGood()) {
      if (!value.isNull()) {
        Variant variant = value.getValue();
        sb.append(" | Class: ");
        sb.append(variant == null ? "unknown" : (Object) variant.getCompositeClass());

        Object v = variant == null ? null : variant.getValue();
        sb.append(" | Value: ");
        sb.append(v == null
                  ? "null"
                  : (variant.isArray()
                    ? MultiDimensionArrayUtils.toString(v)
                    : v.toString()));

        if (showReadValueDataType) {
          // Any failure while looking up the data type is ignored, and the string is built without
          // it.
          try {
            // retrieve the variable data type, falling back to its type id
            UaNode node = client.getAddressSpace().getNode(nodeId);
            UaType dataType = null;
            if (node != null && node instanceof UaVariable) {
              UaVariable variable = (UaVariable) node;
              dataType = variable.getDataType();
              if (dataType != null) {
                sb.append(" | DataType: ").append(dataType.getDisplayName().getText());
              } else {
                // When the variable has no resolved data type, the type is looked up by id. If
                // that also fails, the raw id is shown.
                NodeId dataTypeId = variable.getDataTypeId();
                dataType = client.getAddressSpace().getType(dataTypeId);
                if (dataType != null) {
                  sb.append(" | DataType: ").append(dataType.getDisplayName().getText());
                } else {
                  if (dataTypeId != null) {
                    sb.append(" | DataTypeId: ").append(dataTypeId);
                  }
                }
              }
            }
          } catch (Exception ex) {
          }
        }
      } else {
        sb.append("NULL");
      }
    }

    sb.append(dateTimeToString(" | ServerTimestamp: ",
                               value.getServerTimestamp(),
                               value.getServerPicoseconds()));

    sb.append(dateTimeToString(" | SourceTimestamp: ",
                               value.getSourceTimestamp(),
                               value.getSourcePicoseconds()));

    return sb.toString();
  }

  /**
   * Returns an OPC UA DateTime in the string format 'yyyy MMM dd (zzz) HH:mm:ss.SSS'
   * within the specified title.
   *
   * @param title title of specific timestamp (e.g., server timestamp).
   * @param timestamp OPC UA data/time to represent as a string.
   * @return string data time presentation with the title part specified as
   *         "title: yyyy MMM dd (zzz) HH:mm:ss.SSS/PICOS".
   */
  private static String dateTimeToString(String title,
                                         DateTime timestamp,
                                         UnsignedShort picoSeconds) {
    // A null or minimum DateTime counts as unset and yields an empty string, so that part is left
    // out of the line.
    if (timestamp != null && !timestamp.equals(DateTime.MIN_VALUE)) {
      // A new format is built on each call because SimpleDateFormat is not thread-safe and this
      // static method may run on several threads.
      SimpleDateFormat format =  new SimpleDateFormat("yyyy MMM dd (zzz) HH:mm:ss.SSS");
      StringBuilder sb = new StringBuilder(title);
      // The time is shown in the local default time zone.
      sb.append(format.format(timestamp.getCalendar(TimeZone.getDefault()).getTime()));
      // Picoseconds are appended only when non-zero.
      if (picoSeconds != null && !picoSeconds.equals(UnsignedShort.valueOf(0))) {
        sb.append(String.format("/%d picos", picoSeconds.getValue()));
      }
      return sb.toString();
    } else {
      return "";
    }
  }

  /**
   * Returns the value of the node(s). A single value is returned for a single
   * node and an object array for multiple nodes.
   * <p>
   * The value is read synchronously from the server unless the cache is
   * enabled and the data are subscribed or observed; then the last cached
   * value is returned.
   *
   * @param completionHolder completion status of the get.
   * @return the value depending on node(s) presence.
   * @throws AcsJException if the get operation fails.
   */
  @Override
  public Object get(CompletionHolder completionHolder) throws AcsJException {
    /**
     * Get the number of nodes to read. For multiple nodes, {@link Object} 
     * array of read results is returned.
     */
    int cntNodes = countNodes();

    int cntObs = countObservers();
    
    /**
     * Do real 'sync' reading from a server unless the cache is enabled and
     * the data are subscribed or observed, and unless a data change or
     * a prior value is being processed.
     */
    if (!isDataChangeEvent
        && !isGettingPriorValue
        && !(isCacheEnabled() && (isSubscribed() || cntObs > 0))) {
      // A synchronous read replaces the cache, so a plain get() overwrites the values stored by
      // notifications.
      try {
        getSync();
        generateNoErrorCompletion(completionHolder);
        return uaValue;
      } catch (DefaultAcsJException acsException) {
        generateErrorCompletion(completionHolder, acsException);
        // Exceptions that are already ACS exceptions are rethrown unchanged once the completion is
        // set. Anything else is wrapped, and generateDefaultAcsException sets the completion
        // itself.
        throw acsException;
      } catch (Exception e) {
        throw generateDefaultAcsException("Get failed: " + e.getMessage(), completionHolder);
      }
    } else {
      /**
       * Otherwise, the cached data are returned. If data are not yet cached,
       * they are filled in when the first data change event occurs.
       */
      if (uaValue == null && cntNodes > 1) {
        /**
         * If there is no last read data cached, then create it as an array of
         * the specified nodes countNodes() counter value. The array elements
         * are consequently filled in when data change event occurs with
         * subscription or {@link #getSync()} method is executed.
         */
        uaValue = new Object[cntNodes];
      } else if (isConversionToPrimitiveArrayEnabled) {
        /**
         * Return the value converted from an object array to a primitive
         * array type if the last one is an array type
         * {@code convertToPrimitiveArray(value)} returns non-array object or
         * an object array of multiple size without conversion.
         */
        uaValue = convertToPrimitiveArray(uaValue);
      }

      /**
       * Return the last cached value.
       *
       * Until the first data change event, this operation returns {@code null}.
       */
      generateNoErrorCompletion(completionHolder);

      // In the cached branch, a multi-node cache starts as an array of nulls that notifications
      // fill in. With conversion enabled, a single-node Object[] cache is replaced in the field by
      // its primitive form, so later reads and prior-value copies see the primitive array.
      m_logger.log(AcsLogLevel.TRACE, getNodeIdRefsAsStr() + " Return value(s): " + uaValue);
      return uaValue;
    }
  }

  /**
   * Reads the value of requested OPC UA node(s) with a synchronous call to
   * an OPC UA server and caches it.
   *
   * @return single read value or an array of element read values which element
   *         type corresponds to requested OPC UA node(s).
   * @throws AcsJException if any error occurs.
   */
  public Object getSync() throws AcsJException {
    m_logger.log(AcsLogLevel.TRACE, getNodeIdRefsAsStr() + " Executing getSync() ... ");

    // Exactly one node takes the single-read path; any other count reads as an array.
    uaValue = (countNodes() == 1) ? readValue() : readValues();

    return uaValue;
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder)
      throws AcsJException {
    try {
      if (countNodes() == 1) {
        writeValue(value);
      } else {
        // With multiple nodes the value must be an Object[] with one element per node, in
        // getNodeIds() order. Other types raise a ClassCastException, which is reported as "Set
        // failed".
        writeValues((Object[])value);
      }
      generateNoErrorCompletion(completionHolder);
    } catch (DefaultAcsJException acsException) {
      generateErrorCompletion(completionHolder, acsException);
      throw acsException;
    } catch (Exception e) {
      throw generateDefaultAcsException("Set failed: " + e.getMessage(), completionHolder);
    }
  }

  /**
   * Helper read method for a single node.
   *
   * @return value read from the single node.
   *
   * @throws AcsJException if any error occurs as well for status codes.
   *
   */
  private Object readValue() throws AcsJException {
    NodeId nodeId = getNodeIds()[0];
    DataValue dataValue = null;
    try {
      dataValue = getUaClient().readValue(nodeId);
      if (dataValue == null) {
        throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: data is NULL!");
      }
    } catch (java.io.IOException e) {
      throw new UaDataSupportAcsJException("[ " + nodeId
                                               + "] Read value failed: " + e.getMessage(), e);
    } catch (com.prosysopc.ua.ServiceException e) {
      StatusCode s = e.getServiceResult();
      if (s != null) {
        throw new UaDataSupportAcsJException("[ " + nodeId
                                                 + "] Read value failed: " + e.getMessage(),
                                             s.getInfotype(), s.getSubcode(),
                                             s.getDescription(), e);
      }
      throw new UaDataSupportAcsJException("[ " + nodeId
                                               + "] Read value failed: " + e.getMessage(), e);
    } catch (com.prosysopc.ua.StatusException e) {
      StatusCode s = e.getStatusCode();
      if (s != null) {
        throw new UaDataSupportAcsJException("[ " + nodeId
                                                 + "] Read value failed: " + e.getMessage(),
                                             s.getInfotype(), s.getSubcode(),
                                             s.getDescription(), e);
      }
      throw new UaDataSupportAcsJException("[ " + nodeId
                                               + "] Read value failed: " + e.getMessage(), e);
    }
    StatusCode status = dataValue.getStatusCode();
    // Only Good passes this check; Uncertain statuses are reported as read failures too.
    if (!status.isGood()) {
      String errDesc = status.getDescription();
      String msg = "[ " + nodeId + "] Read failed: " + errDesc;
      // the status value is preferred to the subcode as the error code
      UnsignedInteger statusValue = status.getValue();
      throw new UaDataSupportAcsJException(msg,
                                           status.getInfotype(),
                                           statusValue == null ? status.getSubcode() :
                                                                 statusValue.intValue(),
                                           errDesc);
    }

    // A null value with a Good status is returned as null, not as an error.
    if (dataValue.isNull()) {
      return null;
    }
    Variant variant = dataValue.getValue();
    if (variant == null) {
      return null;
    }
    Object value = variant.getValue();

    /**
     * Return the value converted from an object array to a primitive array
     * type if the last one is an array type and the mode is enabled.
     */
    return isConversionToPrimitiveArrayEnabled && variant.isArray()
                                                   ? convertToPrimitiveArray(value) : value;
  }

  /**
   * Returns an array of primitive type ({@code int[]}, {@code double[]}, etc)
   * if the specified {@code value} parameter is {@code Object[]} of a single
   * node.
   *
   * @param value object to be converted to a primitive array.
   * @return object converted from an object array or the same object if it
   *         is not an object array.
   */
  protected Object convertToPrimitiveArray(Object value) {
    // Only a single-node value is converted. A multi-node Object[] holds one value per node and is
    // returned unchanged.
    if (countNodes() == 1 && value instanceof Object[]) {
      Object[] objects = ((Object[])value);
      // An empty array comes back as null, and arrays of other element types come back unchanged.
      // Example: {1, 2, 3} of Integer becomes int[]{1, 2, 3}, while {"a"} is returned as is.
      Object primitives = toPrimitiveArray(objects);
      m_logger.log(AcsLogLevel.TRACE, value.getClass() + " converted to primitives "
                                          + (primitives == null ? null : primitives.getClass()) + ": "
                                          + Arrays.toString(objects));
      return primitives;
    } else {
      return value;
    }
  }

  /**
   * Converts the type of the array elements if first element of the specified
   * array is a class with equivalent primitive type specified for the object
   * type.
   *
   * @param array array object to be converted into primitive type.
   * @return primitive array or the same object if the array element is not
   *         a type of {@code Byte}, {@code Boolean}, {@code Character},
   *         {@code Short}, {@code Integer}, {@code Long}, {@code Double},
   *         {@code Float}; null for an empty array.
   * @throws IllegalArgumentException if array cast conversion failed.
   */
  protected Object toPrimitiveArray(Object[] array) throws IllegalArgumentException {

    m_logger.log(AcsLogLevel.DEBUG, "Converting array " + array.getClass() + " to primitive array ... ");

    int length = 0;
    if (array == null || (length = array.length) == 0)  // "array.length == 0" will throw NP exception if array is null
      return null;

    // The result type is chosen from the first element only. A later element of another wrapper
    // type raises a ClassCastException, and a null element raises a NullPointerException on
    // unboxing. A null first element leaves the array unchanged.
    Object obj = array[0]; // the array element

    if (obj instanceof Byte) {
      byte[] res = new byte[length];
      for (int i = 0; i < length; i++)
        res[i] = (Byte)array[i];
      return res;
    } else if (obj instanceof Short) {
      short[] res = new short[length];
      for (int i = 0; i < length; i++)
        res[i] = (Short)array[i];
      return res;
    } else if (obj instanceof Integer) {
      int[] res = new int[length];
      for (int i = 0; i < length; i++)
        res[i] = (Integer)array[i];
      return res;
    } else if (obj instanceof Long) {
      long[] res = new long[length];
      for (int i = 0; i < length; i++)
        res[i] = (Long)array[i];
      return res;
    } else if (obj instanceof Float) {
      float[] res = new float[length];
      for (int i = 0; i < length; i++)
        res[i] = (Float)array[i];
      return res;
    } else if (obj instanceof Double) {
      double[] res = new double[length];
      for (int i = 0; i < length; i++)
        res[i] = (Double)array[i];
      return res;
    } else if (obj instanceof Boolean) {
      boolean[] res = new boolean[length];
      for (int i = 0; i < length; i++)
        res[i] = (Boolean)array[i];
      return res;
    } else if (obj instanceof Character) {
      char[] res = new char[length];
      for (int i = 0; i < length; i++)
        res[i] = (Character)array[i];
      return res;
    }
    return array;
  }



  /**
   * Converts the object that represents an array or multiple dimension array
   * to an object array.
   * <p>
   * Helpful for converting object(s) to OPC UA variable array type similar to
   * a single or multiple dimension array that corresponds an object, which
   * could be assigned to {@link Object}[].
   *
   * @param array to be converted to an object array.
   * @return converted object presentation as an object array.
   */
  protected Object[] toObjectArray(Object array) {
    m_logger.log(AcsLogLevel.DEBUG, "Converting "+ array.getClass() + " to object array ... ");

    // Object[] is returned as is, without a copy. This includes multi-dimensional arrays such as
    // int[][], since they are Object[] as well.
    if (array instanceof Object[])
      return (Object[] )array;

    // Array.getLength throws IllegalArgumentException if the argument is not an array.
    int length = Array.getLength(array);

    if (array instanceof byte[]) {
      Byte[] res = new Byte[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getByte(array, i);
      return res;
    } else if (array instanceof short[]) {
      Short[] res = new Short[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getShort(array, i);
      return res;
    } else if (array instanceof int[]) {
      Integer[] res = new Integer[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getInt(array, i);
      return res;
    } else if (array instanceof long[]) {
      Long[] res = new Long[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getLong(array, i);
      return res;
    } else if (array instanceof float[]) {
      Float[] res = new Float[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getFloat(array, i);
      return res;
    } else if (array instanceof double[]) {
      Double[] res = new Double[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getDouble(array, i);
      return res;
    } else if (array instanceof boolean[]) {
      Boolean[] res = new Boolean[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getBoolean(array, i);
      return res;
    } else if (array instanceof char[]) {
      Character[] res = new Character[length];
      for (int i = 0; i < length; i++)
        res[i] = Array.getChar(array, i);
      return res;
    }
    // any other array type
    Object[] ret = new Object[length];
    for (int i = 0; i < length; i++)
      ret[i]= Array.get(array, i);
    return ret;
  }

  /**
   * Helper read method for an array (multiple) of nodes.
   *
   * @return value read from the array of nodes.
   * @throws AcsJException if any error occurs as well for status codes.
   */
  private Object readValues() throws AcsJException {
    NodeId[] nodeIds = getNodeIds();

    DataValue[] dataValues;
    try {
      // Both server and source timestamps are requested.
      dataValues = getUaClient().readValues(nodeIds, TimestampsToReturn.Both);
      if (dataValues == null) {
        throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
          + " Read values failed: data array is NULL!");
      }
    } catch (java.io.IOException e) {
      throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                                 + " Read values failed: " + e.getMessage(), e);
    } catch (com.prosysopc.ua.ServiceException e) {
      StatusCode s = e.getServiceResult();
      if (s != null) {
        throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                                 + " Read values failed" + e.getMessage(),
                                             s.getInfotype(), s.getSubcode(),
                                             s.getDescription(), e);
      }
      throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                               + " Read values failed: " + e.getMessage(), e);
    }

    Object[] values = new Object[dataValues.length];
    // Index i matches both getNodeIds() and nodeIdRefs.
    for (int i = 0; i < values.length; i++) {
      DataValue dataValue = dataValues[i];
      // A missing DataValue leaves null at that index without raising an error.
      if (dataValue != null) {
        StatusCode status = dataValue.getStatusCode();
        if (!status.isGood()) {
          // the status value is preferred to the subcode as the error code
          UnsignedInteger statusValue = status.getValue();
          // The default onReadError throws, so the first bad node aborts the whole read. If an
          // override returns instead, that node's value is still stored.
          onReadError(nodeIdRefs[i],
                      status.getInfotype(),
                      statusValue == null ? status.getSubcode() :
                                            statusValue.intValue(),
                      status.getDescription());
        }
        values[i] = dataValue.isNull() ? null : dataValue.getValue().getValue();
      }
    }

    return values;
  }

  /**
   * Writes the OPC UA object to the single OPC UA node.
   *
   * @param value to be written.
   * @throws DefaultAcsJException if any error occurs as well for status codes.
   */
  private void writeValue(Object value) throws DefaultAcsJException {
    NodeId nodeId = getNodeIds()[0];
    try {
      m_logger.log(AcsLogLevel.TRACE,
                   "Writing <" + value + "> to node " + nodeId + " ... ");

      // The NullPointerException is caught by the final handler below and reported as a write
      // failure.
      if (value == null) {
        throw new NullPointerException("value is null");
      }

      /**
       * Convert a primitive array to an object array if the value is an
       * array and the mode is enabled.
       */
      Object val = value;
      // On write, the conversion goes the other way: a primitive array becomes its wrapper-type
      // array. For example, int[]{1, 2} becomes Integer[]{1, 2}.
      if (isConversionToPrimitiveArrayEnabled && value.getClass().isArray()) {
        Object[] res = toObjectArray(value);

        m_logger.log(AcsLogLevel.TRACE,
                     "[" + value.getClass()
                         + "] object array is converted to primitive array ["
                         + res.getClass() + "]: " + Arrays.toString(res));
        val = res;
      }

      Boolean status = null;
      try {
        status = writeValue(nodeId, val);
      } catch (StatusException e) {
        m_logger.log(AcsLogLevel.WARNING, "[ " + nodeId + "] Write <" + val +
            "> failed with StatusExpection: " + e.getMessage() );
        StatusCode s = e.getStatusCode();

        /**
         * Try to write with the perceived explicit/correct OPC UA type.
         */
        if (s == null || !StatusCodes.Bad_TypeMismatch.equals(s.getValue())) {
          // Only Bad_TypeMismatch leads to a second attempt. Any other status, or none, goes to
          // the outer StatusException handler.
          throw e;
        }

        m_logger.log(AcsLogLevel.DEBUG,
            "Converting " + val.getClass() + " to correspondent OPC UA data type ...");
        UaNode node = null;

        AddressSpace space = getUaClient().getAddressSpace();
        try {
          // A lookup failure is treated like a node that was not found, and the expanded ID is
          // tried next.
          node = space.getNode(nodeId);
        }
        catch (Exception ex) {
          // IGNORE
        }

        // look the node up by its expanded ID, in the form nsu=<URI>;...
        if (node == null) {
          ExpandedNodeId expandedNodeId = space.getNamespaceTable().toExpandedNodeId(nodeId);
          if (expandedNodeId != null) {
            node = space.getNode(expandedNodeId);
          }
        }
        
        if(node != null) {
          UaDataType dataType = null;
          if (node instanceof UaVariable) {
            UaVariable variable = (UaVariable)node;
            if (variable.getDataType() == null) {
              // A missing data type is resolved from its id and stored on the variable, so later
              // lookups on that node object find it directly.
              variable.setDataType(space.getDataType(variable.getDataTypeId()));
            }
            dataType = variable.getDataType();
  
            m_logger.log(AcsLogLevel.DEBUG,
                         "[" + nodeId + "] DataType: "
                             + (dataType == null ? "unknown" : dataType.getDisplayName().getText()));
          }
  
          // For ByteString nodes with conversion enabled, the original argument is written rather
          // than its Byte[] form.
          if(isConversionToPrimitiveArrayEnabled() && dataType != null
              && dataType.inheritsFrom(Identifiers.ByteString)) {
            /* this is left to opcua module
             * having problem of writing byte[] data typed nodes.
             */
            val = value;
          } else {
            // The text of the original argument, not the converted array, is parsed into the
            // node's data type. For example, an Integer 5 becomes the text "5" parsed per that
            // type. Without a known data type, the original value is written.
            val = (dataType != null)
                ? space.getDataTypeConverter().parseVariant(value.toString(), dataType)
                : value;
          }

          // The client is called directly, so overrides of writeValue(NodeId, Object) do not apply
          // to this second attempt. A failure here is reported by the outer handlers with no
          // further retry.
          status = getUaClient().writeValue(nodeId, val);
  
          m_logger.log(AcsLogLevel.DEBUG, "Write <" + val + "> (" + val.getClass().getSimpleName()
              + ") to node " + nodeId + (status == null
                        ? ""
                        : (status.booleanValue() ? " - OK" : " ... completes asynchronously")));
        } else {
          // When the node cannot be found, the same value is written again through the overridable
          // method.
          status = writeValue(nodeId, val);
        }
      }
    } catch (java.io.IOException e) {
      throw new UaDataSupportAcsJException(
            "[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
    } catch (com.prosysopc.ua.ServiceException e) {
      StatusCode s = e.getServiceResult();
      if (s != null) {
        throw new UaDataSupportAcsJException(
            "[ " + nodeId + "] Write <" + value + "> failed" + e.getMessage(),
            s.getInfotype(), s.getSubcode(), s.getDescription(), e);
      }
      throw new UaDataSupportAcsJException(
          "[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
    } catch (com.prosysopc.ua.StatusException e) {
      StatusCode s = e.getStatusCode();
      if (s != null) {
        throw new UaDataSupportAcsJException(
            "[ " + nodeId + "] Write <" + value + "> failed" + e.getMessage(),
            s.getInfotype(), s.getSubcode(), s.getDescription());
      }
      throw new UaDataSupportAcsJException(
          "[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
    } catch (Exception e) {
      // This catches runtime failures such as the null check above, array conversion, or data type
      // parsing, and reports them with the default error type and code.
      throw new UaDataSupportAcsJException(
          "[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
    }
  }

  /**
   * Writes the single object to the specified node.
   *
   * @formatter:off
   * @param nodeId node to write the value to.
   * @param value to be written to the node.
   * @return the write status returned by UaClient.writeValue
   * @throws IOException see UaClient.writeValue
   * @throws StatusException see UaClient.writeValue
   * @throws ServiceException see UaClient.writeValue
   *
   * @formatter:on
   */
  protected Boolean writeValue(NodeId nodeId, Object value) throws ServiceException, StatusException, IOException {
    Boolean status = getUaClient().writeValue(nodeId, value);
    // getClass() is called on the value here, so callers must pass a non-null value.
    m_logger.log(AcsLogLevel.DEBUG, "Write <" + value + "> (" + value.getClass().getSimpleName()
        + ") to node " + nodeId + (status == null
                  ? ""
                  : (status.booleanValue() ? " - OK" : " ... completes asynchronously")));
    // As logged above: true means the write completed, false means it completes asynchronously,
    // and null carries no outcome.
    return status;
  }

  /**
   * Writes the object array of object items to correspondent node in the
   * node array specified at {@code NodeId[]} that corresponds to the array of
   * nodes at {@link #UaDataSupport(UaClient, String...)} constructor
   * invocation in the same order.
   *
   * @param values to be written.
   * @throws AcsJException if any error occurs as well for status codes.
   */
  private void writeValues(Object[] values) throws AcsJException {
    StatusCode[] statusCodes;
    try {
      // Values are paired with nodes by index, in getNodeIds() order, which is also the order of
      // nodeIdRefs.
      statusCodes = getUaClient().writeValues(getNodeIds(), values);
      if (statusCodes == null) {
        throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
          + " Write failed: status array is NULL!");
      }
    } catch (java.io.IOException e) {
      throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                                 + " Write <" + Arrays.asList(values) + "> failed: "
                                                 + e.getMessage(), e);
    } catch (com.prosysopc.ua.ServiceException e) {
      StatusCode s = e.getServiceResult();
      if (s != null) {
          throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                               + " Write <" + Arrays.asList(values) + "> failed"
                                               + e.getMessage(),
                                             s.getInfotype(), s.getSubcode(),
                                             s.getDescription());
      }
      throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                          + " Write <" + Arrays.asList(values) + "> failed: "
                                          + e.getMessage(), e);
    } catch (com.prosysopc.ua.StatusException e) {
      StatusCode s = e.getStatusCode();
      if (s != null) {
        throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                             + " Write <" + Arrays.asList(values) + "> failed"
                                             + e.getMessage(),
                                             s.getInfotype(), s.getSubcode(),
                                             s.getDescription());
      }
      throw new UaDataSupportAcsJException(getNodeIdRefsAsStr()
                                          + " Write <" + Arrays.asList(values) + "> failed: "
                                          + e.getMessage(), e);
    }

    for (int i = 0; i < statusCodes.length; i++) {
      StatusCode status = statusCodes[i];
      if (!status.isGood()) {
        // the status value is preferred to the subcode as the error code
        UnsignedInteger statusValue = status.getValue();
        // The default onWriteError throws on the first bad status, and later statuses are not
        // examined. All writes were sent in one call, so the good ones are not undone.
        onWriteError(nodeIdRefs[i],
                     status.getInfotype(),
                     statusValue == null ? status.getSubcode() :
                                           statusValue.intValue(),
                     status.getDescription());
      } else {
        m_logger.log(AcsLogLevel.DEBUG, "[" + nodeIdRefs[i] + "] Writing <" + values[i] + "> - OK");
      }
    }
  }

  /**
   * State of a preset conversion for single node value returned from an OPC UA
   * server so that the last value is converted to a primitive value array in
   * the case value of the read item is {@link Object}[].
   *
   * @see #get(CompletionHolder)
   * @see #getSync()
   * @see #setConversionToPrimitiveArrayEnabled(boolean)
   * @return false -> returned 'as is' from the server, true -> converted to a
   *                 primitive.
   */
  public boolean isConversionToPrimitiveArrayEnabled() {
    return isConversionToPrimitiveArrayEnabled;
  }

  /**
   * Sets the state of conversion for a single node value from an OPC UA server
   * so that the last value is converted to a primitive array. Primitive
   * arrays written to a node are converted to object arrays as well.
   * <p>
   * The default is false, which is 'as is.'
   *
   * @see #get(CompletionHolder)
   * @see #getSync()
   *
   * @param isConversionEnabled true to enable the conversion on the future
   *                            value reads/notifications, false to disable.
   */
  public void setConversionToPrimitiveArrayEnabled(boolean isConversionEnabled) {
    // The flag takes effect on later reads, notifications, cached gets and writes. Values already
    // cached keep their current form until the next get().
    isConversionToPrimitiveArrayEnabled = isConversionEnabled;
  }

  /**
   * Creates an ACS exception for the nodes of this instance and sets the
   * error completion.
   *
   * @param errorMessage exception message.
   * @param completionHolder completion to set, may be null.
   * @return the created exception.
   */
  protected DefaultAcsJException generateDefaultAcsException(String errorMessage,
                                                             CompletionHolder completionHolder) {
    // The node ID references become the short description of the exception.
    DefaultAcsJException acsException =
        new UaDataSupportAcsJException(errorMessage, getNodeIdRefsAsStr());
    generateErrorCompletion(completionHolder, acsException);
    return acsException;
  }

  /**
   * Sets a no-error completion if the holder is specified.
   *
   * @param completionHolder completion to set, may be null.
   */
  protected void generateNoErrorCompletion(CompletionHolder completionHolder) {
    if (completionHolder != null) {
      // A null holder is allowed, and no completion is set.
      completionHolder.value = CompletionUtil.generateNoErrorCompletion();
    }
  }

  /**
   * Sets an error completion for the exception if the holder is specified.
   *
   * @param completionHolder completion to set, may be null.
   * @param acsException exception to build the completion from.
   */
  protected void generateErrorCompletion(CompletionHolder completionHolder,
                                         AcsJException acsException) {
    if (completionHolder != null) {
      completionHolder.value = CompletionUtil.generateCompletion(acsException);
    }
  }

  /**
   * Called for a bad read status of one of multiple nodes.
   *
   * @param nodeIdRef node identifier of the failed read.
   * @param errorType error type.
   * @param errorCode error code.
   * @param errorDescription error description.
   * @throws AcsJException the read error.
   */
  protected void onReadError(String nodeIdRef, int errorType, int errorCode, String errorDescription)
      throws AcsJException {
    String msg = "[ " + nodeIdRef + "] Read failed: " + errorDescription;
    m_logger.log(AcsLogLevel.TRACE, msg);
    throw new DefaultAcsJException(msg, errorType, errorCode, errorDescription);
  }

  /**
   * Called for a bad write status of one of multiple nodes.
   *
   * @param nodeIdRef node identifier of the failed write.
   * @param errorType error type.
   * @param errorCode error code.
   * @param errorDescription error description.
   * @throws AcsJException the write error.
   */
  protected void onWriteError(String nodeIdRef, int errorType, int errorCode, String errorDescription)
      throws AcsJException {
    String msg = "[ " + nodeIdRef + "] Write failed: " + errorDescription;
    m_logger.log(AcsLogLevel.TRACE, msg);
    throw new DefaultAcsJException(msg, errorType, errorCode, errorDescription);
  }

  /**
   * Custom implementations may define additional initialization/subscription
   * activities at this point (e.g., initiating the DAQ).
   *
   * @return the true value if the explicit value initialization is performed.
   */
  public boolean initializeValue() {
    // By default, no explicit value initialization is performed.
    return false;
  }

  /**
   * Returns the number of observers of this {@code DataAccess} instance added
   * with {@code addValueChangeListener()} call.
   *
   * @return number of observers of this {@code DataAccess}.
   */
  public synchronized int countObservers() {
    // This is synchronized with listener add/remove, so the count matches the list at the time of
    // the call.
    return valueChangeListeners.size();
  }

  /**
   * Adds a value listener registering for data change notification and
   * subscribes the node(s).
   *
   * @param listener the observer of data updates to add.
   *
   * @throws OnChangeNotSupportedException declared by the interface.
   * @throws IllegalArgumentException if the subscription fails.
   */
  public synchronized void addValueChangeListener(DataAccess.ValueChangeListener listener)
      throws OnChangeNotSupportedException {
    if (listener == null) {
      throw new NullPointerException("listener == null");
    }
    // A listener that is already registered is ignored and triggers no extra subscribe.
    if (!valueChangeListeners.contains(listener)) {
      try {
        // Subscribing before adding means a failed subscription leaves the listener unregistered.
        // subscribe() runs once for each distinct listener that is added.
        subscribe();
        valueChangeListeners.addElement(listener);
      } catch (Exception e) {
        // Only the message of the original failure is carried over; the cause is not attached.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  /**
   * Removes a value listener of data change notifications.
   *
   * @param listener the observer of data updates to remove.
   */
  public synchronized void removeValueChangeListener(DataAccess.ValueChangeListener listener) {
    valueChangeListeners.removeElement(listener);
    // The list is checked after every call, so removing a listener that was never added also
    // unsubscribes if none remain.
    if (valueChangeListeners.isEmpty()) {
      try {
        unsubscribe();
      } catch (Exception e) {
        // Unsubscribe failures are only logged, so removal always completes.
        m_logger.log(AcsLogLevel.WARNING, "Remove subscription failed", e);
      }
    }
  }

  /**
   * Notifies OPC UA item observers about changes, unless both values are
   * non-null and equal.
   *
   * @param oldValue the prior value of the item.
   * @param newValue the new value of the item.
   */
  protected synchronized void notify(Object oldValue, Object newValue) {
    // Changes are suppressed only when both values are non-null and equal. Arrays compare by
    // identity, and the prior value is a copy, so array values always notify. Example: Integer 5
    // to Integer 5 is dropped, int[]{5} to int[]{5} is sent, and null to null is sent.
    if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
      return;
    }

    // Listeners run on the calling thread while holding this instance's lock. A slow listener
    // delays add/remove calls and other notifications, and an exception from one listener stops
    // the rest.
    for (DataAccess.ValueChangeListener listener : valueChangeListeners) {
      listener.valueChanged(this, oldValue, newValue);
    }
  }

  /**
   * Internal data change notification event handler. The method caches the
   * new item value and notifies the data observers.
   * <p>
   * If the prior value is enabled, a copy of the cached value taken before
   * the update is passed to the observers as the old value.
   *
   * @param nodeIdRef node identifier in the NodeId or ExpandedNodeId
   *        format of the updated node.
   * @param oldValue the prior to this operation item value in case data
   *                 consumers implement their individual processing with
   *                 this value.
   * @param uaVal the new value of the item.
   * @throws AcsJException
   *          if any ACS error occurs.
   */
  protected void onValueChange(String nodeIdRef, Object oldValue, Object uaVal)
                                                                        throws AcsJException {

    /**
     * The prior value passed to the listeners is taken from the cache only
     * if it is enabled (enabled by default - at
     * {@link #setPriorValueEnabled(boolean)}).
     */
    Object oldConverted = null;
    if (isPriorValueEnabled) {
      // With this flag set, get() returns the cached value instead of reading the server. The
      // server's current value may already be the new one, which would make the prior and new
      // values equal.
      isGettingPriorValue = true;

      try {
        // Copy the cached value before it is updated.
        oldConverted = getPriorValue();
      } finally {
        isGettingPriorValue = false;
      }
    }

    // The prior value must be copied before this update. Otherwise old and new would refer to the
    // same, already updated data.
    setUaValue(nodeIdRef, uaVal);

    // When called from the data change handler, isDataChangeEvent is set, so get() returns the
    // cache that was just updated. With conversion enabled, a single-node Object[] value is turned
    // into a primitive array at this point.
    notify(oldConverted, get(null));
  }

  private void setUaValue(String nodeIdRef, Object uaVal)
      throws NullPointerException, IllegalArgumentException {
    if (countNodes() == 1) {
      // A single node's value replaces the cache reference outright, with no copy.
      uaValue = uaVal;
    } else {
      // The array length follows countNodes(), and each slot is filled as its node first reports a
      // change.
      if (uaValue == null) {
        // lazily initialize values holder upon the first data change 
        uaValue = new Object[countNodes()];
      }
      /**
       * Add/replace the last value for arrived item to the cached array item.
       */
      ((Object[])uaValue)[getNodeIndex(nodeIdRef)] = uaVal;
    }
  }

  /**
   * Returns a copy of the value cached before a data change event, so that
   * later updates of the cache do not mutate it.
   *
   * @return the prior value, an array copy for array values.
   * @throws AcsJException
   *           if a prior value get step has a failure.
   */
  private Object getPriorValue() throws AcsJException {
    // This runs with isGettingPriorValue set, so it returns the cache. With conversion enabled
    // that may be a primitive array, which is why the primitive cases below exist.
    Object value = get(null);
    if (value != null) {
      if (value.getClass().isArray()) {
        /**
         * Then duplicate the array to avoid its mutation by the following
         * updates of the cache.
         */
        Class<?> type = value.getClass().getComponentType();
        if (!type.isPrimitive()) {
          Object[] array = (Object[])value;
          // The multi-node cache is one Object[] that setUaValue writes into in place, so the
          // prior value needs its own array. Example: nodes A and B are cached as {1, 2} and B
          // changes to 3. The clone stays {1, 2} while the cache becomes {1, 3}. The clone is
          // shallow, so element objects are shared.
          return array.clone();
        } else {
          int length = Array.getLength(value);
          
          if (boolean.class.isAssignableFrom(type)) {
            return Arrays.copyOf((boolean[])value, length);
          } else if (byte.class.isAssignableFrom(type)) {
            return Arrays.copyOf((byte[])value, length);
          } else if (int.class.isAssignableFrom(type)) {
            return Arrays.copyOf((int[])value, length);
          } else if (long.class.isAssignableFrom(type)) {
            return Arrays.copyOf((long[])value, length);
          } else if (double.class.isAssignableFrom(type)) {
            return Arrays.copyOf((double[])value, length);
          } else if (float.class.isAssignableFrom(type)) {
            return Arrays.copyOf((float[])value, length);
          } else if (char.class.isAssignableFrom(type)) {
            return Arrays.copyOf((char[])value, length);
          } else if (short.class.isAssignableFrom(type)) {
            return Arrays.copyOf((short[])value, length);
          }
        }
      }
    }

    return value;
  }

  /**
   * Callback handler of data change notification errors implemented for the
   * custom treatment. It is called from the data change handler when the
   * incoming data have a bad status or the data change processing fails.
   *
   * @param nodeIdRef node identifier in the NodeId or ExpandedNodeId
   *        format of the updated node.
   *
   * @param exception occurred for the data change callback failure.
   */
  protected void onValueChangeError(String nodeIdRef, AcsJException exception) {
    m_logger.log(AcsLogLevel.ERROR, "[" + nodeIdRef + "]", exception);
  }

  /**
   * Creates a {@link MonitoredItem} instance for the value attribute of the
   * specified node.
   *
   * @return {@link MonitoredItem} instance, or null if the subscription
   *         already has an item for the node
   *
   * @throws IOException if data change handler initialization failed
   */
  @Override
  protected MonitoredItem createMonitoringItem(NodeId nodeId)
      throws IOException {

    MonitoredDataItem item = null;

    final String nodeIdRef = nodeId.toString();
    m_logger.log(AcsLogLevel.TRACE, "[" + nodeIdRef + "] Getting/Creating monitoring item ...");

    Subscription subscription = getSubscription();

    // An existing item for the same node and attribute is left as it is, keeping its own queue
    // size and interval, and null is returned.
    if (!subscription.hasItem(nodeId, Attributes.Value)) {
      m_logger.log(AcsLogLevel.TRACE, "[" + nodeIdRef + "] Creating monitoring item ...");
      item = new MonitoredDataItem(nodeId, Attributes.Value, MonitoringMode.Reporting);

      long queueSize = getQueueSize();
      // The queue size is set only when it differs from the item's initial value.
      if (item.getQueueSize() != queueSize) {
        m_logger.log(AcsLogLevel.TRACE,
                     "[" + nodeIdRef + "] Setting QueueSize from <"
                         + item.getQueueSize() + "> to <" + queueSize + "> ...");
        try {
          item.setQueueSize(queueSize);
        } catch (ServiceException e) {
          // The ServiceException is wrapped because IOException is the only checked exception this
          // override declares.
          throw new IOException("Set QueueSize <" + queueSize + "> failed" + e.getMessage(), e);
        }
      }

      double samplingInterval = getSamplingInterval();
      // The sampling interval is set only when it differs from the item's initial value.
      if (item.getSamplingInterval() != samplingInterval) {
        m_logger.log(AcsLogLevel.TRACE,
                     "[" + nodeIdRef + "] Setting SamplingInterval from <"
                         + item.getSamplingInterval() + "> to <" + samplingInterval + "> ...");
        try {
          item.setSamplingInterval(samplingInterval);
        } catch (ServiceException e) {
          throw new IOException("Set sampling interval <" + samplingInterval
                                    + "> failed" + e.getMessage(), e);
        }
      }

      // The handler keeps the nodeId.toString() text, which onDataChange compares with the
      // sender's node id.
      item.setDataChangeListener(new MonitoredDataItemHandler(nodeIdRef));
    }

    return item;
  }

  /**
   * WRAPPER will trigger {@link #onValueChange(String, Object, Object)} and
   * {@link #onValueChangeError(String, AcsJException)} on DataChange events
   * and errors correspondingly.
   */
  private final class MonitoredDataItemHandler
                                              implements MonitoredDataItemListener {
    final String nodeIdRef;

    /**
     * Data Change Listener construction with the specified node identifier.
     *
     * @param nodeIdRef node identifier reference for the handler.
     */
    MonitoredDataItemHandler(String nodeIdRef) {
      this.nodeIdRef = nodeIdRef;
    }

    @Override
    public void onDataChange(MonitoredDataItem sender,
                             DataValue prevValue,
                             DataValue dataValue) {
      NodeId senderNodeId = sender.getNodeId();
      // Only notifications for this handler's own node are processed; anything else is logged and
      // dropped.
      if (senderNodeId != null && nodeIdRef.equals(senderNodeId.toString())) {
        UaClient client = sender.getSubscription().getClient();

        m_logger.log(AcsLogLevel.TRACE,
                     "[DATA CHANGED] "
                         + dataValueToString(client,
                                             senderNodeId,
                                             sender.getAttributeId(),
                                             dataValue,
                                             true));
        try {
          // While this flag is set, get() serves the cache instead of reading the server. This
          // applies to the prior-value copy and to the new value passed to the listeners inside
          // onValueChange.
          isDataChangeEvent = true;

          // The new DataValue must have a Good status; otherwise getValue throws before
          // onValueChange runs, so the cache is left unchanged and no listener is notified. A prior
          // DataValue with another status is passed on as null.
          Object oldValue = (prevValue == null || prevValue.getStatusCode().isGood())
                            ? getValue(prevValue) : null;
          onValueChange(nodeIdRef, oldValue, getValue(dataValue));
        } catch (StatusException e) {
          StatusCode s = e.getStatusCode();
          // The default onValueChangeError only logs, so a failed notification is dropped and the
          // cache keeps its earlier value.
          onValueChangeError(nodeIdRef,
                             new UaDataSupportAcsJException("[" + nodeIdRef + "] Data change "
                                 + "failure: "
                                 + e.getMessage(),
                                                          s.getInfotype(),
                                                          s.getSubcode(),
                                                          s.getDescription(),
                                                          e));
        }
        catch (Throwable e) {
          onValueChangeError(nodeIdRef,
              new UaDataSupportAcsJException("[" + nodeIdRef + "] Data change "
                  + "error: "
                  + e.getMessage(), e));
        } finally {
          isDataChangeEvent = false;
        }
      } else {
        m_logger.log(AcsLogLevel.WARNING, "unexpected sender nodeId: " + senderNodeId);
      }
    }

    /**
     * Returns the value from the data value.
     *
     * @param dataValue {@link DataValue} instance.
     *
     * @return the value from the data value.
     *
     * @throws StatusException an exception if the status code is not good.
     */
    private Object getValue(DataValue dataValue) throws StatusException {
      if (dataValue == null) {
        return null;
      }

      StatusCode status = dataValue.getStatusCode();

      // Only Good passes, so Uncertain values also end up in onValueChangeError.
      if (!status.isGood()) {
        throw new StatusException(status);
      }

      return dataValue.isNull() ? null : dataValue.getValue().getValue();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // Listeners are dropped directly, so the unsubscribe step in removeValueChangeListener does
    // not run here.
    valueChangeListeners.removeAllElements();
    super.close();
  }

  /**
   * Custom ACS exception subclass for this {@link DataAccess} implementation.
   * The exception message is logged as a warning on creation.
   */
  protected class UaDataSupportAcsJException extends DefaultAcsJException {
    private static final long serialVersionUID = 1L;
    /**
     * The default type and code are used when no OPC UA status is available.
     */
    private final static int DEFAULT_ERROR_TYPE = 101;
    private final static int DEFAULT_ERROR_CODE = 101;

    /**
     * Custom exception constructor.
     *
     * @param message exception message.
     * @param errType exception type.
     * @param errCode exception code.
     * @param shortDescription exception short description.
     * @param e underlying failure, its class name is recorded.
     */
    public UaDataSupportAcsJException(String message,
                                      int errType,
                                      int errCode,
                                      String shortDescription,
                                      Throwable e) {
      // Only the class name of the cause is passed on, not the throwable itself.
      super(message, errType, errCode, shortDescription,
            e == null ? null : e.getClass().getName());
      // Every construction is logged, so a failure that is later passed to onValueChangeError is
      // logged both as a warning and as an error.
      m_logger.log(AcsLogLevel.WARNING, message);
    }

    public UaDataSupportAcsJException(String message) {
      this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, null, null);
    }

    public UaDataSupportAcsJException(String message, Throwable e) {
      this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, null, e);
    }

    public UaDataSupportAcsJException(String message, String shortDescription) {
      this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, shortDescription, null);
    }

    public UaDataSupportAcsJException(String message,
                                      int errType,
                                      int errCode,
                                      String shortDescription) {
      this(message, errType, errCode, shortDescription, null);
    }
  }

  /**
   * Returns the flag of the state of saving a prior value of an item before
   * item updates are sent to the observers (the default flag value is true).
   *
   * @return the state of prior data caching.
   */
  public boolean isPriorValueEnabled() {
    return isPriorValueEnabled;
  }

  /**
   * Sets the flag of saving a single item prior value. If the flag is enabled
   * (by default), then a copy of the cached value before the item update is
   * passed as the old value to the observers; otherwise the old value is null.
   *
   * @param enabled true to enable the retrieval of prior value,
   *                false to disable.
   */
  public void setPriorValueEnabled(boolean enabled) {
    isPriorValueEnabled = enabled;
  }
}
