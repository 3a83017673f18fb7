/*
 * Stand-in for the ANT+ plugin library (no registry serves it): a connection to a bike cadence
 * sensor, or to the cadence of a combined speed and cadence sensor. Cadence = 60 x crank
 * revolutions / seconds, in rpm.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

	public interface ICalculatedCadenceReceiver {
		void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
	}

	private static final BigDecimal SECONDS_A_MINUTE = BigDecimal.valueOf(60);

	private ICalculatedCadenceReceiver mCadenceReceiver;

	private AntPlusBikeCadencePcc() {
		super(true);
	}

	/** Searches for any cadence sensor. */
	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity ar_activity, Context ar_context,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> ar_resultReceiver, IDeviceStateChangeReceiver ar_stateReceiver) {
		return request(new AntPlusBikeCadencePcc(), -1, ar_resultReceiver, ar_stateReceiver);
	}

	/** Asks for the sensor with this device number, such as the cadence of a combined sensor. */
	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity ar_activity, int ar_antDeviceNumber,
			int ar_searchProximityThreshold, boolean ar_isSpeedAndCadenceCombinedSensor,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> ar_resultReceiver, IDeviceStateChangeReceiver ar_stateReceiver) {
		return request(new AntPlusBikeCadencePcc(), ar_antDeviceNumber, ar_resultReceiver, ar_stateReceiver);
	}

	/** The package that a DEPENDENCY_NOT_INSTALLED result asks for: the plugin service. */
	public static String getMissingDependencyPackageName() {
		return PLUGIN_PACKAGE;
	}

	public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver ar_receiver) {
		mCadenceReceiver = ar_receiver;
	}

	@Override
	protected void onRevolutionsPerSecond(long ar_timestamp, BigDecimal ar_revolutionsPerSecond) {
		if (mCadenceReceiver != null) {
			mCadenceReceiver.onNewCalculatedCadence(ar_timestamp, EnumSet.noneOf(EventFlag.class),
					ar_revolutionsPerSecond.multiply(SECONDS_A_MINUTE));
		}
	}
}
