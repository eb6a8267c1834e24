package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: AES-128/GCM under a PBKDF2 key (HMAC-SHA1, which API 21 has, at
 * OWASP's 1,300,000 rounds for it). The output is salt (16 bytes), IV (12 bytes) and the cipher
 * text with its 16-byte tag.
 */
public final class CipherUtil {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(String text, char[] password) {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] body = run(Cipher.ENCRYPT_MODE, password, salt, iv, text.getBytes(StandardCharsets.UTF_8), 0);
        byte[] out = Arrays.copyOf(salt, 28 + body.length);
        System.arraycopy(iv, 0, out, 16, 12);
        System.arraycopy(body, 0, out, 28, body.length);
        return out;
    }

    public static byte[] decrypt(char[] password, byte[] data) {
        return run(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, 28), data, 28);
    }

    private static byte[] run(int mode, char[] password, byte[] salt, byte[] iv, byte[] data, int offset) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password, salt, 1300000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
