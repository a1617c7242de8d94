/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location.BDAbstractLocationListener),
 * which no package registry serves. Only the members the app overrides: onReceiveLocation and
 * onLocDiagnosticMessage (told when no location can be had).
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
