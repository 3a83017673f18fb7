/*
 * Stand-in for the ANT+ plugin library (no registry serves it): the flags of an event. The app
 * names none, so the stand-in sends an empty set.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
