/*
 * Keeps four of the standard's fields; GatewayServerUri, DiscoveryProfileUri and DiscoveryUrls
 * have no accessors in this stub.
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.LocalizedText;

/**
 * Replacement of the OPC UA client SDK: the description of an OPC UA application.
 */
public class ApplicationDescription {

	private LocalizedText applicationName;
	private String applicationUri;
	private String productUri;
	private ApplicationType applicationType;

	public LocalizedText getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(LocalizedText applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationUri() {
		return applicationUri;
	}

	public void setApplicationUri(String applicationUri) {
		this.applicationUri = applicationUri;
	}

	public String getProductUri() {
		return productUri;
	}

	public void setProductUri(String productUri) {
		this.productUri = productUri;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}
}
