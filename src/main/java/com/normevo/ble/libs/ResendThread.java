/*
 * Thread that uses up one nReAllSend count, then sends curDevice.mSendPara[0] to the address
 * through sendNextBag.
 */
package com.normevo.ble.libs;

class ResendThread extends Thread {
	final RQEBLETrans trans;
	private final String address;

	ResendThread(RQEBLETrans rqebletrans, String s) {
		super();
		trans = rqebletrans;
		address = s;
	}

	public void run() {
		this.trans.curDevice.nReAllSend -= 1;
		this.trans.sendNextBag(this.trans.curDevice.mSendPara[0], this.address);
	}
}
