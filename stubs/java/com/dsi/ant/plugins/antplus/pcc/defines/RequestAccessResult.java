/*
 * Stand-in for the ANT+ plugin library (no registry serves it): the results of an access request
 * that the app handles.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
	SUCCESS,
	CHANNEL_NOT_AVAILABLE,
	ADAPTER_NOT_DETECTED,
	BAD_PARAMS,
	OTHER_FAILURE,
	DEPENDENCY_NOT_INSTALLED,
	USER_CANCELLED,
	UNRECOGNIZED
}
