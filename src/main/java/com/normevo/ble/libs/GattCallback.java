package com.normevo.ble.libs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Passes GATT events to trans, first pointing curDevice at the device that raised the event.
 */
class GattCallback extends BluetoothGattCallback {

	final RQEBLETrans trans;

	GattCallback(RQEBLETrans rqebletrans) {
		super();
		trans = rqebletrans;
	}

	public void onCharacteristicChanged(BluetoothGatt paramBluetoothGatt,
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		String str1 = paramBluetoothGatt.getDevice().getAddress();
		if (!this.trans.curDevice.Address.equals(str1))
			this.trans.curDevice = this.trans.getCurBLEDevice(str1);
		// The timeout tasks measure silence from nDueTime, so each notification puts off their
		// resend or failure report.
		this.trans.curDevice.nDueTime = System.currentTimeMillis();
		byte[] arrData = paramBluetoothGattCharacteristic.getValue();
		System.out.println("arrData:" + RQELibUtils.bytesToHexString(arrData));

		this.trans.onReceivedBag(str1, arrData);
	}

	public void onCharacteristicRead(BluetoothGatt paramBluetoothGatt,
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			int paramInt) {
	}

	public void onCharacteristicWrite(BluetoothGatt paramBluetoothGatt,
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			int paramInt) {
		// Failed writes are ignored and leave nDueTime unchanged.
		if (paramInt == BluetoothGatt.GATT_SUCCESS) {
			String str1 = paramBluetoothGatt.getDevice().getAddress();
			if (!this.trans.curDevice.Address.equals(str1))
				this.trans.curDevice = this.trans.getCurBLEDevice(str1);
			// Only a device that is sending restarts its silence timer and moves on through trans.
			if (this.trans.curDevice.isSend) {
				this.trans.curDevice.nDueTime = System.currentTimeMillis();
				this.trans.retrySend(str1);
			}
		}
	}

	public void onConnectionStateChange(
			BluetoothGatt paramBluetoothGatt, int paramInt1, int nCt) {
		String addr = paramBluetoothGatt.getDevice().getAddress();
		// A connection that reports a non-success status drops the device and reports an error
		// instead.
		if (nCt == BluetoothProfile.STATE_CONNECTED || paramInt1 != BluetoothGatt.GATT_SUCCESS) {
			if (paramInt1 == BluetoothGatt.GATT_SUCCESS) {
				// 连接成功
				this.trans.broadcastGattAddress(
						RQEBLETrans.RQE_CONNECT_MSG, paramBluetoothGatt);
				// The result arrives in onServicesDiscovered, which broadcasts "discover" only on
				// success.
				paramBluetoothGatt.discoverServices();

				if (this.trans.isConnecting) {
					this.trans.isConnecting = false;
				}
			} else {
				// 连接出错
				trans.DelCurBLEDevice(addr);
				this.trans.broadcastAddress(
						RQEBLETrans.RQE_CONNECT_ERROR, addr);
				// Returning here skips the disconnect check below.
				return;
			}
		}

		// Only a disconnect with a success status gets here and is broadcast.
		if (nCt == BluetoothProfile.STATE_DISCONNECTED) {
			// 断开连接
			this.trans.broadcastGattAddress(
					RQEBLETrans.RQE_DISCONNECT_MSG, paramBluetoothGatt);
		}

	}

	public void onDescriptorRead(BluetoothGatt paramBluetoothGatt,
			BluetoothGattDescriptor paramBluetoothGattDescriptor, int paramInt) {
	}

	public void onDescriptorWrite(BluetoothGatt paramBluetoothGatt,
			BluetoothGattDescriptor paramBluetoothGattDescriptor, int nResult) {
		if (nResult == BluetoothGatt.GATT_SUCCESS) {
			// The pending flag is cleared after the broadcast, so each notify request is reported
			// only once.
			if (RQELibUtils.isWaitForNotify && trans.isNotifyPending) {
				String address = paramBluetoothGatt.getDevice().getAddress();
				if (!trans.curDevice.Address.equals(address)) {
					trans.curDevice = trans.getCurBLEDevice(address);
				}
				this.trans.broadcastGattAddress(
						RQEBLETrans.RQE_NOTIFY_MSG, paramBluetoothGatt);
				trans.isNotifyPending = false;
			}
		}

	}

	public void onServicesDiscovered(BluetoothGatt paramBluetoothGatt, int nResult) {
		if (nResult == BluetoothGatt.GATT_SUCCESS) {
			// 通知服务发现了
			this.trans.broadcastGattAddress(
					RQEBLETrans.RQE_DISCOVERED_MSG, paramBluetoothGatt);
		}

	}

}
