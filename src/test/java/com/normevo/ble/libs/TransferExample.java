/*
 * Runs one full exchange with the RQEDoorDevice at ADDRESS and prints every broadcast and the
 * answer, as a caller of RQEBLETrans would: initialize, connect, enable notifications, Transmit,
 * then disconnect and close. After each step it waits until the looper and the library's threads
 * are done. The answer is read with ReceiveData only on a broadcast with status 128.
 * RQEBLETransTest listens with the same actions() filter.
 */
package com.normevo.ble.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.normevo.ble.door.RQEDoorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a caller's exchange with a door, the stand-in in stubs/. Run it with
 * mvn -B test -Dtest=TransferExample [-Dpayload=hex].
 */
@RunWith(RobolectricTestRunner.class)
public class TransferExample {

	private static final String ADDRESS = "00:11:22:33:44:55";

	/** The library's broadcasts. */
	static IntentFilter actions() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { RQEBLETrans.RQE_CONNECT_MSG, RQEBLETrans.RQE_DISCOVERED_MSG,
				RQEBLETrans.RQE_CONNECT_ERROR, RQEBLETrans.RQE_DISCONNECT_MSG, RQEBLETrans.RQE_NOTIFY_MSG,
				RQEBLETrans.RQE_DEVICE_DOES_NOT_SUPPORT_MSG, RQEBLETrans.RQE_DATA_SENDMSG,
				RQEBLETrans.RQE_DATA_RECMSG }) {
			filter.addAction(action);
		}
		return filter;
	}

	@Test
	public void run() {
		final Context context = RuntimeEnvironment.getApplication();
		RQEDoorDevice.setUp(ADDRESS);
		final RQEBLETrans trans = new RQEBLETrans(context);
		trans.initialize();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				byte[] bytes = intent.getByteArrayExtra(RQEBLETrans.RQE_VALUE_BYTES);
				// -1 is printed for a broadcast with no status extra.
				int status = intent.getIntExtra(RQEBLETrans.RQE_VALUE_STATUS, -1);
				String address = intent.getStringExtra(RQEBLETrans.ACTION_RQVIBRATE_BLEADDRESS);
				System.out.println("broadcast " + intent.getAction() + " status " + status + " bytes "
						+ (bytes == null ? "-" : RQELibUtils.bytesToHexString(bytes)) + " address " + address);
				if (status == 128) {
					ClsOutData_S out = new ClsOutData_S();
					trans.ReceiveData(out, address);
					// OutData always holds 260 bytes, so the answer is cut to OutDataLen before it
					// is printed.
					byte[] data = new byte[out.OutDataLen];
					System.arraycopy(out.OutData, 0, data, 0, data.length);
					System.out.println("answer " + RQELibUtils.bytesToHexString(data));
				}
			}
		}, actions());

		trans.connect(ADDRESS);
		RQEDoorDevice.runUntilIdle();
		// Set before enableRECNotification, the same order that connected() in RQEBLETransTest
		// keeps.
		RQELibUtils.isWaitForNotify = true;
		trans.enableRECNotification(ADDRESS);
		RQEDoorDevice.runUntilIdle();
		byte[] payload = RQELibUtils.hexStringToBytes(
				System.getProperty("payload", "0102030405060708090A0B0C0D0E0F101112131415161718191A"));
		System.out.println("send " + RQELibUtils.bytesToHexString(payload));
		trans.Transmit(payload, 0, 0, ADDRESS);
		RQEDoorDevice.runUntilIdle();
		trans.disconnectOne(ADDRESS);
		RQEDoorDevice.runUntilIdle();
		trans.close();
	}
}
