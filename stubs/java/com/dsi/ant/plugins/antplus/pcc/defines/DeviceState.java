/*
 * Stand-in for the ANT+ plugin library (no registry serves it): the device states that the app
 * names.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
	DEAD,
	TRACKING
}
