/*
 * Permission callback: run() on grant, overridable no-op permissionDenied() on refusal.
 */
package com.pelsatec.wepray.permission;

public abstract class PermissionRequestRunnable implements Runnable {
    public void permissionDenied() {

    }
}
