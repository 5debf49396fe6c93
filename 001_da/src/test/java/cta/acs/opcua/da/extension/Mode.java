/*
 * A three-value enum in the shape that IDL-generated Java enums take, used by the enum data access
 * tests. value() gives the number that numeric nodes store, and toString gives the name; from_int
 * maps 0, 1 and 2 back to the shared instances.
 */
package cta.acs.opcua.da.extension;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

/**
 * An IDL enum as the IDL compiler gives it: from_int, value() and the names.
 */
public final class Mode implements IDLEntity {

	private static final long serialVersionUID = 1L;

	public static final Mode OFF = new Mode(0, "OFF");
	public static final Mode ON = new Mode(1, "ON");
	public static final Mode STANDBY = new Mode(2, "STANDBY");

	private final int value;
	private final String name;

	private Mode(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int value() {
		return value;
	}

	/**
	 * Any number other than 0, 1 or 2, such as 3, throws CORBA BAD_PARAM.
	 */
	public static Mode from_int(int value) {
		switch (value) {
		case 0:
			return OFF;
		case 1:
			return ON;
		case 2:
			return STANDBY;
		default:
			throw new BAD_PARAM();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
