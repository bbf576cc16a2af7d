/*
 * Encrypts and decrypts text with AES in GCM mode and returns URL-safe Base64 without padding.
 * getSecretKey derives a separate key per purpose from the crypt.secret setting. encrypt puts a
 * fresh 12-byte IV before the ciphertext, and decrypt splits that same layout apart, so both calls
 * need the same key.
 */
package site.obvoro.common.crypt;

import cn.cerc.db.core.ServerConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密（AES/GCM，随机 IV 置于密文之前），结果为 URL 安全的 Base64 文字
 */
public class AesUtil {
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * The IV is 12 bytes; decrypt reads it back from the first 12 bytes.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 128-bit tag; if the data or key differ, doFinal throws instead of returning
     * text.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    /** 用途 purpose 的密钥：由设置 crypt.secret 与用途经 SHA-256 得出，各用途互不相同 */
    public static SecretKey getSecretKey(String purpose) throws GeneralSecurityException {
        // A missing or empty secret throws instead of producing a key.
        String secret = ServerConfig.getInstance().getProperty("crypt.secret");
        if (secret == null || secret.isEmpty())
            throw new GeneralSecurityException("未设置 crypt.secret");
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((secret + ":" + purpose).getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the 32 hash bytes, which gives an AES-128 key. Another purpose
        // string yields another hash, and so another key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String text, SecretKey key) throws GeneralSecurityException {
        // A new random IV on each call makes the same text encrypt differently each time.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(data, 0, result, iv.length, data.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
    }

    /** 解密 encrypt 的结果；密文不完整或被改动时抛出异常 */
    public static String decrypt(String text, SecretKey key) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("密文格式错误", e);
        }
        // Twelve bytes or fewer leave no room for ciphertext and tag, so such input is rejected
        // before the cipher runs.
        if (data.length <= IV_LENGTH)
            throw new GeneralSecurityException("密文长度错误");
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV comes from bytes 0 to 11, and the rest is the ciphertext followed by the tag.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
