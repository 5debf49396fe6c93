package com.prosysopc.ua;

/**
 * Replacement of the OPC UA client SDK: the user of a session; the one offered is anonymous.
 */
public class UserIdentity {
}
