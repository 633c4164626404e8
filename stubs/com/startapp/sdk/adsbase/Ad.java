// Stand-in for the Start.io (StartApp) SDK (not served here): the ad handed to display listeners.
package com.startapp.sdk.adsbase;

public abstract class Ad {
}
