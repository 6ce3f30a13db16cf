/*
 * Stand-in for the Estimote beacon SDK's SdkUuid (a Bluetooth device SDK that no registry serves):
 * the GATT service and characteristic ids that com/estimote/sdk/ReadCharacteristics.java looks
 * for on a beacon. The real values cannot be derived from this project, so every UUID below is
 * MADE UP for the stand-in; a real Estimote beacon does not use them. (No app code uses
 * ReadCharacteristics.)
 */
package com.estimote.sdk;

import java.util.UUID;

public class SdkUuid {

  // Invented ids: a fixed made-up prefix, the last group numbering the entries.

  /** GATT service holding the hardware and software version characteristics. */
  public static final UUID VERSION_SERVICE = UUID.fromString("5ec0be00-0000-4000-8000-000000000001");
  public static final UUID HARDWARE_VERSION_CHAR = UUID.fromString("5ec0be00-0000-4000-8000-000000000002");
  public static final UUID SOFTWARE_VERSION_CHAR = UUID.fromString("5ec0be00-0000-4000-8000-000000000003");

  /** GATT service holding the battery, power and advertising interval characteristics. */
  public static final UUID ESTIMOTE_SERVICE = UUID.fromString("5ec0be00-0000-4000-8000-000000000010");
  public static final UUID BATTERY_CHAR = UUID.fromString("5ec0be00-0000-4000-8000-000000000011");
  public static final UUID POWER_CHAR = UUID.fromString("5ec0be00-0000-4000-8000-000000000012");
  public static final UUID FREQUENCY_CHAR = UUID.fromString("5ec0be00-0000-4000-8000-000000000013");

  private SdkUuid() {
  }
}
