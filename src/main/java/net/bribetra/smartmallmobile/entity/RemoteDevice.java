/*
 * Wraps a Phone describing the remote device; the field is null until assigned.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class RemoteDevice implements Serializable {
    private static final long serialVersionUID = 1L;
    public Phone remoteDevice;
}
