/*
 * Thread that runs trans.sendNextBag with curDevice.mSendPara[0] and its address, off the caller's
 * thread.
 */
package com.normevo.ble.libs;

class SendThread extends Thread {

	final RQEBLETrans trans;
	private final String address;

	SendThread(RQEBLETrans rqebletrans, String arg) {
		super();
		trans = rqebletrans;
		address = arg;
	}

	public void run() {
		this.trans.sendNextBag(this.trans.curDevice.mSendPara[0], this.address);
	}
}
