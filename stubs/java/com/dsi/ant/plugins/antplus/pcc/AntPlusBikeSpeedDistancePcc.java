/*
 * Stand-in for the ANT+ plugin library (no registry serves it): a connection to a bike speed
 * sensor. Speed = wheel circumference x wheel revolutions / seconds, in m/s.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {

	public abstract static class CalculatedSpeedReceiver {

		final BigDecimal mWheelCircumference;

		/** The wheel circumference in metres. */
		public CalculatedSpeedReceiver(BigDecimal ar_wheelCircumference) {
			mWheelCircumference = ar_wheelCircumference;
		}

		public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
	}

	private CalculatedSpeedReceiver mSpeedReceiver;

	private AntPlusBikeSpeedDistancePcc() {
		super(false);
	}

	/** Searches for any speed sensor. */
	public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Activity ar_activity, Context ar_context,
			IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> ar_resultReceiver, IDeviceStateChangeReceiver ar_stateReceiver) {
		return request(new AntPlusBikeSpeedDistancePcc(), -1, ar_resultReceiver, ar_stateReceiver);
	}

	public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver ar_receiver) {
		mSpeedReceiver = ar_receiver;
	}

	public boolean isSpeedAndCadenceCombinedSensor() {
		return mCombined;
	}

	@Override
	protected void onRevolutionsPerSecond(long ar_timestamp, BigDecimal ar_revolutionsPerSecond) {
		if (mSpeedReceiver != null) {
			mSpeedReceiver.onNewCalculatedSpeed(ar_timestamp, EnumSet.noneOf(EventFlag.class),
					mSpeedReceiver.mWheelCircumference.multiply(ar_revolutionsPerSecond));
		}
	}
}
