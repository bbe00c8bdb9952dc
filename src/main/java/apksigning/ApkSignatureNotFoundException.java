/*
 * Checked exception carrying only a message, thrown when a signing block check fails.
 */
package apksigning;

/** The file has no APK Signing Block, or one that can't be read. */
public class ApkSignatureNotFoundException extends Exception {
    public ApkSignatureNotFoundException(String message) {
        super(message);
    }
}
