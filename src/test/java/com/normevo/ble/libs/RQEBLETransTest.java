package com.normevo.ble.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RQEBLETransTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private Context context;
	private RQEBLETrans trans;

	@Before
	public void setUp() {
		RQELibUtils.mDevicesList = new ArrayList<RQEDevices>();
		context = RuntimeEnvironment.getApplication();
		trans = new RQEBLETrans(context);
	}

	private RQEDevices entry(String address, boolean withGatt) {
		RQEDevices device = new RQEDevices();
		device.Address = address;
		if (withGatt) {
			device.Gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.connectGatt(context, false, new BluetoothGattCallback() {
					});
		}
		RQELibUtils.mDevicesList.add(device);
		return device;
	}

	@Test
	public void lookUpDropsEntriesWithoutGattAndVerifyMarksReady() {
		entry("00:00:00:00:00:01", false);
		RQEDevices kept = entry(ADDRESS, true);
		entry("00:00:00:00:00:02", false);

		// the walk stops at the device found, dropping the entries before it
		assertSame(kept, trans.getCurBLEDevice(ADDRESS));
		assertEquals(2, RQELibUtils.mDevicesList.size());
		assertNull(trans.getCurBLEDevice("00:00:00:00:00:09"));
		assertEquals(1, RQELibUtils.mDevicesList.size());

		trans.SetCurDeviceVerify(ADDRESS);
		assertEquals(RQEBLETrans.UART_PROFILE_READY, kept.nCurState);
	}
}
