/*
 * Holds a copied-out answer: a length and a fixed 260-byte buffer.
 */
package com.normevo.ble.libs;

/**
 * The answer that RQEBLETrans.ReceiveData copies out: its length and its bytes, checksum left off.
 */
public class ClsOutData_S {
	public short OutDataLen;
	public byte[] OutData = new byte[260];
}
