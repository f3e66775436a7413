/*
 * Replacement of the SWC base library's data-encryption key helper: derives the stored form of a data key (type "1":
 * SHA-256 of the plain key, Base64) and keeps the keys in use per type in memory until they are cleared.
 */
package kd.swc.hsbp.business.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiEncryptHelper {

    private static final Map<String, String> SECRET_KEY_MAP = new ConcurrentHashMap<>();

    private MultiEncryptHelper() {
    }

    /** The encrypted form of the plain key for the encryption type, which becomes that type's key in use. */
    public static String getSecretKey(String encryptType, String plainKey) {
        if (!"1".equals(encryptType)) {
            throw new IllegalArgumentException("unknown encrypt type: " + encryptType);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plainKey.getBytes(StandardCharsets.UTF_8));
            String secretKey = Base64.getEncoder().encodeToString(digest);
            SECRET_KEY_MAP.put(encryptType, secretKey);
            return secretKey;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearSecretKeyMap() {
        SECRET_KEY_MAP.clear();
    }
}
