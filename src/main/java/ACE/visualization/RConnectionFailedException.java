package ACE.visualization;

/**
 * Thrown when a sort that runs in R cannot be carried out: the Rscript program could not be
 * started, R ended with an error, or a package the sort needs is not installed. For a missing
 * package the cause of the cause is a PackageNotInstalledException naming that package.
 */
public class RConnectionFailedException extends Exception {

    /**
     * The cause is kept so a caller can walk the chain to the missing package's name.
     */
    public RConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
