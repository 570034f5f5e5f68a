/*
 * Manages BLE connections to several devices and exchanges framed data with them over one GATT
 * characteristic. Each bag is at most 20 bytes: a 2-byte head (a control flag bit, a 5-bit length,
 * a 4-bit bag count and a 4-bit index) followed by up to 18 payload bytes. Transmit builds
 * mSendData and sendNextBag writes it bag by bag, with a timer between bags. onReceivedBag
 * reassembles incoming bags into the device's mRecData, and resendMissing then checks the checksum
 * or requests a resend, limited by nReAllSend. Per-device state lives in RQEDevices entries of the
 * shared RQELibUtils.mDevicesList and is reached through curDevice, and results leave as Intent
 * broadcasts.
 */
package com.normevo.ble.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RQEBLETrans {

	private static final String logTag = RQEBLETrans.class.getSimpleName();
	/**
	 * Standard Client Characteristic Configuration descriptor; writing it switches notifications
	 * of the receive characteristic on or off.
	 */
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The write and receive pairs hold identical UUIDs, so outgoing bags and incoming
	 * notifications use the same characteristic.
	 */
	private static final UUID writeServiceUuid = UUID.fromString("00001919-0000-1000-8000-00805f9b34fb");
	private static final UUID writeCharUuid = UUID.fromString("00002C2C-0000-1000-8000-00805f9b34fb");
	private static final UUID recServiceUuid = UUID.fromString("00001919-0000-1000-8000-00805f9b34fb");
	private static final UUID recCharUuid = UUID.fromString("00002C2C-0000-1000-8000-00805f9b34fb");
	public final static int UART_PROFILE_CONNECTED = 20;
	public final static int UART_PROFILE_DISCONNECTED = 21;
	public static final int UART_PROFILE_READY = 10;
	public static final int RQE_DEVICE_VERIFYOK = 80;
	public static final int RQE_DEVICE_SCANREADY = 81;
	public static final int RQE_DEVICE_NOTIFY = 82;

	/**
	 * Full bag size: 2 head bytes plus 18 payload bytes.
	 */
	public static final int RQE_SINGLE_LEN = 20;

	public final static String RQE_DISCOVERED_MSG = "com.normevo.ble.door.discover";
	public final static String RQE_CONNECT_MSG = "com.normevo.ble.door.connect";
	public final static String RQE_CONNECT_ERROR = "com.normevo.ble.door.connectederr";
	public final static String RQE_DISCONNECT_MSG = "com.normevo.ble.door.disconnect";
	public final static String RQE_DEVICE_DOES_NOT_SUPPORT_MSG = "com.normevo.ble.door.unsupport";
	public final static String RQE_NOTIFY_MSG = "com.normevo.ble.door.notify";
	public final static String RQE_DATA_SENDMSG = "com.normevo.ble.door.send";
	public final static String RQE_DATA_RECMSG = "com.normevo.ble.door.receive";
	public final static String RQE_DATA_VERIFYMSG = "com.normevo.ble.door.verify";
	public final static String RQE_DATA_EXTRA = "com.normevo.ble.door.extradata";
	public final static String RQE_DATA_VERSION = "com.normevo.ble.door.version";
	public final static String RQE_DATA_TYPE = "com.normevo.ble.door.type";
	public final static String RQE_UKEY_ADDSTATE = "com.normevo.door.addkey";
	/**
	 * Extra keys carried by every broadcastStatus intent: the raw bytes (only when non-null) and
	 * the numeric status.
	 */
	public static final String RQE_VALUE_BYTES = "com.normevo.ble.door.bytes";
	public static final String RQE_VALUE_STATUS = "com.normevo.ble.door.status";

	public static final String ACTION_RQVIBRATE_BLEADDRESS = "com.normevo.ble.door.BLEADDRESS";

	/**
	 * GATT objects from the most recent lookup, overwritten on every send or notification change
	 * and shared across devices.
	 */
	BluetoothGattCharacteristic lastCharacteristic = null;
	BluetoothGattCharacteristic readCharacteristic = null;
	BluetoothGattCharacteristic writeCharacteristic = null;
	BluetoothGattService writeService = null;
	BluetoothGattService recService = null;
	BluetoothGattCharacteristic recCharacteristic = null;
	BluetoothGattDescriptor recDescriptor = null;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;

	boolean isPending = false;
	/**
	 * Single timer slot: handler and timeoutTask are non-null together while a timeout is pending,
	 * so only one task can be scheduled at a time.
	 */
	Handler handler = null;
	private Runnable timeoutTask = null;
	/**
	 * Device the last call worked on; most methods re-resolve it through getCurBLEDevice when the
	 * given address differs.
	 */
	RQEDevices curDevice = null;

	private boolean isDisconnecting = false;
	boolean isConnecting = false;

	private Context context = null;

	/**
	 * Returns {wrapping byte sum, XOR of all bytes}; for {0x01, 0x02, 0x03} this gives {0x06,
	 * 0x00}, and an empty array gives {0, 0}.
	 */
	private byte[] checksum(byte[] data) {
		byte[] checksumDate = new byte[2];
		for (int i = 0; i < data.length; i++) {
			checksumDate[0] += data[i];
			checksumDate[1] ^= data[i];
		}
		return checksumDate;
	}

	/**
	 * Splits the head into [flag bit, 5-bit length, bag count nibble, index nibble]; for {0x92,
	 * 0x31} it gives {1, 18, 3, 1}. The masks also strip the sign extension of negative bytes.
	 */
	private static int[] unpackHead(byte[] head) {
		int[] DataNum = new int[4];
		DataNum[0] = (0x01) & (head[0] >> 7);
		DataNum[1] = (0x1F & head[0]);
		DataNum[2] = (0x0F) & (head[1] >> 4);
		DataNum[3] = (0x0F & head[1]);
		return DataNum;
	}

	/**
	 * Inverse of unpackHead: each field must fit its width (1, 5, 4, 4 bits) or it spills into the
	 * neighbouring field; for {0, 18, 2, 1} the result is {0x12, 0x21}.
	 */
	private static byte[] packHead(int[] para) {
		byte[] head = new byte[2];
		head[0] |= ((para[0] << 7));
		head[0] |= ((para[1]));
		head[1] |= ((para[2] << 4));
		head[1] |= ((para[3]));
		return head;
	}

	/**
	 * One callback object shared by every connectGatt call; it is handed this instance.
	 */
	private final BluetoothGattCallback gattCallback = new GattCallback(this);

	/**
	 * Broadcasts a status with the address and optional bytes, then ends the transfer for every
	 * status except 0, 1, 112 and 117. Ending it clears isTran, which also keeps startAckTimer
	 * from arming again. Exceptions are only printed.
	 */
	final void broadcastStatus(final String broadcastType, int what, byte[] value, String deviceAddress) {
		try {
			if (this.curDevice == null || (!this.curDevice.Address.equals(deviceAddress))) {
				this.curDevice = this.getCurBLEDevice(deviceAddress);
			}
			final Intent intent = new Intent(broadcastType);
			intent.putExtra(RQE_VALUE_STATUS, what);
			if (value != null) {
				intent.putExtra(RQE_VALUE_BYTES, value);
			}
			intent.putExtra(ACTION_RQVIBRATE_BLEADDRESS, deviceAddress);
			context.sendBroadcast(intent);
			switch (what) {
			// these statuses keep the transfer running
			case 0:
			case 1:
			case 112:
			case 117:
				break;
			default:
				if (this.curDevice != null) {
					this.curDevice.isTran = false;
				}
				this.cancelTimer();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as broadcastAddress, but reads the address from the gatt's device.
	 */
	void broadcastGattAddress(final String action, BluetoothGatt gatt) {
		final String deviceAddress = gatt.getDevice().getAddress();
		final Intent intent = new Intent(action);
		intent.putExtra(ACTION_RQVIBRATE_BLEADDRESS, deviceAddress);
		context.sendBroadcast(intent);
	}

	void broadcastAddress(final String action, String deviceAddress) {
		final Intent intent = new Intent(action);
		intent.putExtra(ACTION_RQVIBRATE_BLEADDRESS, deviceAddress);
		context.sendBroadcast(intent);
	}

	/**
	 * Handles one notification. A head with the flag bit set and value[2] == 1 is the peer asking
	 * for the data, so sending restarts. Other flagged bags are ignored unless a send is running.
	 * Anything else is a data bag: it is copied to mRecData at index × 18 and marked in
	 * mTempAcceptBag. The bag with the last index triggers resendMissing.
	 */
	void onReceivedBag(String deviceAddress, byte[] value) {
		try {
			byte[] temp = new byte[2];
			System.arraycopy(value, 0, temp, 0, temp.length);
			int[] data_num = unpackHead(temp);
			if (data_num[0] == 1) {
				if (value[2] == 1) {
					this.startSend(deviceAddress);
					return;
				} else {
					if (!this.curDevice.isSend) {
						return;
					}
				}
			}
			this.curDevice.isKeep = false;
			this.curDevice.nBag = data_num[2];
			int n = data_num[3];
			// isCheck is false only for the first data bag after Transmit reset it. That bag sizes
			// the acceptance table from its bag count and arms the retry timer.
			if (!this.curDevice.isCheck) {
				this.curDevice.mOK = 0;
				this.curDevice.mTempAcceptBag = new byte[this.curDevice.nBag];
				this.curDevice.isCheck = true;
				// Delay is 200 ms per remaining bag; with a count of 4 the wait is 600 ms, and
				// with a count of 1 it is 0 ms.
				this.startRetryTimer(this.curDevice.nBag - 1, deviceAddress);
			}
			// each bag carries 18 payload bytes after the 2-byte head
			int index = n * 18;
			// Drops a bag whose index exceeds the table, whose declared length exceeds the bytes
			// received, or whose data would run past the 260-byte buffer. For example, index 14
			// starts at 252, and a length of 10 would end at 262.
			if (n >= this.curDevice.mTempAcceptBag.length || data_num[1] > value.length - 2
					|| index + data_num[1] > this.curDevice.mRecData.length) {
				return;
			}
			System.arraycopy(value, 2, this.curDevice.mRecData, index, data_num[1]);
			// nRecLen grows only the first time an index arrives, so a repeated bag is not counted
			// twice; it adds the bytes received after the head.
			if (this.curDevice.mTempAcceptBag[n] == 0) {
				this.curDevice.nRecLen += value.length - 2;
				this.curDevice.nRecSend = 2;
			}
			this.curDevice.mTempAcceptBag[n] = 1;
			if (n == this.curDevice.nBag - 1) {
				this.resendMissing(this.curDevice.nBag, deviceAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any pending timeout, then sends a mode-1 control message whose sub-mode is errCmd
	 * and whose payload is the data given. Failures are swallowed.
	 */
	private void retransmit(byte[] data, final int errCmd, String deviceAddress) {
		try {
			cancelTimer();
			Transmit(data, 1, errCmd, deviceAddress);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes bag nSendIndex of mSendData. With para 1 the whole remainder goes into one bag; with
	 * para 0 the bag holds 18 bytes, or the tail if fewer remain. It returns the result of the
	 * GATT write, or false when no device, no GATT, no send in progress or no characteristic is
	 * found.
	 */
	boolean sendNextBag(int para, String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		if (this.curDevice == null) {
			this.broadcastStatus(RQE_DATA_SENDMSG, 113, null, deviceAddress);
			return false;
		}
		if (this.curDevice.Gatt == null) {
			this.broadcastStatus(RQE_DATA_SENDMSG, 114, null, deviceAddress);
			return false;
		}
		if (!this.curDevice.isSend) {
			return false;
		}
		// each bag carries 18 payload bytes after the 2-byte head
		int offset = this.curDevice.nSendIndex * 18;
		// For example, with 40 bytes and index 2, the offset is 36 and surplus is 4, so the bag is
		// 6 bytes with a head length of 4.
		int surplus = this.curDevice.mSendData.length - offset;
		if (surplus < 0) {
			return false;
		}
		this.curDevice.mSendPara[3] = this.curDevice.nSendIndex;
		byte DataValue[] = null;
		switch (para) {
		case 1:
			this.curDevice.mSendPara[1] = surplus;
			DataValue = new byte[surplus + 2];
			break;
		case 0:
			if (surplus > 18) {
				DataValue = new byte[RQE_SINGLE_LEN];
				this.curDevice.mSendPara[1] = 18;
			} else {
				this.curDevice.mSendPara[1] = surplus;
				DataValue = new byte[surplus + 2];
			}
			break;
		default:
			break;
		}

		this.curDevice.mHead = packHead(this.curDevice.mSendPara);
		System.arraycopy(this.curDevice.mHead, 0, DataValue, 0, 2);
		// When nothing remains, the bag is the 2-byte head alone.
		if (surplus != 0) {
			System.arraycopy(this.curDevice.mSendData, offset, DataValue, 2, DataValue.length - 2);
		}

		System.out.println("nSendIndex:" + this.curDevice.nSendIndex + "_SendData:" + RQELibUtils.bytesToHexString(DataValue));

		writeService = this.curDevice.Gatt.getService(writeServiceUuid);
		if (writeService == null) {
			return false;
		}
		writeCharacteristic = writeService.getCharacteristic(writeCharUuid);
		if (writeCharacteristic == null) {
			return false;
		}
		writeCharacteristic.setValue(DataValue);
		boolean result = this.curDevice.Gatt.writeCharacteristic(this.writeCharacteristic);
		// Time of the last write, kept on the device.
		this.curDevice.nDueTime = System.currentTimeMillis();
		// Arms the 260 ms ack timer only under the conditions checked in startAckTimer.
		this.startAckTimer(deviceAddress);
		return result;
	}

	/**
	 * Runs when the last index arrives. If every bag is present, a good checksum sets mOK to 128
	 * and broadcasts it, which ends the transfer. A bad checksum asks for a full resend (sub-mode
	 * 1), and missing bags are requested by index list (sub-mode 2). Both draw on the same
	 * nReAllSend budget, and status 129 is broadcast once it is used up.
	 */
	final void resendMissing(int nBag_, String deviceAddress) {
		try {

			if (!this.curDevice.Address.equals(deviceAddress)) {
				this.curDevice = getCurBLEDevice(deviceAddress);
			}
			// mOK 128 marks a message already completed, so later calls do nothing.
			if (this.curDevice.mOK == 128) {
				return;
			}
			int nLost = 0;
			byte[] missingdata = new byte[nBag_];
			for (int i = 0; i < nBag_; i++) {
				if (this.curDevice.mTempAcceptBag[i] == 0) {
					// Indices fit in a byte because the bag count comes from a 4-bit field, so
					// there are at most 15 bags.
					missingdata[nLost] = (byte) i;
					nLost++;
				}
			}
			if (nLost == 0) {
				this.curDevice.isDrop = false;
				if (this.checkReceivedChecksum(deviceAddress)) {
					this.curDevice.mOK = 128;
					this.broadcastStatus(RQE_DATA_RECMSG, this.curDevice.mOK, null, deviceAddress);
				} else {
					if (this.curDevice.nReAllSend > 0) {
						this.retransmit(null, 1, deviceAddress);
						// Decremented after the request. A mode-1 sub-mode-1 Transmit keeps
						// nReAllSend, so the budget carries across retries.
						this.curDevice.nReAllSend--;
					} else {
						this.broadcastStatus(RQE_DATA_RECMSG, 129, null, deviceAddress);
					}
				}
				return;
			}
			if (this.curDevice.nReAllSend > 0) {
				this.curDevice.isDrop = true;
				byte[] data = new byte[nLost];
				System.arraycopy(missingdata, 0, data, 0, data.length);
				this.retransmit(data, 2, deviceAddress);

				this.curDevice.nReAllSend--;
			} else {
				this.broadcastStatus(RQE_DATA_RECMSG, 129, null, deviceAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last two received bytes must equal checksum() of everything before them. With nRecLen 5,
	 * bytes 0 to 2 are checked against bytes 3 and 4. nRecLen must be at least 2.
	 */
	private boolean checkReceivedChecksum(String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		byte[] datatemp = new byte[this.curDevice.nRecLen - 2];
		System.arraycopy(this.curDevice.mRecData, 0, datatemp, 0, datatemp.length);

		byte[] checksum_temp = this.checksum(datatemp);
		return checksum_temp[0] == this.curDevice.mRecData[this.curDevice.nRecLen - 2]
				&& checksum_temp[1] == this.curDevice.mRecData[this.curDevice.nRecLen - 1];
	}

	/**
	 * Marks the first list entry with this address as READY; does nothing if no entry matches.
	 */
	public void SetCurDeviceVerify(String address) {
		for (int i = 0; i < RQELibUtils.mDevicesList.size(); i++) {
			if (RQELibUtils.mDevicesList.get(i).Address.equals(address)) {
				RQELibUtils.mDevicesList.get(i).nCurState = UART_PROFILE_READY;
				break;
			}
		}
	}

	/**
	 * Delay is 1000 ms for the 0x63 value that retrySend passes after the final bag, and 200 ms ×
	 * para otherwise. cancelTimer runs first so the handler is null and a new TransferCheckTask is
	 * posted.
	 */
	private void startRetryTimer(int para, String deviceAddress) {
		this.cancelTimer();
		long delay = 1000;
		if (para == 0x63)
			delay = 1000;
		else {
			delay = 200L * para;
		}

		if (this.handler == null) {
			this.handler = new Handler(context.getApplicationContext().getMainLooper());
			this.timeoutTask = new TransferCheckTask(this, deviceAddress);
			this.handler.postDelayed(this.timeoutTask, delay);
		}
	}

	/**
	 * Removes the pending task and drops the handler; the start methods post only while handler is
	 * null.
	 */
	private void cancelTimer() {
		if (this.timeoutTask != null) {
			this.handler.removeCallbacks(this.timeoutTask);
			this.timeoutTask = null;
			this.handler = null;
		}
	}

	/**
	 * Decides the next step after a bag. For sub-mode 2 it stops sending and waits 200 ms per byte
	 * of the last bag's length field. In mode 0 with bags left, it advances the index and sends
	 * the next bag on a SendThread. Otherwise it stops sending and waits 1 s.
	 */
	void retrySend(String deviceAddress) {

		switch (this.curDevice.mSendPara[4]) {
		case 2:
			this.curDevice.isSend = false;
			this.startRetryTimer(this.curDevice.mSendPara[1], deviceAddress);
			break;
		default:
			this.curDevice.isDrop = false;
			if ((this.curDevice.mSendPara[0] != 1)
					&& (this.curDevice.nSendIndex != this.curDevice.mSendPara[2] - 1)) {
				this.curDevice.nSendIndex++;
				// Reset to 2 for each new bag.
				this.curDevice.nReSendCurBag = 2;
				new SendThread(this, deviceAddress).start();
			} else {
				this.curDevice.isSend = false;
				this.startRetryTimer(0x63, deviceAddress);
			}
			break;
		}
	}

	/**
	 * Answers the peer's request by sending again from bag 0 while nReAllSend is positive;
	 * otherwise it broadcasts 118, which ends the transfer.
	 */
	private void startSend(String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		this.curDevice.nSendIndex = 0;
		this.curDevice.isSend = true;

		if (this.curDevice.nReAllSend > 0) {
			new ResendThread(this, deviceAddress).start();
		} else {
			this.broadcastStatus(RQE_DATA_SENDMSG, 118, null, deviceAddress);
		}
	}

	/**
	 * Posts a 260 ms ReceiveDelayTask only while a transfer is active, not completed (mOK != 128),
	 * still sending, and no timer is pending.
	 */
	private void startAckTimer(String deviceAddress) {
		this.cancelTimer();
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		if (this.curDevice.mOK != 128 && this.curDevice.isTran
				&& this.handler == null && this.curDevice.isSend) {
			this.handler = new Handler(context.getApplicationContext().getMainLooper());
			this.timeoutTask = new ReceiveDelayTask(this, deviceAddress);
			this.handler.postDelayed(this.timeoutTask, 260);
		}
	}

	/**
	 * Obtains the manager and adapter, logging on failure, and creates the shared device list if
	 * none exists yet.
	 */
	public RQEBLETrans(Context context) {
		this.context = context;
		if (this.bluetoothManager == null) {
			this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
			}
		}
		if (this.bluetoothAdapter == null && this.bluetoothManager != null) {
			this.bluetoothAdapter = this.bluetoothManager.getAdapter();
			if (this.bluetoothAdapter == null) {
				Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
			}
		}
		if (RQELibUtils.mDevicesList == null) {
			RQELibUtils.mDevicesList = new ArrayList<RQEDevices>();
		}
	}

	/**
	 * Closes the GATT of the first entry with this address and removes that entry.
	 */
	public void DelCurBLEDevice(String deviceAddress) {
		if (RQELibUtils.mDevicesList != null && RQELibUtils.mDevicesList.size() > 0) {
			for (int i = 0; i < RQELibUtils.mDevicesList.size(); i++) {
				if (RQELibUtils.mDevicesList.get(i).Address.equals(deviceAddress)) {
					if (RQELibUtils.mDevicesList.get(i).Gatt != null) {
						RQELibUtils.mDevicesList.get(i).Gatt.close();
					}
					RQELibUtils.mDevicesList.remove(i);
					break;
				}
			}
		}

	}

	/**
	 * Copies the received payload without its 2 checksum bytes; nRecLen 20 gives 18 bytes, and
	 * nRecLen ≤ 2 gives 0. outData.OutData must have room for them.
	 */
	public void ReceiveData(ClsOutData_S outData, String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		int length = 0;

		if (this.curDevice.nRecLen > 2)
			length = Math.min(this.curDevice.nRecLen - 2, this.curDevice.mRecData.length);

		outData.OutDataLen = (short) length;

		System.arraycopy(this.curDevice.mRecData, 0, outData.OutData, 0, length);
	}

	/**
	 * Starts a transfer. Mode 1 sends one control bag of [nSubMode] + AKeyIn. Mode 0 sends AKeyIn
	 * raw for sub-mode 1, or with a 2-byte checksum appended otherwise, split into 18-byte bags.
	 * Per-transfer flags are reset first.
	 */
	public void Transmit(final byte[] AKeyIn, final int nMode, final int nSubMode, String deviceAddress) {
		if (this.curDevice == null || !this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}

		if (this.curDevice == null) {
			this.broadcastStatus(RQE_DATA_SENDMSG, 113, null, deviceAddress);
			return;
		}
		if (this.curDevice.Gatt == null) {
			this.broadcastStatus(RQE_DATA_SENDMSG, 114, null, deviceAddress);
			return;
		}
		this.curDevice.nSendIndex = 0;
		this.curDevice.isTran = true;
		this.curDevice.isSend = true;
		this.curDevice.mOK = 0;

		this.curDevice.nRecSend = 2;

		this.curDevice.isKeep = false;
		this.curDevice.nReSendCurBag = 0x02;

		// Full resend request: receive state is cleared so the whole message is gathered again,
		// but nReAllSend is kept.
		if (nMode == 1 && nSubMode == 1) {
			this.curDevice.isDrop = false;
			this.curDevice.isCheck = false;
			this.curDevice.nBag = 0x00;
			this.curDevice.nRecLen = 0;
		} else if (nMode == 1 && nSubMode == 2) {
			this.curDevice.isDrop = true;

		} else {
			this.curDevice.isDrop = false;
			this.curDevice.isCheck = false;
			this.curDevice.nBag = 0x00;
			this.curDevice.nRecLen = 0;
			this.curDevice.nReAllSend = 3;

		}
		int length = 0;

		if (AKeyIn != null) {
			length = AKeyIn.length;
		} else {
			length = 0;
		}
		int length_checksum = length + 1;
		// For example, nMode 1, nSubMode 2 and AKeyIn {3, 5} give mSendData {2, 3, 5}.
		if (nMode == 1) {
			this.curDevice.mSendData = new byte[length_checksum];
			this.curDevice.mSendData[0] = (byte) nSubMode;
			if (AKeyIn != null) {
				System.arraycopy(AKeyIn, 0, this.curDevice.mSendData, 1, length);
			}
		} else if (nSubMode == 1) {
			length_checksum = length;

			this.curDevice.mSendData = new byte[length_checksum];
			System.arraycopy(AKeyIn, 0, this.curDevice.mSendData, 0, length);

		} else {
			// For example, AKeyIn {1, 2, 3} becomes {1, 2, 3, 6, 0}.
			length_checksum = length + 2;
			this.curDevice.mSendData = new byte[length_checksum];
			System.arraycopy(AKeyIn, 0, this.curDevice.mSendData, 0, length);
			byte[] temp = checksum(AKeyIn);
			System.arraycopy(temp, 0, this.curDevice.mSendData, length, 2);
		}
		// Layout: [0] mode (head flag), [1] bag length, [2] bag count, [3] bag index, [4]
		// sub-mode; packHead reads only [0] to [3].
		this.curDevice.mSendPara = new int[5];
		this.curDevice.mSendPara[0] = nMode;
		this.curDevice.mSendPara[4] = nSubMode;
		// For example, 40 bytes need 3 bags carrying 18, 18 and 4 bytes.
		if (nMode == 0) {
			// 18 payload bytes per bag
			int bagnum = length_checksum / 18;
			if (length_checksum % 18 != 0)
				bagnum++;
			this.curDevice.mSendPara[2] = bagnum;
		} else
			this.curDevice.mSendPara[2] = 1;

		// Only the first bag is sent here; retrySend advances through the rest.
		this.sendNextBag(nMode, deviceAddress);
	}

	/**
	 * Closes every GATT and empties the shared list, which affects every instance that uses it.
	 */
	public void close() {
		for (RQEDevices rqeDevices : RQELibUtils.mDevicesList) {
			if (rqeDevices.Gatt != null) {
				rqeDevices.Gatt.close();
				rqeDevices.Gatt=null;
			}
		}
		RQELibUtils.mDevicesList.clear();
	}

	/**
	 * With isDelGatt set, any old entry is closed and removed, and a new GATT is always opened.
	 * Otherwise an existing GATT is simply reconnected. A device of unknown type gets
	 * RQE_CONNECT_ERROR. true only means the connection was requested; the outcome arrives through
	 * gattCallback.
	 */
	public boolean connect(String deviceAddress) {
		if (this.bluetoothAdapter == null || deviceAddress == null) {
			Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (RQELibUtils.isDelGatt) {
			this.DelCurBLEDevice(deviceAddress);
		} else {
			this.curDevice = getCurBLEDevice(deviceAddress);
			if (this.curDevice != null && this.curDevice.Gatt != null) {
				return this.curDevice.Gatt.connect();
			}
		}

		final BluetoothDevice localDevice = this.bluetoothAdapter.getRemoteDevice(deviceAddress);

		if (localDevice == null) {
			return false;
		}
		if (localDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
			this.broadcastAddress(RQE_CONNECT_ERROR, deviceAddress);
			return false;
		}

		this.curDevice = new RQEDevices();
		this.curDevice.Address = deviceAddress;
		// autoConnect false: a direct connection attempt.
		curDevice.Gatt = localDevice.connectGatt(context.getApplicationContext(), false, gattCallback);
		RQELibUtils.mDevicesList.add(curDevice);

		return true;
	}

	/**
	 * Turns notifications off locally and in the CCC descriptor; returns the writeDescriptor
	 * result, or false when the device, service, characteristic or descriptor is missing.
	 */
	public boolean disableRECNotification(String deviceAddress) {
		boolean result = false;
		if (this.curDevice == null || !this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		if (this.curDevice != null && this.curDevice.Gatt != null) {
			recService = this.curDevice.Gatt.getService(recServiceUuid);
			if (recService == null) {
				Log.e(logTag, "REC service not found!");
				broadcastAddress(RQE_DEVICE_DOES_NOT_SUPPORT_MSG, deviceAddress);
			} else {
				recCharacteristic = recService.getCharacteristic(recCharUuid);
				if (recCharacteristic == null) {
					broadcastAddress(RQE_DEVICE_DOES_NOT_SUPPORT_MSG, deviceAddress);
				} else {
					this.curDevice.Gatt.setCharacteristicNotification(recCharacteristic, false);
					recDescriptor = recCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
					if (recDescriptor != null) {
						recDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						result = this.curDevice.Gatt.writeDescriptor(recDescriptor);
					}
				}
			}
		} else {
			Log.d(logTag, "Device is null");
		}
		return result;
	}

	/**
	 * Disconnects every entry with a GATT and marks it DISCONNECTED; the list is emptied only when
	 * isDelGatt is set.
	 */
	public void disconnectAll() {

		if (bluetoothAdapter == null) {
			Log.w(logTag, "BluetoothAdapter not initialized");
			return;
		}
		isDisconnecting = true;
		for (int i = 0; i < RQELibUtils.mDevicesList.size(); i++) {
			if (RQELibUtils.mDevicesList.get(i).Gatt != null) {
				RQELibUtils.mDevicesList.get(i).Gatt.disconnect();
				RQELibUtils.mDevicesList.get(i).nCurState = UART_PROFILE_DISCONNECTED;
			}

		}
		if (RQELibUtils.isDelGatt) {
			RQELibUtils.mDevicesList.clear();
		}
		isDisconnecting = false;
	}

	/**
	 * Acts on the first entry with this address; its GATT must be non-null.
	 */
	public void disconnectOne(String deviceAddress) {
		for (int i = 0; i < RQELibUtils.mDevicesList.size(); i++) {
			if (RQELibUtils.mDevicesList.get(i).Address.equals(deviceAddress)) {
				isDisconnecting = true;
				RQELibUtils.mDevicesList.get(i).Gatt.disconnect();
				RQELibUtils.mDevicesList.get(i).nCurState = UART_PROFILE_DISCONNECTED;
				isDisconnecting = false;
				break;
			}
		}
	}

	/**
	 * Set just before the enabling descriptor write.
	 */
	boolean isNotifyPending = false;

	/**
	 * Turns notifications on locally and writes ENABLE to the CCC descriptor; returns the write
	 * result.
	 */
	public boolean enableRECNotification(String deviceAddress) {
		boolean result = false;
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		if (this.curDevice != null && this.curDevice.Gatt != null) {
			recService = this.curDevice.Gatt.getService(recServiceUuid);
			if (recService == null) {
				broadcastAddress(RQE_DEVICE_DOES_NOT_SUPPORT_MSG, deviceAddress);
			} else {
				recCharacteristic = recService.getCharacteristic(recCharUuid);
				if (recCharacteristic == null) {
					broadcastAddress(RQE_DEVICE_DOES_NOT_SUPPORT_MSG, deviceAddress);
				} else {
					this.curDevice.Gatt.setCharacteristicNotification(recCharacteristic, true);
					recDescriptor = recCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
					recDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					isNotifyPending = true;
					result = this.curDevice.Gatt.writeDescriptor(recDescriptor);
				}
			}
		} else {
			Log.d(logTag, "Device is null");
		}
		return result;
	}

	/**
	 * Returns the first entry that has a GATT and this address, or null. Along the way it removes
	 * entries without a GATT, but only those scanned before the match.
	 */
	public RQEDevices getCurBLEDevice(String deviceAddress) {
		List<Integer> emptyPos = new ArrayList<Integer>();
		RQEDevices currentDevice = null;
		int i = 0;
		for (; i < RQELibUtils.mDevicesList.size(); i++) {
			if (RQELibUtils.mDevicesList.get(i).Gatt != null) {
				if (RQELibUtils.mDevicesList.get(i).Address.equals(deviceAddress)) {
					currentDevice = RQELibUtils.mDevicesList.get(i);
					break;
				}
			} else {
				emptyPos.add(i);
			}
		}
		// drop entries without a Gatt, highest position first
		for (i = emptyPos.size() - 1; i >= 0; i--) {
			// Removing from the end keeps the positions still to be removed valid; for example,
			// entries 1 and 3 are removed as 3, then 1.
			RQELibUtils.mDevicesList.remove(emptyPos.get(i).intValue());
		}
		return currentDevice;
	}

	public List getDeviceServices(String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		// Returns the services cached in the device's GATT.
		return this.curDevice.Gatt.getServices();
	}

	public List getSupportedGattServices(String deviceAddress) {
		if (!this.curDevice.Address.equals(deviceAddress)) {
			this.curDevice = getCurBLEDevice(deviceAddress);
		}
		if (this.curDevice.Gatt == null)
			return null;
		return this.curDevice.Gatt.getServices();
	}

	/**
	 * Fetches the manager if it is missing, then always re-reads the adapter; returns false if
	 * either is unavailable.
	 */
	public boolean initialize() {

		if (this.bluetoothManager == null) {
			this.bluetoothManager = (BluetoothManager) this.context.getApplicationContext()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;

	}

}
