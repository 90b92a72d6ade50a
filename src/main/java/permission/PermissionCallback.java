/*
 * Receives the outcome of a permission request: either all were granted, or the names that were
 * denied.
 */
package permission;

public interface PermissionCallback {

    public void allPermissionsGranted();

    public void permissionsDenied(String[] permissions);
}
