/*
 * Finds an installed package's signing certificate and returns the string that
 * SignatureHash.sha1Fingerprint produces for it. Before Android 9 the certificate comes from the
 * legacy signatures array, and from Android 9 on it comes from the signing certificate history.
 * Any case with no certificate ends in a SecurityException.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.NoSuchAlgorithmException;

public class SignatureHelper {

    @SuppressLint("PackageManagerGetSignatures")
    private static Signature getSigningCertificate(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            // If the device is running a version lower than Android 9.0, check the
            // package signature using the (deprecated) signatures field.
            final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            final Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length <= 0) {
                throw new SecurityException();
            }

            // Only the first entry is used when a package reports several signatures.
            return signatures[0];
        } else {
            // If the device is running version 9.0 or higher, check the package signatures
            // using the signing certificate history.
            final SigningInfo signing = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (signing != null) {
                final Signature[] signatures = signing.getSigningCertificateHistory();
                if (signatures != null && signatures.length > 0) {
                    // Index 0 of the history is taken, which is the oldest certificate in the
                    // rotation lineage.
                    return signatures[0];
                }
            }

            throw new SecurityException();
        }
    }

    /**
     * A package that is not installed makes getPackageInfo throw NameNotFoundException before any
     * hashing takes place.
     */
    public static String getSignatureHash(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        final PackageManager pm = context.getPackageManager();
        final Signature signature = getSigningCertificate(pm, packageName);
        return SignatureHash.sha1Fingerprint(signature);
    }
}
