package cta.acs.opcua.da;

import com.prosysopc.ua.MethodCallStatusException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.nodes.MethodArgumentException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaMethod;
import com.prosysopc.ua.stack.builtintypes.NodeId;
import com.prosysopc.ua.stack.builtintypes.Variant;
import com.prosysopc.ua.stack.core.Argument;
import com.prosysopc.ua.stack.core.CallMethodRequest;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * OPC UA method support
 */
public class UaMethodSupport extends AbstractDataAccess {

	public UaMethodSupport(final String serverURI, final String... nodeIdRefs) throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}

	/**
	 * Resolves a reference against the node ids given at construction by exact NodeId.toString()
	 * text, so the reference must use that same string form. An unknown reference throws
	 * IllegalArgumentException and a null reference throws NullPointerException.
	 */
	private NodeId getNodeId(final String nodeIdRef) throws IllegalArgumentException {
		if (nodeIdRef == null) throw new NullPointerException("nodeIdRef == null!");
		for (final NodeId nodeId : getNodeIds()) {
			if (nodeId.toString().equals(nodeIdRef)) return nodeId;
		}
		throw new IllegalArgumentException("bad nodeId reference: " + nodeIdRef);
	}

	/**
	 * Current synchronous method call implementation.
	 * 
	 * @param nodeIdRef
	 *            method declaring node reference.
	 * @param methodName
	 *            method name.
	 * @param args
	 *            method input arguments (optional)
	 * @return method output arguments. (An empty array is returned in case of no arguments.)
	 * @throws IllegalArgumentException
	 *             bad nodeId or method reference, bad input argument(s).
	 * @throws IOException
	 *             method call failure (bad status or communication error).
	 */
	public Object[] call(final String nodeIdRef, final String methodName, final Object... args)
			throws IllegalArgumentException, IOException {
		//
		// parse nodeId and method
		//
		final NodeId objectId = getNodeId(nodeIdRef);
		// The method is resolved before the arguments because its declared inputs decide how many
		// values are needed and which data type each one is parsed into.
		final UaMethod method = getMethod(objectId, methodName);
		//
		// parse arguments: String => Variant adaptation
		//
		final Variant[] inputArguments = parseInputArguments(method, args);
		//
		// call method
		//
		Variant[] outputArguments = null;
		// MethodCallStatusException is caught ahead of ServiceException so a bad method status
		// keeps its own message. Both end up as IOException, so callers handle a bad status and a
		// communication error through one checked exception.
		try {
			outputArguments = getUaClient().call(objectId, method.getNodeId(), inputArguments);
		} catch (final MethodCallStatusException status) {
			throw new IOException("Method returns bad status: " + status.getMessage());
		} catch (final ServiceException error) {
			throw new IOException("Method call failed: " + error.getMessage());
		}
		//
		// result conversion
		//
		return parseOutputArguments(outputArguments);
	}

	/**
	 * Current asynchronous method call implementation. The asynchronous result is passed to the given
	 * listener.
	 * 
	 * @param resultListener
	 *            method result listener (see {@link AbstractResultListener}).
	 * @param nodeIdRef
	 *            method declaring node reference.
	 * @param methodName
	 *            method name.
	 * @param args
	 *            method input arguments (optional)
	 * @throws IOException
	 *             error detected (cannot send request/get result).
	 * @throws IllegalArgumentException
	 *             bad input argument(s).
	 * @see AbstractResultListener
	 */
	public void callAsync(final AbstractResultListener resultListener, final String nodeIdRef, final String methodName,
			final Object... args) throws IOException {
		//
		// parse nodeId and method
		//
		final NodeId objectId = getNodeId(nodeIdRef);
		final UaMethod method = getMethod(objectId, methodName);
		//
		// parse arguments
		//
		final Variant[] inputArguments = parseInputArguments(method, args);
		//
		// call method
		//
		final CallMethodRequest methodsToCall = new CallMethodRequest(objectId, method.getNodeId(), inputArguments);
		// Every validation above throws before anything is sent. The single call is wrapped in a
		// one-element request array, and its pending result is handed to the listener.
		resultListener.setAsyncResult(getUaClient().callAsync(new CallMethodRequest[] { methodsToCall }));
	}

	/**
	 * Parse Address Space nodeId and method reference.
	 * 
	 * @param nodeId
	 *            method declaring nodeId.
	 * @param methodName
	 *            method name
	 * @return method description object (see {@link UaMethod}).
	 * @throws IllegalArgumentException
	 *             bad method name or method is unavailable/unknown.
	 */
	private UaMethod getMethod(final NodeId nodeId, final String methodName) throws IllegalArgumentException {
		if (methodName == null) throw new IllegalArgumentException("methodName == null!");
		//
		// get declared methods
		//
		List<UaMethod> methods;
		try {
			// Any browse failure, checked or unchecked, is reported as IllegalArgumentException,
			// the same type as a bad reference.
			methods = getUaClient().getAddressSpace().getMethods(nodeId);
		} catch (final Exception error) {
			throw new IllegalArgumentException("Browse address space failed: " + error.getMessage());
		}
		// An empty method list gets its own message, separate from a name that simply doesn't
		// match.
		if (methods.size() == 0) {
			throw new IllegalArgumentException("No methods available in \"" + nodeId + "\"");
		}
		//
		// find method for reference name
		//
		for (final UaMethod method : methods) {
			// Methods are matched by display name text, not browse name. If display names are
			// duplicated, the first one listed wins.
			if (methodName.equals(method.getDisplayName().getText())) return method;
		}
		//
		// method is not available/unknown
		//
		throw new IllegalArgumentException("Method \"" + methodName + "\" is not available in \"" + nodeId + "\"");
	}

	/**
	 * Parse method input Variant[] from the string representation of the arguments.
	 * 
	 * @param method
	 *            method description object (see {@link UaMethod}).
	 * @param args
	 *            input arguments, converted via their string representation.
	 * @return method input argument Variant[].
	 * @throws IllegalArgumentException
	 *             bad input argument(s).
	 * @throws IOException
	 *             argument conversion failure.
	 */
	private Variant[] parseInputArguments(final UaMethod method, final Object... args)
			throws IllegalArgumentException, IOException {
		//
		// process number of arguments
		//
		Argument[] inputArguments;
		try {
			inputArguments = method.getInputArguments();
		} catch (final MethodArgumentException error) {
			throw new IllegalArgumentException("Get input arguments error: " + error.getMessage());
		}
		// A method without declared inputs accepts only a null or empty argument list, and then
		// gets an empty Variant array.
		if (inputArguments == null || inputArguments.length == 0) {
			if (args == null || args.length == 0) return new Variant[0];
			throw new IllegalArgumentException("Method does not accept any arguments.");
		}
		final int size = inputArguments.length;
		if (args == null || args.length == 0) {
			throw new IllegalArgumentException("Method expect " + size + " arguments.");
		}
		if (size != args.length) {
			throw new IllegalArgumentException("Method expect " + size + " arguments, but passed " + args.length + ".");
		}
		//
		// parse input arguments
		//
		final AddressSpace addressSpace = getUaClient().getAddressSpace();
		UaDataType dataType;
		final Variant[] inputs = new Variant[size];
		for (int i = 0; i < size; ++i) {
			try {
				// The cast sits inside the try, so a type node that is not a UaDataType is
				// reported like a failed read, with its argument index.
				dataType = (UaDataType) addressSpace.getType(inputArguments[i].getDataType());
			} catch (final Exception error) {
				throw new IllegalArgumentException("Read [" + i + "] data type failed: " + error.getMessage());
			}
			// Every value goes through its string form, e.g. Integer 5 becomes "5" and is parsed
			// against the declared data type. A null value is passed on as null.
			inputs[i] = addressSpace.getDataTypeConverter().parseVariant(
					args[i] == null ? null : args[i].toString(), dataType);
		}
		return inputs;
	}

	/**
	 * Parse method output Variant[] result to output arguments array.
	 * 
	 * @param outputArguments
	 *            output arguments as a Variant[].
	 * @return output arguments array.
	 */
	private Object[] parseOutputArguments(final Variant[] outputArguments) {
		// Never returns null: a missing result gives an empty array, and a null Variant gives a
		// null element.
		if (outputArguments == null || outputArguments.length == 0) return new Object[0];
		final Object[] outputs = new Object[outputArguments.length];
		for (int i = 0; i < outputs.length; ++i) {
			final Variant variant = outputArguments[i];
			outputs[i] = variant == null ? null : variant.getValue();
		}
		return outputs;
	}

}
