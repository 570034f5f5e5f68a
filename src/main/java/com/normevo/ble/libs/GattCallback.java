/*
 * Receives Android GATT callbacks and forwards them to one shared RQEBLETrans instance. The data
 * and descriptor callbacks first make trans.curDevice point at the device that raised the event,
 * so curDevice is shared state that each of these callbacks can switch. Incoming notifications
 * stamp nDueTime and pass their bytes to onReceivedBag. A successful write on a device with isSend
 * set stamps nDueTime and calls retrySend. Connection, service-discovery and descriptor events are
 * passed on through the broadcast methods.
 */
package com.normevo.ble.libs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

class GattCallback extends BluetoothGattCallback {

	final RQEBLETrans trans;

	GattCallback(RQEBLETrans rqebletrans) {
		super();
		trans = rqebletrans;
	}

	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		String address = gatt.getDevice().getAddress();
		// curDevice must already be non-null, because its Address is read before any lookup;
		// getCurBLEDevice is called only when the address differs.
		if (!this.trans.curDevice.Address.equals(address))
			this.trans.curDevice = this.trans.getCurBLEDevice(address);
		// nDueTime marks the last activity, and the timeout tasks measure elapsed time from it.
		this.trans.curDevice.nDueTime = System.currentTimeMillis();
		byte[] arrData = characteristic.getValue();
		System.out.println("arrData:" + RQELibUtils.bytesToHexString(arrData));

		this.trans.onReceivedBag(address, arrData);
	}

	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			int status) {
	}

	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			int status) {
		// Failed writes are ignored and leave nDueTime unchanged.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			String address = gatt.getDevice().getAddress();
			if (!this.trans.curDevice.Address.equals(address))
				this.trans.curDevice = this.trans.getCurBLEDevice(address);
			if (this.trans.curDevice.isSend) {
				this.trans.curDevice.nDueTime = System.currentTimeMillis();
				this.trans.retrySend(address);
			}
		}
	}

	public void onConnectionStateChange(
			BluetoothGatt gatt, int status, int newState) {
		String address = gatt.getDevice().getAddress();
		// This is true for any connect, and also for any non-success status. For example,
		// DISCONNECTED with a failing status enters here, takes the error branch, deletes the
		// device and returns, so no disconnect message is sent.
		if (newState == BluetoothProfile.STATE_CONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 连接成功
				this.trans.broadcastGattAddress(
						RQEBLETrans.RQE_CONNECT_MSG, gatt);
				// Discovery starts right after a successful connect, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();

				if (this.trans.isConnecting) {
					this.trans.isConnecting = false;
				}
			} else {
				// 连接出错
				trans.DelCurBLEDevice(address);
				this.trans.broadcastAddress(
						RQEBLETrans.RQE_CONNECT_ERROR, address);
				return;
			}
		}

		// Only a disconnect with a success status gets here and is broadcast.
		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// 断开连接
			this.trans.broadcastGattAddress(
					RQEBLETrans.RQE_DISCONNECT_MSG, gatt);
		}

	}

	public void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
	}

	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// The global isWaitForNotify flag and the per-transport isNotifyPending flag must both
			// be set. Clearing isNotifyPending below means later successful descriptor writes
			// broadcast nothing until the flag is set again.
			if (RQELibUtils.isWaitForNotify && trans.isNotifyPending) {
				String address = gatt.getDevice().getAddress();
				if (!trans.curDevice.Address.equals(address)) {
					trans.curDevice = trans.getCurBLEDevice(address);
				}
				this.trans.broadcastGattAddress(
						RQEBLETrans.RQE_NOTIFY_MSG, gatt);
				trans.isNotifyPending = false;
			}
		}

	}

	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A failed discovery broadcasts nothing.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// 通知服务发现了
			this.trans.broadcastGattAddress(
					RQEBLETrans.RQE_DISCOVERED_MSG, gatt);
		}

	}

}
