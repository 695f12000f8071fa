/*
 * Exercises BrowserSession in the role its constructor argument picks: an int gives a SHA-256
 * hash, a byte[] output an inflater of raw DEFLATE data, a byte a keyed random stream. Hash
 * results are compared as 64-digit hex after input is fed in chunks of varying size, inflated data
 * against what java.util.zip.Deflater packed, and the stream against itself under equal and
 * different key bytes. The emulated host is set up once before any test runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.zip.Deflater;
import org.junit.BeforeClass;
import org.junit.Test;

/** BrowserSession as SHA-256 hash, raw DEFLATE inflater and key stream. */
public class BrowserSessionCryptoTest {

	@BeforeClass
	public static void host() {
		MicroEmuTestSupport.init();
	}

	private static String hex(byte[] digest) {
		// copyOf takes exactly 32 bytes and signum 1 keeps the number non-negative; %064x restores
		// leading zeros a digest starting with 0x00 would lose.
		return String.format("%064x", new BigInteger(1, Arrays.copyOf(digest, 32)));
	}

	private static String sha(byte[] data, int chunk) {
		BrowserSession hash = new BrowserSession(0);
		// The last piece is shorter when chunk doesn't divide the length: 1000000 bytes in
		// 4099-byte chunks is 243 full pieces (996057 bytes) and one of 3943.
		for (int off = 0; off < data.length; off += chunk) {
			hash.update(data, off, Math.min(chunk, data.length - off));
		}
		byte[] out = new byte[32];
		hash.digest(out);
		return hex(out);
	}

	/** FIPS 180-2 test vectors, fed in odd-sized pieces. */
	@Test
	public void hashMatchesPublishedVectors() {
		assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", sha(new byte[0], 1));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha("abc".getBytes(), 2));
		assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
				sha("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes(), 7));
		byte[] million = new byte[1000000];
		Arrays.fill(million, (byte) 'a');
		assertEquals("cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0", sha(million, 4099));
	}

	/** The entropy pool digests and then keeps absorbing: digest leaves the state as it was and
	 * writes nothing past byte 31 (prepareSessionKey compares the block's last 32 bytes). */
	@Test
	public void digestKeepsStateAndWritesOnly32Bytes() {
		BrowserSession hash = new BrowserSession(0);
		hash.update("ab".getBytes(), 0, 2);
		byte[] block = new byte[160];
		Arrays.fill(block, (byte) 7);
		hash.digest(block);
		assertEquals(sha("ab".getBytes(), 2), hex(block));
		for (int n = 32; n < 160; n++) {
			assertEquals(7, block[n]);
		}
		// Four bytes go in high byte first, 0x63 ('c') then 1, 2, 3, so the state must equal one
		// pass over a b c 1 2 3.
		hash.updateInt(0x63010203);
		hash.digest(block);
		assertEquals(sha(new byte[] {'a', 'b', 'c', 1, 2, 3}, 6), hex(block));
	}

	private static byte[] deflate(byte[] data, int level) {
		// nowrap true gives raw DEFLATE with no zlib header or checksum; only one deflate call is
		// made, so the output must fit in twice the input plus 64 bytes.
		Deflater deflater = new Deflater(level, true);
		deflater.setInput(data);
		deflater.finish();
		byte[] buffer = new byte[data.length * 2 + 64];
		int length = deflater.deflate(buffer);
		return Arrays.copyOf(buffer, length);
	}

	/** Stored (level 0), fixed-code (short input) and dynamic-code blocks, at an input offset. */
	@Test
	public void inflatesRawDeflate() {
		StringBuilder text = new StringBuilder();
		java.util.Random random = new java.util.Random(5);
		// The fixed seed gives the same text every run; over 65535 bytes, level 0 has to split it
		// into more than one stored block.
		while (text.length() < 70000) {
			text.append("page ").append(random.nextInt(500)).append(random.nextBoolean() ? " link\n" : " text ");
		}
		for (byte[] data : new byte[][] {"hello hello hello".getBytes(), text.toString().getBytes()}) {
			for (int level : new int[] {0, 1, 9}) {
				byte[] packed = deflate(data, level);
				// Five leading bytes check that setInput honours its offset.
				byte[] input = new byte[packed.length + 5];
				System.arraycopy(packed, 0, input, 5, packed.length);
				byte[] out = new byte[data.length];
				BrowserSession inflater = new BrowserSession(out);
				inflater.setInput(input, 5, packed.length);
				inflater.inflate(null, 0, out.length);
				assertArrayEquals("level " + level, data, out);
			}
		}
	}

	/** The same inputs give the same stream; other key bytes another; fillRandom writes 32 bytes at the offset and
	 * moves on. */
	@Test
	public void keyStreamIsKeyedAndAdvances() {
		byte[] seed = new byte[32];
		seed[0] = 1;
		byte[][] outputs = new byte[3][];
		for (int n = 0; n < 3; n++) {
			BrowserSession stream = new BrowserSession((byte) 0);
			stream.mixIn(seed, 0);
			// Only the third run changes the last key byte, 7 to 8.
			stream.addKeyBytes(new byte[] {5, 6, (byte) (n == 2 ? 8 : 7)}, 3);
			outputs[n] = new byte[70];
			stream.fillRandom(outputs[n], 3);
			stream.fillRandom(outputs[n], 35);
		}
		assertArrayEquals(outputs[0], outputs[1]);
		assertFalse(Arrays.equals(outputs[0], outputs[2]));
		// Bytes 0-2 and 67-69 lie outside the two 32-byte writes at 3 and 35, so they must stay
		// zero.
		assertEquals(0, outputs[0][0] | outputs[0][1] | outputs[0][2] | outputs[0][67] | outputs[0][68] | outputs[0][69]);
		assertFalse(Arrays.equals(Arrays.copyOfRange(outputs[0], 3, 35), Arrays.copyOfRange(outputs[0], 35, 67)));
	}
}
