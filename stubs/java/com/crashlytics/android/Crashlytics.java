/*
 * Stand-in for the Crashlytics kit, which no registry reachable here serves: a kit to hand to
 * Fabric.with; reports go through CrashlyticsCore.
 */
package com.crashlytics.android;

public class Crashlytics {
}
