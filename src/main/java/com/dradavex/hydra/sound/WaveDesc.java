/*
 * Reads the bytes of a RIFF/WAVE file in place: parse walks the chunks after the 12-byte header,
 * takes channels, rate and sample size from the fmt chunk, and records where the data chunk's
 * samples lie, which frameSize then lets AudioClip step through.
 */
package com.dradavex.hydra.sound;

import java.io.IOException;

/**
 * Describes the PCM format of a RIFF/WAVE file and where its sample data lies.
 */
public final class WaveDesc
{
	private static final int FORMAT_PCM = 1;
	
	public final String name;
	public int channels;
	public int sampleRate;
	public int bitsPerSample;
	/** Offset and length of the sample data in the file's bytes. */
	public int dataOffset;
	public int dataLength;
	
	public WaveDesc(String name)
	{
		this.name = name;
	}
	
	/**
	 * Reads the format and data chunks of a WAVE file.
	 * @throws IOException if the bytes are not a PCM WAVE file.
	 */
	public void parse(byte[] bytes) throws IOException
	{
		if (bytes.length < 12 || !tag(bytes, 0, "RIFF") || !tag(bytes, 8, "WAVE"))
			throw new IOException("'" + name + "' is not a WAVE file");
		
		boolean haveFormat = false;
		int pos = 12;
		while (pos + 8 <= bytes.length)
		{
			int size = le32(bytes, pos + 4);
			int body = pos + 8;
			// A negative size ends the walk, as does a chunk running past the end, except data,
			// which is cut to what is present.
			if (size < 0 || body + size > bytes.length && !tag(bytes, pos, "data"))
				break;
			if (tag(bytes, pos, "fmt ") && size >= 16)
			{
				if (le16(bytes, body) != FORMAT_PCM)
					throw new IOException("'" + name + "' is not PCM");
				channels = le16(bytes, body + 2);
				sampleRate = le32(bytes, body + 4);
				// bitsPerSample lies 14 bytes into the fmt body, past the byte rate and block
				// align.
				bitsPerSample = le16(bytes, body + 14);
				haveFormat = true;
			}
			else if (tag(bytes, pos, "data"))
			{
				// A data chunk before any fmt chunk stops the walk, which then ends in the
				// no-chunk error.
				if (!haveFormat)
					break;
				dataOffset = body;
				// A truncated file plays what it holds.
				dataLength = Math.min(size, bytes.length - body);
				if (channels < 1 || channels > 2 || sampleRate <= 0
						|| (bitsPerSample != 8 && bitsPerSample != 16))
					throw new IOException("'" + name + "' has an unsupported PCM format");
				return;
			}
			// Chunks are padded to an even size.
			pos = body + size + (size & 1);
		}
		throw new IOException("'" + name + "' has no format or data chunk");
	}
	
	/** Bytes in one frame (a sample for every channel). */
	public int frameSize()
	{
		// Stereo 16-bit gives 2 * 16 / 8 = 4 bytes.
		return channels * bitsPerSample / 8;
	}
	
	private static boolean tag(byte[] b, int pos, String tag)
	{
		for (int i = 0; i < 4; ++i)
			if (b[pos + i] != tag.charAt(i))
				return false;
		return true;
	}
	
	private static int le16(byte[] b, int pos)
	{
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}
	
	private static int le32(byte[] b, int pos)
	{
		// Little-endian: bytes 44 AC 00 00 give 0xAC44 = 44100.
		return le16(b, pos) | le16(b, pos + 2) << 16;
	}
}
