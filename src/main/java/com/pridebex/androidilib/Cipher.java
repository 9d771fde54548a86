/*
 * A byte-wise RC4-style stream cipher; Init builds the permutation from the key, and Crypt XORs
 * data with a keystream that continues across calls.
 */
package com.pridebex.androidilib;

public class Cipher {

	public static final int CIPHER_RC4 = 3;
	
	private final byte [] S = new byte[256];
	private final byte [] T = new byte[256];
	private int keylen;
	private int i, j;	// RC4 indices, kept between Crypt calls
	
	public Cipher() {}
	
	public void Init(int c, byte [] key, boolean encrypt){
		keylen = key.length;

		// An empty key throws ArithmeticException from i % 0.
		for (int i = 0 ; i < 256 ; i++) {
			S[i] = (byte) i;
			T[i] = key[i % keylen];
		}

		for (int i = 0, j = 0 ; i < 256 ; i++) {
			j = (j + S[i] + T[i]) & 0xFF;
			byte b = S[i]; S[i] = S[j]; S[j] = b;
		}
		// The loops used local i and j, so this resets the fields.
		i = j = 0;
	}
	
    /**
     * Encrypting and decrypting are the same XOR.
     */
    public byte [] Crypt(byte [] data){
    	byte [] d = new byte[data.length];

		for (int k = 0; k < data.length ; k++) {
			i = (i + 1) & 0xFF;
			j = (S[i] + j ) & 0xFF;
			byte b = S[i]; S[i] = S[j]; S[j] = b;
			int x = (S[i] + S[j]) & 0xFF;
			d[k] = (byte) (data[k] ^ S[x]);
		}

		return d;    	
    }
    


}
