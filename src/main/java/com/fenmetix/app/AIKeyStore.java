/*
 * Keeps the user's DeepSeek API key: AES/GCM ciphertext in SharedPreferences, the AES key in the
 * AndroidKeyStore provider, so the key never lies on disk in plain text.
 */
package com.fenmetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The "key" preference holds Base64 (NO_WRAP) of the GCM IV followed by the ciphertext with its
 * tag, and the AES key under ALIAS is needed to open it.
 */
final class AIKeyStore {
	private static final String ALIAS = "fenmetix-deepseek";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private final SharedPreferences prefs;

	AIKeyStore(Context context) {
		prefs = context.getSharedPreferences("fenmetix-ai", Context.MODE_PRIVATE);
	}

	boolean ready() {
		// This only checks that some value is stored, not that it still decrypts, so read can
		// still throw after ready returns true.
		return !prefs.getString("key", "").isEmpty();
	}

	String read() {
		String stored = prefs.getString("key", "");
		if (stored.isEmpty()) return "";
		try {
			byte[] all = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 12 bytes are taken as the IV that save wrote in front of the ciphertext,
			// and 128 is the tag length in bits; the rest, from byte 12 on, is decrypted.
			cipher.init(Cipher.DECRYPT_MODE, secret(keyStore()), new GCMParameterSpec(128, all, 0, 12));
			return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (Exception error) {
			// Bad Base64, a deleted or replaced AES key, or a failed tag check all end here as one
			// IllegalStateException with a message for the user.
			throw new IllegalStateException("密钥无法读取，请在设置 → AI 服务重新填写", error);
		}
	}

	void save(String key) throws Exception {
		// The whole string must be "sk-" followed by one or more ASCII letters or digits, so
		// "sk-test123" passes while "sk-" or "sk-ab_c" is refused.
		if (key == null || !key.matches("sk-[A-Za-z0-9]+")) throw new IllegalArgumentException("DeepSeek 密钥应以 sk- 开头");
		KeyStore store = keyStore();
		SecretKey secret;
		if (store.containsAlias(ALIAS)) secret = secret(store);
		else {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256).build());
			secret = generator.generateKey();
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		// No IV is passed, so the cipher makes a fresh one for every save, and it is read back on
		// the next line.
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		byte[] iv = cipher.getIV();
		byte[] sealed = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(sealed, 0, all, iv.length, sealed.length);
		// commit writes synchronously and reports failure, so a lost write throws instead of
		// passing silently.
		if (!prefs.edit().putString("key", Base64.encodeToString(all, Base64.NO_WRAP)).commit())
			throw new IllegalStateException("密钥未保存");
	}

	void clear() throws Exception {
		// The preference goes first, so if removing it fails the AES key is kept and the stored
		// value can still be read.
		if (!prefs.edit().remove("key").commit()) throw new IllegalStateException("密钥未移除");
		KeyStore store = keyStore();
		if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// An AndroidKeyStore KeyStore has to be loaded, with null, before its entries can be
		// queried.
		store.load(null);
		return store;
	}

	private static SecretKey secret(KeyStore store) throws Exception {
		return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
	}
}
