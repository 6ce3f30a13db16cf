/*
 * Stand-in for the Estimote beacon SDK's Beacon (a Bluetooth device SDK that no registry serves).
 * Written from this app's callers only: MapFragment reads getMinor() and passes a Beacon as a
 * Parcelable extra; LeDeviceListAdapter estimates the distance from getRssi() and
 * getMeasuredPower(). A run or test builds beacons with the public constructor and hands them to
 * BeaconManager.setBeaconsInRange.
 */
package com.estimote.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement of an iBeacon-style device: its proximity UUID, name, MAC address, major and
 * minor numbers, the measured power (RSSI expected at 1 m, dBm) and the RSSI received (dBm).
 * Immutable.
 */
public class Beacon implements Parcelable {

  final String proximityUUID;
  final String name;
  final String macAddress;
  final int major;
  final int minor;
  final int measuredPower;
  final int rssi;

  public Beacon(String proximityUUID, String name, String macAddress, int major, int minor,
      int measuredPower, int rssi) {
    this.proximityUUID = proximityUUID;
    this.name = name;
    this.macAddress = macAddress;
    this.major = major;
    this.minor = minor;
    this.measuredPower = measuredPower;
    this.rssi = rssi;
  }

  private Beacon(Parcel in) {
    this.proximityUUID = in.readString();
    this.name = in.readString();
    this.macAddress = in.readString();
    this.major = in.readInt();
    this.minor = in.readInt();
    this.measuredPower = in.readInt();
    this.rssi = in.readInt();
  }

  public int getMinor() {
    return minor;
  }

  /** Expected RSSI at one metre, in dBm. */
  public int getMeasuredPower() {
    return measuredPower;
  }

  /** Received signal strength, in dBm. */
  public int getRssi() {
    return rssi;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(proximityUUID);
    dest.writeString(name);
    dest.writeString(macAddress);
    dest.writeInt(major);
    dest.writeInt(minor);
    dest.writeInt(measuredPower);
    dest.writeInt(rssi);
  }

  public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
    @Override
    public Beacon createFromParcel(Parcel source) {
      return new Beacon(source);
    }

    @Override
    public Beacon[] newArray(int size) {
      return new Beacon[size];
    }
  };
}
