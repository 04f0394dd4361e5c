/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package co.lanlero.generate;

public final class Manifest {
    public static final class permission {
	public static final String C2D_MESSAGE = "co.lanlero.generate.permission.C2D_MESSAGE";
    }
}
