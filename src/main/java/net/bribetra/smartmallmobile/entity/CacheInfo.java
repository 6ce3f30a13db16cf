/*
 * Carries cache metadata: a type, an expiry kept as a string, a numeric ttl and a build
 * identifier.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class CacheInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String type;
    public String expire;
    /**
     * Defaults to 0 when never set.
     */
    public int ttl;
    public String versionBuildId;
}
