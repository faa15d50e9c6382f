/*
 * Keeps one string in a file under the no-backup directory, encrypted with AES-GCM using a 256-bit
 * Android Keystore key stored under ALIAS. The file holds a 12-byte IV followed by the ciphertext
 * and its 16-byte tag, with the ALIAS bytes bound in as additional authenticated data. write()
 * checks size, encrypts into a pending file, syncs it and renames it over the cache file. read()
 * decrypts the whole file into memory and, on any failure, deletes both files and the key through
 * clear(). The synchronized static methods share one class lock, so writes, reads and clears do
 * not interleave.
 */
package com.seldalin.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A single file cache sealed with AES-GCM under an Android Keystore key.
 */
final class PrivateCache {
    static final String ALIAS = "seldalin.sources.cache.v1";
    /**
     * Plaintext limit in UTF-8 bytes, enforced by writeWith even when the heap budget would allow
     * more.
     */
    static final long MAX_BYTES = 50_331_584L;

    static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "sources-cache.gcm");
    }

    @SuppressWarnings("deprecation")
    static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * One eighth of the maximum heap, capped at MAX_BYTES: e.g. 256 MiB of heap gives a 32 MiB
     * budget.
     */
    static long heapBudget() {
        long current = Runtime.getRuntime().maxMemory();
        return Math.min(MAX_BYTES, current / 8L);
    }

    /**
     * Counts UTF-8 bytes without encoding the string: "aé€" plus one emoji gives 1 + 2 + 3 + 4 =
     * 10; an unpaired surrogate counts as 3.
     */
    static long utf8Length(String text) {
        long length = 0;
        for (int i = 0; i < text.length(); ++i) {
            char value = text.charAt(i);
            if (value < 0x80) {
                length += 1;
            } else if (value < 0x800) {
                length += 2;
            } else if (Character.isHighSurrogate(value)
                    && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                ++i;
                length += 4;
            } else {
                length += 3;
            }
        }
        return length;
    }

    static synchronized void write(Context context, String serialized)
            throws Exception {
        // read() discards files larger than heapBudget() plus 28 bytes, so refusing here keeps the
        // cache readable on this device.
        if (utf8Length(serialized) > heapBudget()) {
            throw new IOException("Cache exceeds device memory budget");
        }
        File temporary = new File(context.getNoBackupFilesDir(),
                "sources-cache.pending");
        // The first write creates the Keystore key.
        writeWith(temporary, file(context), serialized, key(true));
    }

    static void writeWith(
            File temporary,
            File destination,
            String serialized,
            SecretKey encryptionKey) throws Exception {
        // Only the fixed limit is checked here, since this path has no Context and no heap budget.
        if (utf8Length(serialized) > MAX_BYTES) {
            throw new IOException("Cache exceeds device safety limit");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // readWith takes the IV from the first 12 bytes, so any other IV length would make the
        // file unreadable.
        if (iv == null || iv.length != 12) {
            throw new GeneralSecurityException("Unsupported cache nonce");
        }
        try {
            FileOutputStream raw = new FileOutputStream(temporary);
            // Closing the stream flushes and syncs the file before closing it.
            OutputStream fileOutput = new FilterOutputStream(raw) {
                // FilterOutputStream's default bulk write sends bytes one at a time; this forwards
                // whole arrays.
                @Override public void write(byte[] bytes, int offset, int count)
                        throws IOException {
                    out.write(bytes, offset, count);
                }

                @Override public void close() throws IOException {
                    try {
                        out.flush();
                        // The data is synced to disk before close, so the later rename never
                        // exposes a file whose contents are not yet written.
                        raw.getFD().sync();
                    } finally {
                        out.close();
                    }
                }
            };
            // The IV is written in the clear ahead of the ciphertext.
            fileOutput.write(iv);
            // Closing the writer closes the CipherOutputStream, which finishes GCM and appends the
            // tag, then closes and syncs the file.
            try (Writer writer = new OutputStreamWriter(
                    new CipherOutputStream(fileOutput, cipher),
                    StandardCharsets.UTF_8)) {
                // Writes in chunks of 65536 chars rather than passing the whole string at once.
                for (int offset = 0; offset < serialized.length(); offset += 64 * 1024) {
                    writer.write(
                            serialized,
                            offset,
                            Math.min(64 * 1024, serialized.length() - offset));
                }
            }
            // 28 bytes is the 12-byte IV plus the 16-byte tag, exactly what an empty string
            // produces.
            if (temporary.length() < 28) {
                throw new IOException("Cache write incomplete");
            }
            // Rename replaces the old cache in one step; if it fails, the old file stays and the
            // pending file is deleted below.
            if (!temporary.renameTo(destination)) {
                throw new IOException("Cache replace failed");
            }
        } catch (Throwable failure) {
            // Any failure, including errors, removes the partial pending file and is then
            // rethrown.
            temporary.delete();
            throw failure;
        }
    }

    static synchronized String read(Context context) {
        File source = file(context);
        try {
            if (!source.isFile()) return null;
            // The 28 extra bytes cover the IV and tag beyond the plaintext budget.
            if (source.length() > heapBudget() + 28) {
                clear(context);
                return null;
            }
            SecretKey encryptionKey = key(false);
            // Without a key the file cannot be decrypted; it is left in place and null is
            // returned.
            if (encryptionKey == null) return null;
            return readWith(source, encryptionKey);
        } catch (Exception | OutOfMemoryError failure) {
            // An unreadable cache is deleted together with its key.
            clear(context);
            return null;
        }
    }

    static String readWith(File source, SecretKey encryptionKey) throws Exception {
        // The int cast relies on read() having already capped the length at heapBudget() plus 28.
        int length = (int) source.length();
        byte[] value = new byte[length];
        try (DataInputStream input = new DataInputStream(new FileInputStream(source))) {
            input.readFully(value);
        }
        // Files under 29 bytes return null, so the 28-byte file written for an empty string reads
        // back as null.
        if (length < 29) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag, with the IV taken from bytes 0 to 11 of the file.
        GCMParameterSpec parameters = new GCMParameterSpec(
                128,
                value,
                0,
                12);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, parameters);
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag; a changed file, other AAD or wrong key throws, and read() then
        // clears everything.
        return new String(cipher.doFinal(value, 12, length - 12),
                StandardCharsets.UTF_8);
    }

    @SuppressWarnings("deprecation")
    static synchronized void clear(Context context) {
        file(context).delete();
        new File(context.getNoBackupFilesDir(), "sources-cache.pending").delete();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
