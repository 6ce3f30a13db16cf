/*
 * Stand-in for the Estimote beacon SDK's Region (a Bluetooth device SDK that no registry serves).
 * Written from this app's callers only: MapFragment builds new Region("rid", null, null, null) to
 * range every beacon; HomeFragment only declares a field.
 */
package com.estimote.sdk;

/**
 * The beacons to range: those whose proximity UUID, major and minor equal the given values. A null
 * value matches any beacon.
 */
public class Region {

  private final String identifier;
  private final String proximityUUID;
  private final Integer major;
  private final Integer minor;

  public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
    this.identifier = identifier;
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getProximityUUID() {
    return proximityUUID;
  }

  public Integer getMajor() {
    return major;
  }

  public Integer getMinor() {
    return minor;
  }

  /** Whether the beacon belongs to this region (UUIDs compare ignoring case). */
  boolean matches(Beacon beacon) {
    return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.proximityUUID))
        && (major == null || major.intValue() == beacon.major)
        && (minor == null || minor.intValue() == beacon.minor);
  }
}
