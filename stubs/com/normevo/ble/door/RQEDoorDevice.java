/*
 * Stand-in for the RQE door device, not a part of the library: under Robolectric it takes the
 * bags that the library writes to characteristic 0x2C2C of service 0x1919 and answers by
 * notifications, in the library's bag protocol. Each bag is a 2-byte head (mode bit and payload
 * length; bag count and bag index) and up to 18 payload bytes. A whole frame whose last two bytes
 * are its checksum (byte sum, byte xor) is answered with the same frame; any other with the
 * command bag 81 10 01, "send everything again". The phone's commands: 01, send the whole last
 * answer again; 02 and bag indices, send those bags again.
 */
package com.normevo.ble.door;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

public class RQEDoorDevice {

	static final long STEP_MS = 5;
	private static final UUID SERVICE_UUID = UUID.fromString("00001919-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID = UUID.fromString("00002C2C-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Set by a test: the device takes no write and answers none. */
	public boolean silent;
	/** Set by a test: the index of an answer bag that the first answer leaves out. */
	public int dropOnce = -1;
	/** Every frame that came in whole, and every command bag's payload, in order. */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	public final List<byte[]> commands = new ArrayList<byte[]>();
	/** How many bags were written to the device, those it was silent to too. */
	public int writes;

	private byte[][] parts = new byte[0][];
	private List<byte[]> answer = new ArrayList<byte[]>();
	private BluetoothGattCharacteristic characteristic;

	/** Makes address an LE device that this stand-in plays when the library connects to it. */
	public static RQEDoorDevice setUp(String address) {
		final RQEDoorDevice device = new RQEDoorDevice();
		BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
		BluetoothDevice remote = manager.getAdapter().getRemoteDevice(address);
		shadowOf(remote).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(remote).setGattConnectionInterceptor(gatt -> {
			ShadowRQEDoorGatt shadow = Shadow.extract(gatt);
			shadow.device = device;
			device.characteristic = new BluetoothGattCharacteristic(CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			device.characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(device.characteristic);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(device.characteristic);
			// connectGatt has not handed the Gatt to the library yet
			new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
		});
		return device;
	}

	/**
	 * Steps Robolectric's clock until the exchange is over: nothing left on the main looper and
	 * no thread of the library's alive. Gives up after a minute of that clock.
	 */
	public static void runUntilIdle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int step = 0; step < 6000; step++) {
			boolean busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith("com.normevo.ble.libs.")) {
					busy = true;
					try {
						thread.join();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
			looper.idleFor(Duration.ofMillis(10));
			if (!busy && looper.getNextScheduledTaskTime().isZero()) {
				return;
			}
		}
	}

	void onWrite(BluetoothGatt gatt, byte[] bag) {
		int length = bag[0] & 0x1F;
		int count = (bag[1] >> 4) & 0x0F;
		int index = bag[1] & 0x0F;
		byte[] payload = Arrays.copyOfRange(bag, 2, 2 + length);
		if ((bag[0] & 0x80) != 0) {
			commands.add(payload);
			if (payload[0] == 1) {
				notifyBags(gatt, answer);
			} else if (payload[0] == 2) {
				List<byte[]> missing = new ArrayList<byte[]>();
				for (int i = 1; i < payload.length; i++) {
					missing.add(answer.get(payload[i]));
				}
				notifyBags(gatt, missing);
			}
			return;
		}
		if (parts.length != count) {
			parts = new byte[count][];
		}
		parts[index] = payload;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part == null) {
				return;
			}
			frame.writeBytes(part);
		}
		parts = new byte[0][];
		byte[] data = frame.toByteArray();
		frames.add(data);
		byte sum = 0;
		byte xor = 0;
		for (int i = 0; i < data.length - 2; i++) {
			sum += data[i];
			xor ^= data[i];
		}
		if (data.length < 2 || data[data.length - 2] != sum || data[data.length - 1] != xor) {
			notifyBags(gatt, List.of(new byte[] { (byte) 0x81, 0x10, 0x01 }));
			return;
		}
		answer = new ArrayList<byte[]>();
		int bags = (data.length + 17) / 18;
		for (int i = 0; i < bags; i++) {
			int from = i * 18;
			int size = Math.min(18, data.length - from);
			byte[] out = new byte[size + 2];
			out[0] = (byte) size;
			out[1] = (byte) (bags << 4 | i);
			System.arraycopy(data, from, out, 2, size);
			answer.add(out);
		}
		List<byte[]> sent = new ArrayList<byte[]>(answer);
		if (dropOnce >= 0 && dropOnce < sent.size()) {
			sent.remove(dropOnce);
			dropOnce = -1;
		}
		notifyBags(gatt, sent);
	}

	/** Notifies each bag in turn, while the phone has notifications on. */
	private void notifyBags(BluetoothGatt gatt, List<byte[]> bags) {
		BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC_UUID);
		if (!Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper());
		ShadowRQEDoorGatt shadow = Shadow.extract(gatt);
		for (int i = 0; i < bags.size(); i++) {
			final byte[] bag = bags.get(i);
			handler.postDelayed(() -> {
				characteristic.setValue(bag);
				shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
			}, STEP_MS * (i + 1));
		}
	}
}
