/*
 * Stand-in for Fabric, which no registry reachable here serves: with() only keeps the kits
 * handed to it; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private final List<Object> mKits;

    private Fabric(List<Object> kits) {
        mKits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(Arrays.asList(kits));
    }
}
