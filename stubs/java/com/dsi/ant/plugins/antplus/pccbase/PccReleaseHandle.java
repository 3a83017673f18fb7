/*
 * Stand-in for the ANT+ plugin library (no registry serves it): closing the handle ends the
 * access request or the connection, so its receivers get nothing more.
 */
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {

	private final SensorStandIn.Request mRequest;

	PccReleaseHandle(SensorStandIn.Request ar_request) {
		mRequest = ar_request;
	}

	public void close() {
		SensorStandIn.release(mRequest);
	}
}
