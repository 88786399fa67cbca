/*
 * Stand-in for the Nammu library's PermissionCallback, which no registry here serves.
 */
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
