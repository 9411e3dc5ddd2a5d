// Stand-in for the APK expansion zip library's ZipResourceFile (not served): reads the zip's
// central directory and hands out a descriptor over the bytes of a stored (uncompressed) entry.
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ZipResourceFile {
    private static final int kEndOfCentralDirSignature = 0x06054b50;
    private static final int kEndOfCentralDirLength = 22;
    private static final int kCentralDirEntryLength = 46;
    private static final int kLocalHeaderLength = 30;

    private final File mZipFile;
    // Entry name -> { offset of its bytes, their length }, for stored entries only.
    private final HashMap<String, long[]> mStoredEntries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new File(zipFileName);
        RandomAccessFile file = new RandomAccessFile(mZipFile, "r");
        try {
            // The end record sits in the last bytes, before a comment of at most 64 KiB.
            int tailLength = (int) Math.min(file.length(), kEndOfCentralDirLength + 0xFFFF);
            ByteBuffer tail = read(file, file.length() - tailLength, tailLength);
            int end = tailLength - kEndOfCentralDirLength;
            while (end >= 0 && tail.getInt(end) != kEndOfCentralDirSignature) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            int entryCount = tail.getShort(end + 10) & 0xFFFF;
            ByteBuffer dir = read(file, tail.getInt(end + 16) & 0xFFFFFFFFL, tail.getInt(end + 12));

            int pos = 0;
            for (int i = 0; i < entryCount; i++) {
                int method = dir.getShort(pos + 10) & 0xFFFF;
                long size = dir.getInt(pos + 20) & 0xFFFFFFFFL;
                int nameLength = dir.getShort(pos + 28) & 0xFFFF;
                int extraLength = dir.getShort(pos + 30) & 0xFFFF;
                int commentLength = dir.getShort(pos + 32) & 0xFFFF;
                long localHeader = dir.getInt(pos + 42) & 0xFFFFFFFFL;
                String name = new String(dir.array(), pos + kCentralDirEntryLength, nameLength, StandardCharsets.UTF_8);

                // Compressed entries are dropped here, so this stub only ever knows stored ones,
                // unlike the library's class, which also keeps compressed entries and can inflate
                // them through its input-stream call, though its descriptor call gives null for
                // them just as this stub does.
                if (method == 0) {
                    ByteBuffer header = read(file, localHeader, kLocalHeaderLength);
                    long dataOffset = localHeader + kLocalHeaderLength
                            + (header.getShort(26) & 0xFFFF) + (header.getShort(28) & 0xFFFF);
                    mStoredEntries.put(name, new long[] { dataOffset, size });
                }
                pos += kCentralDirEntryLength + nameLength + extraLength + commentLength;
            }
        } finally {
            file.close();
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    // Null when the entry is absent or compressed.
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = mStoredEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(mZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
