/*
 * Public per-device state for one address: its GATT, send parameters, a 260-byte receive buffer,
 * and the transfer counters and flags read and written directly by RQEBLETrans.
 */
package com.normevo.ble.libs;

import android.bluetooth.BluetoothGatt;

public class RQEDevices {
	public String Address = null;

	public BluetoothGatt Gatt = null;

	public int[] mSendPara = null;

	public byte[] mTempAcceptBag;
	public int nCurState;
	public byte[] mSendData;
	public byte[] mHead;
	/**
	 * Fixed 260 bytes; onReceivedBag drops any bag that would write past it.
	 */
	public byte[] mRecData=new byte[260];
	public int nBag;
	public int nRecLen;
	public int nSendIndex;
	public boolean isTran;
	public long nDueTime;
	public boolean isSend;
	public int nReAllSend;
	public int nRecSend;
	public int nReSendCurBag;
	public boolean isCheck;
	public int mOK;
	public boolean isKeep;
	public boolean isDrop;	
}
