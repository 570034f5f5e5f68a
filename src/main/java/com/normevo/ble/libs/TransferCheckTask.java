/*
 * Runnable on trans.handler that checks a transfer to an address for stalls. It reselects
 * curDevice and stops when mOK is 128 or isTran is false. It reposts itself until more than 1000
 * ms (while isKeep) or 600 ms have passed since nDueTime, then calls resendMissing or reports
 * status 130.
 */
package com.normevo.ble.libs;

class TransferCheckTask implements Runnable {

	final RQEBLETrans trans;
	private final String address;

	TransferCheckTask(RQEBLETrans rqebletrans, String arg) {
		super();
		trans = rqebletrans;
		address = arg;
	}

	public void run() {
		try {
			if (!this.trans.curDevice.Address.equals(this.address))
				this.trans.curDevice = this.trans.getCurBLEDevice(this.address);
			if (this.trans.curDevice.mOK == 128)
				return;
			if (this.trans.curDevice.isTran) {
				long elapsed = System.currentTimeMillis()
						- this.trans.curDevice.nDueTime;
				if (this.trans.curDevice.isKeep) {
					if (elapsed < 1000L) {
						this.trans.handler.postDelayed(this, 1000L);
						return;
					}
					// isKeep allows only one long wait, so later checks use the 600 ms limit.
					this.trans.curDevice.isKeep = false;
				}
				if (elapsed < 600L) {
					this.trans.handler.postDelayed(this, 600L);
					return;
				}
				byte[] bt = RQELibUtils.longToByteArray(elapsed);
				if (this.trans.curDevice.isDrop) {
					// nRecSend limits the resendMissing calls: with 2 left, two calls are made,
					// and the next check reports 130.
					if (this.trans.curDevice.nRecSend > 0) {
						this.trans.resendMissing(this.trans.curDevice.nBag,
								this.address);
						this.trans.curDevice.nRecSend -= 1;
						return;
					} else {
						this.trans.broadcastStatus(RQEBLETrans.RQE_DATA_RECMSG,
								130, bt, this.address);
						return;
					}
				} else if (this.trans.curDevice.nBag == 0) {
					this.trans.broadcastStatus(RQEBLETrans.RQE_DATA_RECMSG, 130,
							bt, this.address);
					return;
				} else if (this.trans.curDevice.mOK == 0) {
					this.trans.resendMissing(this.trans.curDevice.nBag, this.address);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
