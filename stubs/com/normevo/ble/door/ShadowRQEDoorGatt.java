/*
 * Stand-in for the RQE door device, not a part of the library: a Robolectric shadow of
 * BluetoothGatt that hands each written bag to the RQEDoorDevice behind the Gatt, then reports
 * the write done, a few ms on, as the Bluetooth stack of a phone does.
 */
package com.normevo.ble.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowRQEDoorGatt extends ShadowBluetoothGatt {

	@RealObject
	BluetoothGatt gatt;

	RQEDoorDevice device;

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		final byte[] bag = characteristic.getValue().clone();
		device.writes++;
		if (device.silent) {
			return true;
		}
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			device.onWrite(gatt, bag);
			getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}, RQEDoorDevice.STEP_MS);
		// Returns true even while an earlier write is unreported, where Android's BluetoothGatt
		// returns false until that operation completes.
		return true;
	}
}
