package ACE.visualization;

/**
 * An R package needed by a sort is not installed; the message is the package's name.
 */
public class PackageNotInstalledException extends Exception {

    /**
     * The package name is the whole message, so getMessage returns it unchanged.
     */
    public PackageNotInstalledException(String packageName) {
        super(packageName);
    }
}
