package com.prosysopc.ua;

import com.prosysopc.ua.stack.core.ApplicationDescription;

/**
 * Replacement of the OPC UA client SDK: the identity of the client application.
 */
public class ApplicationIdentity {

	private ApplicationDescription applicationDescription;

	public ApplicationDescription getApplicationDescription() {
		return applicationDescription;
	}

	public void setApplicationDescription(ApplicationDescription applicationDescription) {
		this.applicationDescription = applicationDescription;
	}
}
