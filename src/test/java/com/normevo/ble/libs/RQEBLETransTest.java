/*
 * Runs RQEBLETrans under Robolectric against the RQEDoorDevice set up at ADDRESS, covering
 * connection, notifications, transfers and the device list. Each test calls the library, then
 * run() steps the clock until the door and the library's threads are done and returns the
 * broadcasts since its last call as short strings. All tests share RQELibUtils' static device list
 * and flags. A transfer needs the order connected() keeps: initialize, connect, wait,
 * isWaitForNotify on, enableRECNotification, wait.
 */
package com.normevo.ble.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.door.RQEDoorDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RQEBLETransTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String OTHER = "00:11:22:33:44:66";
	private static final UUID SERVICE = UUID.fromString("00001919-0000-1000-8000-00805f9b34fb");

	private Context context;
	private RQEBLETrans trans;
	private RQEDoorDevice door;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		// These are static, so without this reset one test's entries and flags would carry into
		// the next.
		RQELibUtils.mDevicesList = new ArrayList<RQEDevices>();
		RQELibUtils.isWaitForNotify = false;
		RQELibUtils.isDelGatt = true;
		context = RuntimeEnvironment.getApplication();
		trans = new RQEBLETrans(context);
		door = RQEDoorDevice.setUp(ADDRESS);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The shared action prefix is cut off, and a status is added only when the extra
				// is present, so a transfer broadcast reads like receive 128 and the address, and
				// a connection one like connect and the address.
				String name = intent.getAction().substring("com.normevo.ble.door.".length());
				if (intent.hasExtra(RQEBLETrans.RQE_VALUE_STATUS)) {
					name += " " + intent.getIntExtra(RQEBLETrans.RQE_VALUE_STATUS, 0);
				}
				events.add(name + " " + intent.getStringExtra(RQEBLETrans.ACTION_RQVIBRATE_BLEADDRESS));
			}
		}, TransferExample.actions());
	}

	private List<String> run() {
		// Copies, then clears, so each call returns only the broadcasts since the previous call,
		// in order.
		RQEDoorDevice.runUntilIdle();
		List<String> seen = new ArrayList<String>(events);
		events.clear();
		return seen;
	}

	private RQEDevices connected() {
		assertTrue(trans.initialize());
		assertTrue(trans.connect(ADDRESS));
		run();
		// Set before enabling notifications, in the same order TransferExample uses.
		RQELibUtils.isWaitForNotify = true;
		assertTrue(trans.enableRECNotification(ADDRESS));
		run();
		return trans.getCurBLEDevice(ADDRESS);
	}

	private static byte[] frame(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The step 7 is odd, so no byte value repeats within 256 bytes, and a byte in the
			// wrong place shows up; frame(3) is 03 0A 11.
			data[i] = (byte) (i * 7 + 3);
		}
		return data;
	}

	/**
	 * Puts an entry straight into the shared list without connect; with withGatt it opens a Gatt
	 * on an empty callback, so the library's own callback never sees that connection.
	 */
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
	public void connectBroadcastsConnectThenDiscover() {
		assertTrue(trans.initialize());
		assertTrue(trans.connect(ADDRESS));
		// The entry is already listed when connect returns, before any callback has run.
		assertEquals(1, RQELibUtils.mDevicesList.size());
		assertEquals(ADDRESS, RQELibUtils.mDevicesList.get(0).Address);

		assertEquals(Arrays.asList("connect " + ADDRESS, "discover " + ADDRESS), run());
		List<?> services = trans.getSupportedGattServices(ADDRESS);
		assertEquals(SERVICE, ((BluetoothGattService) services.get(0)).getUuid());
		assertEquals(services, trans.getDeviceServices(ADDRESS));
	}

	@Test
	public void connectErrors() {
		trans.initialize();
		assertFalse(trans.connect(null));
		// OTHER has no RQEDoorDevice behind it; its attempt ends in a connectederr broadcast and
		// no entry is kept.
		assertFalse(trans.connect(OTHER));
		assertEquals(Arrays.asList("connectederr " + OTHER), run());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());

		// a known device reconnects on its Gatt when Gatts are kept
		RQELibUtils.isDelGatt = false;
		trans.connect(ADDRESS);
		run();
		BluetoothGatt gatt = RQELibUtils.mDevicesList.get(0).Gatt;
		assertTrue(trans.connect(ADDRESS));
		assertEquals(Arrays.asList("connect " + ADDRESS, "discover " + ADDRESS), run());
		assertEquals(1, RQELibUtils.mDevicesList.size());
		assertSame(gatt, RQELibUtils.mDevicesList.get(0).Gatt);

		// a failed connection drops the device
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// A failure status fails the connection even though the reported state is connected.
		shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
		assertEquals(Arrays.asList("connectederr " + ADDRESS), run());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());

		// the usual failure: the stack reports the disconnected state with an error status
		trans.connect(ADDRESS);
		run();
		gatt = RQELibUtils.mDevicesList.get(0).Gatt;
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(Arrays.asList("connectederr " + ADDRESS), run());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());
	}

	@Test
	public void notificationsOnThenOff() {
		trans.initialize();
		trans.connect(ADDRESS);
		run();
		BluetoothGatt gatt = RQELibUtils.mDevicesList.get(0).Gatt;
		RQELibUtils.isWaitForNotify = true;
		assertTrue(trans.enableRECNotification(ADDRESS));
		// Only the enabling write is followed by a notify broadcast; disabling below gives none.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(Arrays.asList("notify " + ADDRESS), run());

		assertTrue(trans.disableRECNotification(ADDRESS));
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertTrue(run().isEmpty());

		// a device without the service
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER)).setType(BluetoothDevice.DEVICE_TYPE_LE);
		// OTHER is now an LE device but has no service, so enabling fails with unsupport; no run()
		// is needed between the two calls.
		trans.connect(OTHER);
		assertFalse(trans.enableRECNotification(OTHER));
		assertEquals(Arrays.asList("unsupport " + OTHER), run());
	}

	@Test
	public void transmitSendsBagsAndTakesTheAnswer() {
		connected();
		// 40 bytes plus the 2 checksum bytes the library appends make 42, which the door takes as
		// bags of 18, 18 and 6; writes of 3 shows no command bag was needed.
		byte[] data = frame(40);
		trans.Transmit(data, 0, 0, ADDRESS);
		assertEquals(Arrays.asList("receive 128 " + ADDRESS), run());
		assertEquals(3, door.writes);
		byte[] sent = door.frames.get(0);
		assertArrayEquals(data, Arrays.copyOf(sent, 40));
		assertEquals(42, sent.length);

		ClsOutData_S out = new ClsOutData_S();
		trans.ReceiveData(out, ADDRESS);
		assertEquals(40, out.OutDataLen);
		assertArrayEquals(data, Arrays.copyOf(out.OutData, 40));
	}

	@Test
	public void missingAnswerBagIsAskedForAgain() {
		connected();
		// With its checksum the 50 bytes make a 52-byte frame of three bags; the door's first
		// answer leaves out bag 1, so the library must send command 02 with index 1.
		door.dropOnce = 1;
		byte[] data = frame(50);
		trans.Transmit(data, 0, 0, ADDRESS);
		assertEquals(Arrays.asList("receive 128 " + ADDRESS), run());
		assertArrayEquals(new byte[] { 2, 1 }, door.commands.get(0));
		ClsOutData_S out = new ClsOutData_S();
		trans.ReceiveData(out, ADDRESS);
		assertArrayEquals(data, Arrays.copyOf(out.OutData, out.OutDataLen));
	}

	@Test
	public void transferErrors() {
		connected();
		// a frame with a wrong checksum: the device asks for it again three times, then 118
		byte[] bad = frame(20);
		// A third argument of 1 sends the bytes as given: the door logs exactly these 20 bytes,
		// with no checksum added, on the first send and on each of the three resends.
		trans.Transmit(bad, 0, 1, ADDRESS);
		assertEquals(Arrays.asList("send 118 " + ADDRESS), run());
		assertEquals(4, door.frames.size());
		assertArrayEquals(bad, door.frames.get(3));

		// a silent device: the first bag is sent again twice, then 130
		door.silent = true;
		// Reset so the count covers only this transfer; the silent door never reports a write
		// done.
		door.writes = 0;
		trans.Transmit(frame(40), 0, 0, ADDRESS);
		assertEquals(Arrays.asList("receive 130 " + ADDRESS), run());
		assertEquals(3, door.writes);

		trans.Transmit(bad, 0, 0, OTHER);
		// OTHER was never connected, so the library holds no entry for it.
		assertEquals(Arrays.asList("send 113 " + OTHER), run());
	}

	@Test
	public void disconnectOneAndAll() {
		RQEDevices device = connected();
		trans.disconnectOne(ADDRESS);
		assertEquals(RQEBLETrans.UART_PROFILE_DISCONNECTED, device.nCurState);
		assertEquals(Arrays.asList("disconnect " + ADDRESS), run());

		trans.connect(ADDRESS);
		run();
		device = RQELibUtils.mDevicesList.get(0);
		trans.disconnectAll();
		assertEquals(RQEBLETrans.UART_PROFILE_DISCONNECTED, device.nCurState);
		assertEquals(Arrays.asList("disconnect " + ADDRESS), run());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());
	}

	@Test
	public void forgetClosesTheGatts() {
		BluetoothGatt gatt = connected().Gatt;
		trans.DelCurBLEDevice(ADDRESS);
		// Forgetting one device closes its Gatt and drops its entry; close() below does the same
		// for every entry.
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());

		trans.connect(ADDRESS);
		run();
		gatt = RQELibUtils.mDevicesList.get(0).Gatt;
		trans.close();
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(RQELibUtils.mDevicesList.isEmpty());
		// the device in hand has no Gatt now
		trans.Transmit(frame(4), 0, 0, ADDRESS);
		assertEquals(Arrays.asList("send 114 " + ADDRESS), run());
	}

	@Test
	public void lookUpDropsEntriesWithoutGattAndVerifyMarksReady() {
		entry("00:00:00:00:00:01", false);
		RQEDevices kept = entry(ADDRESS, true);
		entry("00:00:00:00:00:02", false);

		// the walk stops at the device found, dropping the entries before it
		assertSame(kept, trans.getCurBLEDevice(ADDRESS));
		// Entries are 01, ADDRESS, 02: the walk drops 01 and stops at ADDRESS, leaving 2; an
		// unknown address then walks the rest, dropping 02 and leaving 1.
		assertEquals(2, RQELibUtils.mDevicesList.size());
		assertNull(trans.getCurBLEDevice("00:00:00:00:00:09"));
		assertEquals(1, RQELibUtils.mDevicesList.size());

		trans.SetCurDeviceVerify(ADDRESS);
		assertEquals(RQEBLETrans.UART_PROFILE_READY, kept.nCurState);
	}
}
