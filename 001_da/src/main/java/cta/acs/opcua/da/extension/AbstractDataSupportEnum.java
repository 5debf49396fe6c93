/*
 * Base for node accessors that map an integer node value to and from a CORBA IDL enum class found
 * by reflection. The constructor looks up the class's static from_int(int) and its value() method,
 * as the IDL Java mapping generates them, and fails with IllegalArgumentException if either is
 * missing; subclasses then call fromInt and toInt in their get and set.
 */
package cta.acs.opcua.da.extension;

import alma.acs.logging.AcsLogLevel;

import cta.acs.opcua.da.UaDataSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.omg.CORBA.portable.IDLEntity;

public abstract class AbstractDataSupportEnum extends UaDataSupport {

	private final Class<? extends IDLEntity> clazz;
	private final Method methodFromInt;
	private final Method methodValue;

	public AbstractDataSupportEnum(final Class<? extends IDLEntity> clazz, final String serverURI,
			final String nodeIdRef) throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
		this.clazz = clazz;
		try {
			this.methodFromInt = clazz.getMethod("from_int", int.class);
			this.methodValue = clazz.getMethod("value");
		} catch (final Exception error) {
			throw new IllegalArgumentException("unsupported class", error);
		}
	}

	public Class<? extends IDLEntity> getClazz() {
		return clazz;
	}

	public Object fromInt(final int value) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// from_int is static, so the invoke target is null; any exception it throws arrives
		// wrapped in InvocationTargetException.
		return methodFromInt.invoke(null, value);
	}

	public int toInt(final Object instance) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		final Object objectValue = methodValue.invoke(instance);
		if (objectValue == null) {
			throw new IllegalArgumentException("Get integer representation failed: invalid invoke result");
		}
		// value() is expected to return Integer; a Long, Short or Byte is still narrowed with
		// intValue after a warning, e.g. Long 3 gives 3, while a Long beyond int range keeps only
		// its low 32 bits.
		if (objectValue instanceof Integer) return ((Integer) objectValue).intValue();
		//
		// unexpected service behavior
		//
		m_logger.log(AcsLogLevel.WARNING,
				getNodeIdRefsAsStr() + " unexpected argument type: " + objectValue.getClass());
		//
		// correct result
		//
		if (objectValue instanceof Long) return ((Long) objectValue).intValue();
		else if (objectValue instanceof Short) return ((Short) objectValue).intValue();
		else if (objectValue instanceof Byte) return ((Byte) objectValue).intValue();
		//
		// any another case - bad services result
		//
		throw new IllegalArgumentException("Get integer representation failed, "
				+ "unexpected invoke result type: " + objectValue.getClass());
	}

}
