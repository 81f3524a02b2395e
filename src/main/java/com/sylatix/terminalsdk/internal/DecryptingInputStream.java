package com.sylatix.terminalsdk.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A {@link InputStream} decrypting the data read on the underlying stream.
 */
public class DecryptingInputStream extends FilterInputStream 
{
	private final static short s_phi = (short)(32768*(Math.sqrt(5) - 1));
	
	private int[] nextIv;
	private int[] currentIv;
	
	private int nextByte;
	
	private int key0;
	private int key1;
	private int key2;
	private int key3;
	
	private int rounds;
	private int mode;

	//Buffer of deciphered bytes
	private int[] lookAhead;
	private int lookAheadPos;

	/**
	 * Constructs a {@link DecryptingInputStream} over an encrypted {@link InputStream}.
	 * 
	 * @param in the underlying input stream, which is encrypted stream.
	 * @param key the key to decipher this stream
	 * @param keyMix value mixed into the key schedule
	 * @param iv the initialization vector used as a block xor
	 * @param nbRounds the number of rounds, clamped to 5..16
	 * @param mode cipher mode; 3 chains blocks with the initialization vector
	 * @throws IOException from reading the first byte of the input stream
	 */
	public DecryptingInputStream(InputStream in, int[] key, int keyMix, byte[] iv, int nbRounds, int mode) throws IOException 
	{
		super(in);

		lookAhead = new int[8];
		nextIv = new int[8];
		currentIv = new int[8];
		lookAheadPos = 8;

		//Clamp the number of rounds to [5, 16]
		rounds = nbRounds > 16 ? 16 : nbRounds;

		rounds = rounds < 5 ? 5 : rounds;
		
		this.mode = mode;
		
		if(mode == 3)
		{
			currentIv = toIntArray(iv);
		}
		
		long keyStream = key[0]& 0xffffffffL;
		keyStream <<= 32;
		keyStream &= 0xffffffff00000000L;
		keyStream |= key[1]& 0xffffffffL;
		
		initState(keyStream, keyMix);
		
		nextByte = in.read();
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	@Override
	public int read() throws IOException 
	{
		fillLookAhead();
		
		return lookAhead[lookAheadPos++];
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] sBuf, int off, int reqLen) throws IOException
	{
		if(reqLen == 0)
		{
			return 0;
		}
		
		int n;
		
		if((n = read()) == -1)
		{
			return -1;
		}
		
		sBuf[off] = (byte) n;
		
		int i = 1;
		
		for(;i < reqLen;++i)
		{
			if((n = read()) == -1)
			{
				return i;
			}
			
			sBuf[off+i] = (byte)n;
		}
		
		return i;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException
	{
		long i = 0;
		
		while(i < n)
		{
			if((read()) == -1)
			{
				return i;
			}
			
			++i;
		}
		
		return i;
	}

	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#available()
	 */
	@Override
	public int available() throws IOException
	{
		return 8 - lookAheadPos;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilterInputStream#markSupported()
	 */
	@Override
	public boolean markSupported()
	{
		return false;
	}

	private void initState(long keyStream, int keyMix)
	{
		if(keyMix == 0)
		{
			initStateSimple(keyStream);
		}
		else
		{
			key0 = (int)keyStream;
			key1 = (int)keyStream*keyMix;
			key2 = (int)keyStream^keyMix;
			key3 = (int)(keyStream >> 32);
		}
	}
	
	private void initStateSimple(long keyStream)
	{
		long shifted = keyStream >> 3;
		
		key0 = (int)keyStream;
		key1 = (int)((shifted*s_phi & 0xffffffff00000000L) >> 32);
		key2 = (int)(keyStream >> 32);
		key3 = (int)(shifted + s_phi);
	}
	
	private void decipher()
	{
		if (mode == 3) 
		{
			System.arraycopy(lookAhead, 0, nextIv, 0, lookAhead.length);
		}
		
		int v0 = ((lookAhead[0] << 24) & 0xFF000000) +
				 ((lookAhead[1] << 16) & 0xFF0000) +
				 ((lookAhead[2] << 8) & 0xFF00) +
				 (lookAhead[3] & 0xFF);
		
		int v1 = ((lookAhead[4] << 24) & 0xFF000000) +
				 ((lookAhead[5] << 16) & 0xFF0000) +
				 ((lookAhead[6] << 8) & 0xFF00) +
				 (lookAhead[7] & 0xFF);
		
		for (int i = 0; i < rounds; ++i) {
			v1 -= (v0 + s_phi*(rounds - i)) ^ ((v0 << 4) + key2) ^ ((v0 >>> 5) + key3);
			v0 -= (v1 + s_phi*(rounds - i)) ^ ((v1 << 4) + key0) ^ ((v1 >>> 5) + key1);
		}
		
		lookAhead[0] = v0 >>> 24;
		lookAhead[1] = v0 >> 16 & 255;
		lookAhead[2] = v0 >> 8 & 255;
		lookAhead[3] = v0 & 255;
		
		lookAhead[4] = v1 >>> 24;
		lookAhead[5] = v1 >> 16 & 255;
		lookAhead[6] = v1 >> 8 & 255;
		lookAhead[7] = v1 & 255;
		
		if(mode == 3)
		{
			xorLookAhead();
			
			System.arraycopy(nextIv, 0, currentIv, 0, nextIv.length);
		}
	}
	
	private void xorLookAhead()
	{
		for(int i = 0; i < 8; ++i)
		{
			lookAhead[i] = (lookAhead[i] ^ currentIv[i])&0xff;
		}
	}
	
	private int[] toIntArray(byte[] ib)
	{
		int[] ia = new int[ib.length];
		
		for(int i = 0; i < ia.length; ++i)
		{
			ia[i] = ib[i]&0xff;
		}
		
		return ia;
	}
	
	private void fillLookAhead() throws IOException
	{
		if(lookAheadPos != 8)
		{
			return;
		}
		
		if(nextByte == -1)
		{
			Arrays.fill(lookAhead, -1);
			lookAheadPos = 0;
			return;
		}
		
		lookAhead[0] = nextByte;
		
		for(int i = 1; i < 8; ++i)
		{
			lookAhead[i] = in.read();
		}
		
		decipher();
		
		nextByte = in.read();
		
		if(nextByte == -1)
		{
			int padStart = 8 - lookAhead[8 - 1];
			Arrays.fill(lookAhead, padStart, 8, -1);
		}
		
		lookAheadPos = 0;
	}
}
