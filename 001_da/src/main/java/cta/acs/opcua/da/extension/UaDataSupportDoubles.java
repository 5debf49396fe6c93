/*
 * Reads and writes double arrays on the node or nodes given to the constructor. get widens a
 * single Double into a one-element array and unboxes a Double[] or an Object[] of Doubles. set
 * boxes every non-null input into a Double[] before passing it on.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

public class UaDataSupportDoubles extends UaDataSupport {

	public UaDataSupportDoubles(final String serverURI, final String... nodeIdRefs) throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}

	@Override
	public double[] get(final CompletionHolder completion) throws AcsJException {
		final Object object = super.get(completion);
		if (object == null) return null;
		if (object instanceof Double) return new double[] { ((Double) object).doubleValue() };
		if (object instanceof Double[]) return ArrayUtils.toPrimitive((Double[]) object);
		if (object instanceof Object[]) {
			final Object[] values = (Object[]) object;
			final double[] resValues = new double[values.length];
			for (int i = 0; i < values.length; ++i) {
				final Object obj = values[i];
				// A null element is left as 0.0 in the primitive result, so [1.0, null] reads as
				// [1.0, 0.0].
				if (obj == null) continue;
				if (obj instanceof Double) {
					resValues[i] = ((Double) obj).doubleValue();
				} else {
					throw generateDefaultAcsException("Get failed: unexpected type " + obj.getClass(), completion);
				}
			}
			return resValues;
		}
		throw generateDefaultAcsException("Get failed: unexpected type " + object.getClass(), completion);
	}

	@Override
	public void set(final Object object, final CompletionHolder completion) throws AcsJException {
		if (object == null) {
			super.set(null, completion);
		} else if (object instanceof Double[]) {
			// Already in the boxed form that super.set receives here, so it goes through without
			// copying.
			super.set(object, completion);
		} else if (object instanceof double[]) {
			super.set(ArrayUtils.toObject((double[]) object), completion);
		} else if (object instanceof Object[]) {
			final Object[] objects = (Object[]) object;
			final Double[] values = new Double[objects.length];
			for (int i = 0; i < values.length; ++i) {
				final Object obj = objects[i];
				// Unlike get, a null element stays null in the Double[] that is written.
				if (obj == null) continue;
				if (obj instanceof Double) {
					values[i] = (Double) obj;
				} else {
					throw generateDefaultAcsException("Set <" + obj + "> failed: unexpected type " + obj.getClass(), completion);
				}
			}
			super.set(values, completion);
		} else {
			throw generateDefaultAcsException("Set <" + object + "> failed: unexpected type " + object.getClass(), completion);
		}
	}

}
