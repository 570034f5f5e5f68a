/*
 * Runnable on trans.handler that waits for a reply to a sent packet. It reposts itself every 260
 * ms until 260 ms have passed since curDevice.nDueTime. After that it resends mSendPara[0] while
 * nReSendCurBag is above zero, otherwise it reports status 130.
 */
package com.normevo.ble.libs;

class ReceiveDelayTask implements Runnable {

	final RQEBLETrans trans;
	private final String address;

	ReceiveDelayTask(RQEBLETrans rqebletrans, String s) {
		trans = rqebletrans;
		address = s;
	}

	public void run() {
		try {
			long elapsed = System.currentTimeMillis()
					- this.trans.curDevice.nDueTime;
			if (elapsed < 260L) {
				this.trans.handler.postDelayed(this, 260L);
				return;
			}
			// 没有收到
			byte[] bt = RQELibUtils.longToByteArray(elapsed);
			if (this.trans.curDevice.nReSendCurBag > 0) {
				this.trans.curDevice.nReSendCurBag -= 1;
				this.trans.sendNextBag(this.trans.curDevice.mSendPara[0], this.address);
				return;
			} else {
				this.trans.broadcastStatus(RQEBLETrans.RQE_DATA_RECMSG, 130,
						bt, this.address);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
