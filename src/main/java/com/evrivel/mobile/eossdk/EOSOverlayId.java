/*
 * An immutable two-long key for one overlay browser; equals and hashCode let it key maps, and
 * toString gives log prefixes like "[3:7]".
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

/** Identifies one overlay browser: the SDK instance and the browser in it. */
public final class EOSOverlayId {
    public final long InstanceId;
    public final long BrowserId;

    public EOSOverlayId(final long instanceId, final long browserId) {
        this.InstanceId = instanceId;
        this.BrowserId = browserId;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof EOSOverlayId)) {
            return false;
        }
        final EOSOverlayId other = (EOSOverlayId) o;
        return InstanceId == other.InstanceId && BrowserId == other.BrowserId;
    }

    @Override
    public int hashCode() {
        // Multiplying the first hash by 31 keeps the order: (1,2) gives 33 and (2,1) gives 63.
        return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + InstanceId + ":" + BrowserId + "]";
    }
}
