/*
 * Reads a fixed set of GATT characteristics from one Bluetooth LE device and reports them through
 * Callback, either as a decoded BeaconCharacteristics or as a failure. execute connects and arms a
 * 10-second timeout. The GATT callback then discovers services, fetchAllCharacteristics queues the
 * wanted characteristics, and readCharacteristics reads them one per onCharacteristicRead until
 * the queue is empty, then closes the link and reports success. Each failure path removes the
 * pending timeout and runs its Runnable at once, so that Runnable is the one place that closes the
 * link and reports failure. A null bluetoothGatt marks a closed link and didReadCharacteristics
 * marks success; together they keep a run from being reported twice.
 */
package com.estimote.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.primitives.UnsignedBytes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ReadCharacteristics {

  public interface Callback {

    void onConnectionFailed();

    void onCharacteristicsRead(BeaconCharacteristics beaconCharacteristics);
  }

  private static final String TAG = ReadCharacteristics.class.getSimpleName();

  private final Context context;
  private final BluetoothDevice device;

  /**
   * Set by execute; cleared by cancel and by the failure path before they close the link.
   */
  private BluetoothGatt bluetoothGatt;
  private final BluetoothGattCallback bluetoothGattCallback;
  private final Runnable timeoutHandler;
  private boolean didReadCharacteristics;
  /**
   * Characteristics still to read, taken from the head one at a time.
   */
  private LinkedList<BluetoothGattCharacteristic> toFetch;
  private final Handler handler;
  private final Callback characteristicsCallback;
  /**
   * Raw values read so far, keyed by characteristic UUID; handed to BeaconCharacteristics on
   * success.
   */
  private HashMap<UUID, byte[]> characteristicsRead;

  public ReadCharacteristics(
      Context context, BluetoothDevice device, Callback characteristicsCallback) {
    this.context = context;
    this.device = device;
    this.toFetch = new LinkedList<>();
    // Handler() binds to the Looper of the constructing thread, so the timeout runs on that
    // thread, which must have a Looper.
    this.handler = new Handler();
    this.characteristicsRead = new HashMap<>();

    this.characteristicsCallback = characteristicsCallback;
    bluetoothGattCallback = createBluetoothGattCallback();
    timeoutHandler = createTimeoutHandler();
  }

  public void execute() {
    bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
    // The 10-second limit covers the whole connect, discover and read sequence, not just the
    // connection.
    handler.postDelayed(timeoutHandler, TimeUnit.SECONDS.toMillis(10));
  }

  /**
   * Stops the sequence without notifying the callback: neither onConnectionFailed nor
   * onCharacteristicsRead is called from here.
   */
  public void cancel() {
    handler.removeCallbacks(timeoutHandler);
    BluetoothGatt gatt = bluetoothGatt;
    // Cleared first, so the disconnect below is not reported as a failure.
    bluetoothGatt = null;
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
    }
  }

  private Runnable createTimeoutHandler() {
    return new Runnable() {
      @Override
      public void run() {
        // Under the same lock as readCharacteristics, so that only one of them closes the link
        // and reports.
        synchronized (ReadCharacteristics.this) {
          // Success was already reported and the link closed by readCharacteristics.
          if (didReadCharacteristics) return;

          BluetoothGatt gatt = bluetoothGatt;
          // Cleared first, so the disconnect below is not reported as a second failure.
          bluetoothGatt = null;
          if (gatt != null) {
            gatt.disconnect();
            gatt.close();
          }
          characteristicsCallback.onConnectionFailed();
        }
      }
    };
  }

  private BluetoothGattCallback createBluetoothGattCallback() {
    return new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Starts service discovery, whose result arrives in onServicesDiscovered; the log shows
        // whether the request was accepted.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          Log.d(
              TAG,
              "Connected to GATT server, discovering services: " + gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !didReadCharacteristics
            && bluetoothGatt != null) {
          Log.w(TAG, "Disconnected from GATT server.");
          // Does the timeout's work now instead of in 10 s: closes the link and reports once.
          handler.removeCallbacks(timeoutHandler);
          timeoutHandler.run();
        }
      }

      @Override
      public void onCharacteristicRead(
          BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          // Stores the value and chains the next read, so only one read is outstanding at a time.
          characteristicsRead.put(characteristic.getUuid(), characteristic.getValue());
          readCharacteristics(gatt);
        } else {
          Log.w(TAG, "Failed to read characteristic ");
          // Partial results are dropped before failing.
          toFetch.clear();
          characteristicsRead.clear();
          handler.removeCallbacks(timeoutHandler);
          timeoutHandler.run();
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          fetchAllCharacteristics(gatt.getServices(), gatt);
        } else {
          Log.w(TAG, "Could not discover services, status: " + status);
          handler.removeCallbacks(timeoutHandler);
          timeoutHandler.run();
        }
      }
    };
  }

  /**
   * Issues the next queued read, or finishes when the queue is empty. With nothing queued, because
   * neither service was found, it reports at once with every field null. The bluetoothGatt check
   * skips the finish when the timeout or cancel has already closed the link.
   */
  private synchronized void readCharacteristics(BluetoothGatt gatt) {
    if (!toFetch.isEmpty()) {
      gatt.readCharacteristic(toFetch.poll());
    } else if (bluetoothGatt != null){
      // Set before the disconnect so that it, or the timeout, does not also report failure.
      didReadCharacteristics = true;
      gatt.disconnect();
      gatt.close();
      characteristicsCallback.onCharacteristicsRead(new BeaconCharacteristics(characteristicsRead));
    }
  }

  /**
   * Clears earlier state, then queues up to five characteristics: hardware and software version
   * from the version service, and battery, power and frequency from the other service, each only
   * when the device exposes it. Queue order follows the order of services returned by discovery.
   */
  private void fetchAllCharacteristics(List<BluetoothGattService> services, BluetoothGatt gatt) {
    toFetch.clear();
    characteristicsRead.clear();

    for (BluetoothGattService service : services) {
      if (SdkUuid.VERSION_SERVICE.equals(service.getUuid())) {
        BluetoothGattCharacteristic hardwareChar =
            service.getCharacteristic(SdkUuid.HARDWARE_VERSION_CHAR);
        if (hardwareChar != null) {
          toFetch.offer(hardwareChar);
        }
        BluetoothGattCharacteristic softwareChar =
            service.getCharacteristic(SdkUuid.SOFTWARE_VERSION_CHAR);
        if (softwareChar != null) {
          toFetch.offer(softwareChar);
        }
      } else if (SdkUuid.ESTIMOTE_SERVICE.equals(service.getUuid())) {
        BluetoothGattCharacteristic batteryChar =
            service.getCharacteristic(SdkUuid.BATTERY_CHAR);
        if (batteryChar != null) {
          toFetch.offer(batteryChar);
        }
        BluetoothGattCharacteristic powerChar =
            service.getCharacteristic(SdkUuid.POWER_CHAR);
        if (powerChar != null) {
          toFetch.offer(powerChar);
        }
        BluetoothGattCharacteristic frequencyChar =
            service.getCharacteristic(SdkUuid.FREQUENCY_CHAR);
        if (frequencyChar != null) {
          toFetch.offer(frequencyChar);
        }
      }
    }
    readCharacteristics(gatt);
  }

  /**
   * Decoded view of the read values; each field is null when its characteristic was not read.
   */
  public static class BeaconCharacteristics {

    public final Byte powerDBM;
    public final Integer batteryPercent;
    public final Float frequencyMillis;
    public final String softwareVersion;
    public final String hardwareVersion;

    /**
     * Power is the signed first byte and battery the unsigned first byte. The interval is a
     * little-endian 16-bit count: bytes 0x40, 0x01 give 64 + 256 = 320, and 320 × 0.625 = 200.0.
     * Both versions are text up to the first zero byte.
     */
    public BeaconCharacteristics(HashMap<UUID, byte[]> characteristics) {
      this.powerDBM = characteristics.containsKey(SdkUuid.POWER_CHAR) ? Byte.valueOf(characteristics.get(SdkUuid.POWER_CHAR)[0]) : null;
      this.batteryPercent = characteristics.containsKey(SdkUuid.BATTERY_CHAR) ? getUnsignedByte(characteristics.get(SdkUuid.BATTERY_CHAR)) : null;
      // The interval is read in units of 0.625 ms.
      this.frequencyMillis = characteristics.containsKey(SdkUuid.FREQUENCY_CHAR) ? getUnsignedInt16(characteristics.get(SdkUuid.FREQUENCY_CHAR)) * 0.625f : null;
      this.softwareVersion = characteristics.containsKey(SdkUuid.SOFTWARE_VERSION_CHAR) ? getStringValue(characteristics.get(SdkUuid.SOFTWARE_VERSION_CHAR)) : null;
      this.hardwareVersion = characteristics.containsKey(SdkUuid.HARDWARE_VERSION_CHAR) ? getStringValue(characteristics.get(SdkUuid.HARDWARE_VERSION_CHAR)) : null;
    }
  }

  /**
   * Copies the bytes before the first zero byte, or all of them if none is zero, and decodes them
   * with the platform default charset; e.g. 'v', '1', 0, 'x' gives "v1".
   */
  private static String getStringValue(byte[] bytes) {
    int indexOfFirstZeroByte = 0;
    while (indexOfFirstZeroByte < bytes.length && bytes[indexOfFirstZeroByte] != 0) {
      ++indexOfFirstZeroByte;
    }
    byte[] strBytes = new byte[indexOfFirstZeroByte];
    for (int i = 0; i != indexOfFirstZeroByte; ++i) {
      strBytes[i] = bytes[i];
    }
    return new String(strBytes);
  }

  private static int getUnsignedByte(byte[] bytes) {
    // UnsignedBytes.toInt maps the signed byte to 0–255, so 0xFF gives 255, not -1.
    return UnsignedBytes.toInt(bytes[0]);
  }

  private static int getUnsignedInt16(byte[] bytes) {
    // bytes[0] is the low byte and bytes[1] the high one.
    return UnsignedBytes.toInt(bytes[0]) + (UnsignedBytes.toInt(bytes[1]) << 8);
  }
}
