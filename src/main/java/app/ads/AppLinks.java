/*
 * Holds the app's outbound link strings and computes the SHA-1 fingerprint of the app's own
 * signing certificate. getCertFingerprint reads the package's signatures through SignatureHasher
 * and hashes the first one into lowercase hex. It then passes that hex to ColonFormatter, which
 * puts a separator after each pair of digits.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import michael.code.dev.sshsslopenvpn.MainApplication;

public class AppLinks {
    public static String playStoreUrl ="https://play.google.com/store/apps/details?id=com.vpn.render";
    public static String lineUrl = "https://short.example/chat1";
    public static String bitlyUrl = "https://short.example/group";
    public static String lineUrl2 = "https://short.example/chat2";
    /**
     * Returns the SHA-1 fingerprint of this app's signing certificate as colon-separated lowercase hex.
     */
    public static String getCertFingerprint(Activity activity) {
        Context context = activity.getApplicationContext();
        return (""+
                (ColonFormatter.formatColons(
                        SignatureHasher.getSignatureDigest(
                                context, context.getPackageName(), "SHA1"
                        ).toLowerCase()
                ))
        );
    }

    private static class SignatureHasher {

        private static String digestSignature(Signature sig, String algorithm) {
            byte[] sigBytes = sig.toByteArray();
            String output = "error!";
            try {
                // An algorithm name that MessageDigest does not know lands in the catch block, and
                // the method then returns the placeholder "error!" instead of a hash.
                MessageDigest mobileKey = MessageDigest.getInstance(algorithm);
                if (mobileKey != null) {
                    byte[] signatureHash = mobileKey.digest(sigBytes);

                    StringBuilder hashedSignature = new StringBuilder();
                    for (int i = 0; i < signatureHash.length; i++) {
                        // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps
                        // exactly two zero-padded ones: byte 0x0A becomes 0x10A, then "10a", then
                        // "0a". A 20-byte SHA-1 digest therefore yields 40 characters.
                        hashedSignature
                                .append(Integer.toHexString((signatureHash[i] & 0xFF) | 0x100).substring(1, 3));
                    }

                    output = hashedSignature.toString();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return output;
        }

        private static Object[] getSignatures(Context context, String packageName) {
            try {
                // A package name that is not installed is caught here and yields null.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                return pInfo.signatures;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Gets the hashed signature for this package
         */
        private static String getSignatureDigest(Context context, String packageName, String algorithm) {
            Signature[] signatures = (Signature[]) SignatureHasher.getSignatures(context, packageName);
            // Only the first certificate is hashed; an empty array gives null.
            if (signatures.length > 0) {
                return SignatureHasher.digestSignature(signatures[0], algorithm);
            }
            return null;
        }
    }

    private static class ColonFormatter {

        private static String insertColons(String str) {

            // Null and empty input come back unchanged, so deleteCharAt below never runs on an
            // empty builder.
            if (str == null || str.equals(""))
                return str;

            StringBuilder output = new StringBuilder();

            for (int i = 0; i < str.length(); i++) {

                output.append(str.charAt(i));

                // Appends after every odd index, so for "abcd" the builder holds "ab:cd:" before
                // the last character is dropped, giving "ab:cd".
                if ((i - 1) % 2 == 0)
                    output.append(MainApplication.getDataPrefs().getString(":",":"));

            }

            output.deleteCharAt(output.length() - 1);

            return output.toString();
        }

        static String formatColons(String str) {
            return insertColons(str);
        }

    }

}
