/*
 * Stand-in for the Estimote beacon SDK's BeaconManager (a Bluetooth device SDK that no registry
 * serves). Written from this app's callers only (MapFragment, HomeFragment). It stands for the
 * Bluetooth scanner: instead of radio scans, a run or test says which beacons are in range with
 * setBeaconsInRange(), and every manager that is ranging reports them to its RangingListener on the
 * main thread, as the SDK's scanning service would.
 */
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.estimote.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the (stand-in) scanning service and ranges beacons.
 *
 * <p>connect() reports onServiceReady() on the main looper, as a bound service would. While
 * ranging a region, the listener gets onBeaconsDiscovered(region, beacons in the region) on the
 * main looper: once when ranging starts if some beacon in range belongs to the region, and again
 * each time setBeaconsInRange() is called. stopRanging() and disconnect() end the reports.
 */
public class BeaconManager {

  /** Receives the beacons found in a ranged region. */
  public interface RangingListener {
    void onBeaconsDiscovered(Region region, List<Beacon> beacons);
  }

  /** Told when the scanning service is bound and ranging can start. */
  public interface ServiceReadyCallback {
    void onServiceReady();
  }

  /** Guards sBeaconsInRange, sRangingManagers and every manager's mRangedRegions. */
  private static final Object sLock = new Object();
  private static List<Beacon> sBeaconsInRange = Collections.emptyList();
  private static final List<BeaconManager> sRangingManagers = new ArrayList<BeaconManager>();

  private final Handler mMainHandler;
  private final List<Region> mRangedRegions = new ArrayList<Region>();
  private volatile RangingListener mRangingListener;
  private volatile boolean mConnected = false;
  /** Bumped by every connect/disconnect, so a stale onServiceReady post is dropped. */
  private volatile int mConnectionId = 0;

  public BeaconManager(Context context) {
    mMainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Says which beacons the (stand-in) radio now receives, replacing the previous set. Each manager
   * ranging a region reports the beacons that belong to it, on the main looper. Any thread; null
   * means none.
   */
  public static void setBeaconsInRange(List<Beacon> beacons) {
    List<Beacon> inRange = beacons == null
        ? Collections.<Beacon>emptyList()
        : Collections.unmodifiableList(new ArrayList<Beacon>(beacons));
    List<BeaconManager> managers;
    List<List<Region>> regions = new ArrayList<List<Region>>();
    synchronized (sLock) {
      sBeaconsInRange = inRange;
      managers = new ArrayList<BeaconManager>(sRangingManagers);
      for (BeaconManager manager : managers) {
        regions.add(new ArrayList<Region>(manager.mRangedRegions));
      }
    }
    L.d("Beacons in range: " + inRange.size() + ", ranging managers: " + managers.size());
    for (int i = 0; i < managers.size(); i++) {
      for (Region region : regions.get(i)) {
        managers.get(i).postRangingResult(region, inRange);
      }
    }
  }

  /** Whether the device has a Bluetooth adapter. */
  public boolean hasBluetooth() {
    return BluetoothAdapter.getDefaultAdapter() != null;
  }

  /** Whether the device's Bluetooth adapter is switched on. */
  public boolean isBluetoothEnabled() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }

  /** Binds to the scanning service; the callback runs on the main looper once it is bound. */
  public void connect(final ServiceReadyCallback callback) {
    mConnected = true;
    final int connectionId = ++mConnectionId;
    L.d("Connecting to the beacon service");
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mConnected && connectionId == mConnectionId && callback != null) {
          callback.onServiceReady();
        }
      }
    });
  }

  /** Unbinds from the scanning service; ranging stops and pending reports are dropped. */
  public void disconnect() {
    mConnected = false;
    mConnectionId++;
    synchronized (sLock) {
      mRangedRegions.clear();
      sRangingManagers.remove(this);
    }
    mMainHandler.removeCallbacksAndMessages(null);
    L.d("Disconnected from the beacon service");
  }

  public void setRangingListener(RangingListener listener) {
    mRangingListener = listener;
  }

  /**
   * Starts ranging the region.
   *
   * @throws RemoteException when the service is not connected (connect() not called, or
   *     disconnect() called since)
   */
  public void startRanging(Region region) throws RemoteException {
    if (!mConnected) {
      throw new RemoteException("Not connected to the beacon service");
    }
    boolean anyInRegion = false;
    List<Beacon> inRange;
    synchronized (sLock) {
      inRange = sBeaconsInRange;
      if (!mRangedRegions.contains(region)) {
        mRangedRegions.add(region);
      }
      if (!sRangingManagers.contains(this)) {
        sRangingManagers.add(this);
      }
      for (Beacon beacon : inRange) {
        if (region.matches(beacon)) {
          anyInRegion = true;
          break;
        }
      }
    }
    L.d("Started ranging " + region.getIdentifier());
    if (anyInRegion) {
      postRangingResult(region, inRange);
    }
  }

  /** Stops ranging the region; nothing happens if it was not being ranged. */
  public void stopRanging(Region region) throws RemoteException {
    synchronized (sLock) {
      mRangedRegions.remove(region);
      if (mRangedRegions.isEmpty()) {
        sRangingManagers.remove(this);
      }
    }
    L.d("Stopped ranging " + region.getIdentifier());
  }

  /**
   * Reports, on the main looper, those of the given beacons in range that belong to the region, if
   * the region is still ranged and a listener is set when the report runs.
   */
  private void postRangingResult(final Region region, final List<Beacon> inRange) {
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (sLock) {
          if (!mRangedRegions.contains(region)) {
            return;
          }
        }
        List<Beacon> found = new ArrayList<Beacon>();
        for (Beacon beacon : inRange) {
          if (region.matches(beacon)) {
            found.add(beacon);
          }
        }
        RangingListener listener = mRangingListener;
        if (listener != null) {
          L.d("Ranged " + found.size() + " beacons in " + region.getIdentifier());
          listener.onBeaconsDiscovered(region, found);
        }
      }
    });
  }
}
