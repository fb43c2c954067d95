/*
 * Stand-in for the APK expansion zip reader, which no package registry serves. It opens a zip
 * file and gives an AssetFileDescriptor over a stored (uncompressed) entry's bytes, with only the
 * members that SoundMan calls.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
    private final File mFile;
    private final ZipFile mZip;
    
    public ZipResourceFile(String zipFileName) throws IOException
    {
        mFile = new File(zipFileName);
        mZip = new ZipFile(mFile);
    }
    
    /**
     * @return A descriptor over the entry's bytes inside the zip file, or null when the entry is
     * missing or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        ZipEntry entry = mZip.getEntry(assetPath);
        if (entry == null || entry.getMethod() != ZipEntry.STORED)
            return null;
        try
        {
            long offset = dataOffset(entry);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, offset, entry.getSize());
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /** Reads the entry's local header to find where its data starts. */
    private long dataOffset(ZipEntry entry) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(mFile, "r");
        try
        {
            long header = localHeaderOffset(raf, entry.getName());
            byte[] lengths = new byte[4];
            raf.seek(header + 26);
            raf.readFully(lengths);
            int nameLength = (lengths[0] & 0xff) | (lengths[1] & 0xff) << 8;
            int extraLength = (lengths[2] & 0xff) | (lengths[3] & 0xff) << 8;
            return header + 30 + nameLength + extraLength;
        }
        finally
        {
            raf.close();
        }
    }
    
    /** Finds the entry's local header offset in the zip's central directory. */
    private static long localHeaderOffset(RandomAccessFile raf, String name) throws IOException
    {
        // The end of central directory record is in the last 64 KiB + 22 bytes.
        long length = raf.length();
        int tail = (int)Math.min(length, 65557);
        byte[] buf = new byte[tail];
        raf.seek(length - tail);
        raf.readFully(buf);
        int eocd = -1;
        for (int i = tail - 22; i >= 0 && eocd < 0; --i)
            if (le32(buf, i) == 0x06054b50)
                eocd = i;
        if (eocd < 0)
            throw new IOException("No zip central directory");
        int count = le16(buf, eocd + 10);
        long dirOffset = le32(buf, eocd + 16) & 0xffffffffL;
        raf.seek(dirOffset);
        byte[] fixed = new byte[46];
        for (int i = 0; i < count; ++i)
        {
            raf.readFully(fixed);
            int nameLength = le16(fixed, 28);
            int skip = le16(fixed, 30) + le16(fixed, 32);
            byte[] entryName = new byte[nameLength];
            raf.readFully(entryName);
            if (new String(entryName, "UTF-8").equals(name))
                return le32(fixed, 42) & 0xffffffffL;
            raf.skipBytes(skip);
        }
        throw new IOException("No zip entry " + name);
    }
    
    private static int le16(byte[] b, int i)
    {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }
    
    private static int le32(byte[] b, int i)
    {
        return le16(b, i) | le16(b, i + 2) << 16;
    }
}
