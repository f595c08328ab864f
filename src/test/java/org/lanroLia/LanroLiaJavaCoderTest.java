/*
 * Drives the J2K encoder and decoder through the instance pool. `encoder` takes and configures a
 * coder, `encode` runs it, copies the codestream and releases it, and `header` and `decode` take a
 * decoder that each test must release. The tests cover pool reuse, exact lossless round trips,
 * lossy layers, skipped resolutions, the negative error codes and reset behaviour. The last test
 * launches the example program as a separate process and compares the PNG it writes with the
 * input.
 */
package org.lanroLia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanroLiaJavaCoderTest {

	/**
	 * The fixed seed makes the data repeatable, but the generator is shared, so each test's values
	 * depend on which tests ran before it.
	 */
	private static final Random RANDOM = new Random(7);

	/**
	 * @return an encoder from the pool, set for the image
	 */
	private static LanroLiaJavaEncoder encoder(int width, int height, int nofComp, int bits, boolean signed) {
		LanroLiaJavaEncoder encoder = LanroLiaJavaInstanceManager.getEncoderInstance();
		// Pooled coders can keep settings from an earlier user, so each one is reset before it is
		// configured.
		encoder.resetAll();
		encoder.setWidth(width);
		encoder.setHeight(height);
		encoder.setNofComponents(nofComp);
		encoder.setBitsPerComponent(bits);
		encoder.setSignedData(signed);
		return encoder;
	}

	/**
	 * @return the codestream that the encoder wrote; the encoder is released
	 */
	private static byte[] encode(LanroLiaJavaEncoder encoder) {
		assertEquals(0, encoder.encodeImageToJ2K());
		long length = encoder.getCompressedStreamLength();
		assertTrue(length > 0, "stream length " + length);
		// The bytes are copied before release, because once released the coder, and the buffer it
		// holds, can be handed to the next caller.
		byte[] stream = Arrays.copyOf(encoder.getCompressedStream(), (int) length);
		LanroLiaJavaInstanceManager.releaseCoderInstance(encoder);
		return stream;
	}

	/**
	 * @return a decoder from the pool that has read the header of the stream
	 */
	private static LanroLiaJavaDecoder header(byte[] stream, int skippedResolutions, int maxLayers) {
		LanroLiaJavaDecoder decoder = LanroLiaJavaInstanceManager.getDecoderInstance();
		decoder.resetAll();
		decoder.setCompressedStream(stream);
		decoder.setSkippedResolutions(skippedResolutions);
		decoder.setMaxDecodedLayers(maxLayers);
		assertEquals(0, decoder.decodeJ2KHeader());
		return decoder;
	}

	/**
	 * @return a decoder from the pool that has decoded the whole stream
	 */
	private static LanroLiaJavaDecoder decode(byte[] stream, int skippedResolutions, int maxLayers) {
		LanroLiaJavaDecoder decoder = header(stream, skippedResolutions, maxLayers);
		assertEquals(0, decoder.decodeJ2KtoImage());
		// A complete decode must report the whole input as consumed.
		assertEquals(stream.length, decoder.getCompressedStreamLength());
		return decoder;
	}

	/**
	 * @return a gradient with some noise, so that lossy encoding loses something
	 */
	private static byte[] gradient(int width, int height) {
		byte[] image = new byte[width * height];
		for (int i = 0; i < image.length; i++) {
			// The value is x * 3 + y + noise in [0, 20), wrapped to a byte; for width 64 and i =
			// 65, x = 1 and y = 1, giving 4 to 23.
			image[i] = (byte) (i % width * 3 + i / width + RANDOM.nextInt(20));
		}
		return image;
	}

	/**
	 * takes coders until the pool creates one, so that all are in use, then releases one and takes
	 * it again
	 */
	private static void checkPool(Supplier<LanroLiaJavaCoder> get, IntSupplier count) {
		// Coders are taken until the pool's count grows by one, which shows every earlier coder
		// was in use; each one must be marked used and none may repeat.
		int created = count.getAsInt();
		List<LanroLiaJavaCoder> taken = new ArrayList<LanroLiaJavaCoder>();
		do {
			taken.add(get.get());
			assertTrue(taken.get(taken.size() - 1).isUsed());
		} while (count.getAsInt() == created);
		assertEquals(created + 1, count.getAsInt());
		assertEquals(taken.size(), new HashSet<LanroLiaJavaCoder>(taken).size());
		LanroLiaJavaInstanceManager.releaseCoderInstance(taken.get(0));
		// After a release the pool must return that same instance rather than create a new one, so
		// the count stays at created + 1.
		assertSame(taken.get(0), get.get());
		assertEquals(created + 1, count.getAsInt());
		// Every coder is released, including the first one, which was taken again above.
		taken.forEach(LanroLiaJavaInstanceManager::releaseCoderInstance);
	}

	@Test
	void poolHandsOutReusesAndCountsCoders() {
		checkPool(LanroLiaJavaInstanceManager::getEncoderInstance, LanroLiaJavaInstanceManager::getEncoderInstanceCount);
		checkPool(LanroLiaJavaInstanceManager::getDecoderInstance, LanroLiaJavaInstanceManager::getDecoderInstanceCount);
	}

	@Test
	void losslessRoundTripsGiveBackTheInput() {
		byte[] gray = new byte[45 * 33];
		RANDOM.nextBytes(gray);
		LanroLiaJavaEncoder encoder = encoder(45, 33, 1, 8, false);
		encoder.setImage8(gray);
		LanroLiaJavaDecoder decoder = decode(encode(encoder), 0, 0);
		assertArrayEquals(gray, decoder.getImage8());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);

		short[] signed12 = new short[40 * 36];
		for (int i = 0; i < signed12.length; i++) {
			// The values span [-2048, 2047], the full range of signed 12-bit samples.
			signed12[i] = (short) (RANDOM.nextInt(4096) - 2048);
		}
		encoder = encoder(40, 36, 1, 12, true);
		encoder.setImage16(signed12);
		// Only the header is read here, so the getters below reflect the header before any pixels
		// are decoded.
		decoder = header(encode(encoder), 0, 0);
		assertEquals(40, decoder.getWidth());
		assertEquals(36, decoder.getHeight());
		assertEquals(1, decoder.getNofComponents());
		assertEquals(12, decoder.getBitsPerComponent());
		assertTrue(decoder.isSignedData());
		assertEquals(0, decoder.decodeJ2KtoImage());
		assertArrayEquals(signed12, decoder.getImage16());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);

		int[] rgb = new int[32 * 33];
		for (int i = 0; i < rgb.length; i++) {
			// Values stay below 0x1000000, so the top byte is zero and the packed RGB ints must
			// come back identical.
			rgb[i] = RANDOM.nextInt(0x1000000);
		}
		encoder = encoder(32, 33, 3, 8, false);
		encoder.setImage24(rgb);
		decoder = decode(encode(encoder), 0, 0);
		assertEquals(3, decoder.getNofComponents());
		assertArrayEquals(rgb, decoder.getImage24());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
	}

	@Test
	void codestreamLongerThanTheBufferGetsANewArray() {
		byte[] tiny = { 1, 2, 3, 4 };
		LanroLiaJavaEncoder encoder = encoder(2, 2, 1, 8, false);
		encoder.setImage8(tiny);
		encoder.setNofResolutions(1);
		// Even a 2 x 2 image with one resolution yields a stream longer than its 4 pixel bytes,
		// and the pixels still round-trip exactly.
		LanroLiaJavaDecoder decoder = decode(encode(encoder), 0, 0);
		assertTrue(decoder.getCompressedStream().length > tiny.length);
		assertArrayEquals(tiny, decoder.getImage8());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
	}

	@Test
	void lossyLayersAreSmallerAndDecodeToLessDetail() {
		byte[] image = gradient(64, 64);
		LanroLiaJavaEncoder encoder = encoder(64, 64, 1, 8, false);
		encoder.setImage8(image);
		int lossless = encode(encoder).length;

		encoder = encoder(64, 64, 1, 8, false);
		encoder.setImage8(image);
		encoder.setLossyEncoding(true);
		// Two quality layers are requested; every full decode in these tests passes 0 for all
		// layers, while a limit of 1 keeps only the first layer, so its pixels differ.
		encoder.setRatioLayers(new float[] { 40, 10 });
		byte[] lossy = encode(encoder);
		assertTrue(lossy.length < lossless, lossy.length + " < " + lossless);

		LanroLiaJavaDecoder allLayers = decode(lossy, 0, 0);
		LanroLiaJavaDecoder oneLayer = decode(lossy, 0, 1);
		assertFalse(Arrays.equals(allLayers.getImage8(), oneLayer.getImage8()));
		LanroLiaJavaInstanceManager.releaseCoderInstance(allLayers);
		LanroLiaJavaInstanceManager.releaseCoderInstance(oneLayer);
	}

	@Test
	void skippedResolutionHalvesHeaderAndImage() {
		LanroLiaJavaEncoder encoder = encoder(64, 48, 1, 8, false);
		encoder.setImage8(gradient(64, 48));
		byte[] stream = encode(encoder);
		// Skipping one resolution halves each side, from 64 x 48 to 32 x 24, and the header
		// already reports the reduced size.
		LanroLiaJavaDecoder decoder = header(stream, 1, 0);
		assertEquals(32, decoder.getWidth());
		assertEquals(24, decoder.getHeight());
		assertEquals(0, decoder.decodeJ2KtoImage());
		assertEquals(32 * 24, decoder.getImage8().length);
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
	}

	@Test
	void invalidSettingsAndStreamsGiveNegativeCodes() {
		LanroLiaJavaEncoder encoder = encoder(8, 8, 2, 8, false);
		// Two components are rejected with -188, and the length getter repeats the same code.
		assertEquals(-188, encoder.encodeImageToJ2K());
		assertEquals(-188, encoder.getCompressedStreamLength());
		LanroLiaJavaInstanceManager.releaseCoderInstance(encoder);
		encoder = encoder(8, 8, 1, 8, false);
		encoder.setImage8(new byte[64]);
		encoder.setLossyEncoding(true);
		// Lossy encoding with no ratio layers set is rejected with the same code.
		assertEquals(-188, encoder.encodeImageToJ2K());
		encoder.setLossyEncoding(false);
		encoder.setNofResolutions(6);
		// Six resolutions on an 8 x 8 image still return 0 from the encode call, so the failure
		// appears only as a negative stream length.
		assertEquals(0, encoder.encodeImageToJ2K());
		assertTrue(encoder.getCompressedStreamLength() < 0, "more resolutions than 8 x 8 allows");
		encoder.setImage8(null);
		encoder.setNofResolutions(2);
		encoder.encodeImageToJ2K();
		assertTrue(encoder.getCompressedStreamLength() < 0, "no image buffer");
		encoder.setWidth(0);
		encoder.setImage8(new byte[0]);
		encoder.encodeImageToJ2K();
		assertTrue(encoder.getCompressedStreamLength() < 0, "empty image");
		LanroLiaJavaInstanceManager.releaseCoderInstance(encoder);

		LanroLiaJavaDecoder decoder = LanroLiaJavaInstanceManager.getDecoderInstance();
		decoder.resetAll();
		// Decoding pixels before any header gives -288.
		assertEquals(-288, decoder.decodeJ2KtoImage());
		assertTrue(decoder.decodeJ2KHeader() < 0, "no stream");
		decoder.setCompressedStream(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		int code = decoder.decodeJ2KHeader();
		assertTrue(code < 0, "garbage");
		// On a failed header the length getter reports the error code instead of a length.
		assertEquals(code, decoder.getCompressedStreamLength());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);

		encoder = encoder(8, 8, 1, 8, false);
		encoder.setImage8(gradient(8, 8));
		encoder.setNofResolutions(2);
		decoder = header(encode(encoder), 0, 0);
		// Setting 10 bits after the header no longer matches the stream; the failed decode leaves
		// a zero-filled 64-sample 16-bit buffer.
		decoder.setBitsPerComponent(10);
		assertTrue(decoder.decodeJ2KtoImage() < 0, "stream does not match the settings");
		assertArrayEquals(new short[64], decoder.getImage16());
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
	}

	@Test
	void resetGivesBackANewCodersStateAndKeepsBuffersWhenAsked() {
		// Signed data is switched on so that resetAll can be seen clearing it.
		LanroLiaJavaEncoder encoder = encoder(8, 8, 1, 8, true);
		encoder.setImage8(gradient(8, 8));
		encoder.setNofResolutions(2);
		byte[] stream = encode(encoder);
		encoder.resetAll();
		assertEquals(-1, encoder.getWidth());
		assertEquals(-1, encoder.getHeight());
		assertEquals(-1, encoder.getNofComponents());
		assertEquals(-1, encoder.getBitsPerComponent());
		assertFalse(encoder.isSignedData());
		assertNull(encoder.getImage8());
		assertNull(encoder.getCompressedStream());
		assertEquals(-1, encoder.getCompressedStreamLength());
		assertFalse(encoder.isLossyEncoding());

		LanroLiaJavaDecoder decoder = decode(stream, 0, 0);
		byte[] image = decoder.getImage8();
		// resetSkipAllocated clears the settings but keeps the image array; zero-filling it and
		// decoding again proves the decoder writes into that same array.
		decoder.resetSkipAllocated();
		assertFalse(decoder.isSignedData());
		assertEquals(-1, decoder.getCompressedStreamLength());
		assertSame(image, decoder.getImage8());
		Arrays.fill(image, (byte) 0);
		decoder.setCompressedStream(stream);
		assertEquals(0, decoder.decodeJ2KHeader());
		assertEquals(0, decoder.decodeJ2KtoImage());
		assertSame(image, decoder.getImage8());
		assertFalse(Arrays.equals(new byte[64], image));
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
	}

	/**
	 * @return the exit code of the example program, started as the README starts it
	 */
	private static int runExample(Path in, Path out) throws Exception {
		// The JVM running the tests launches the example as a single source file, exactly as the
		// example's comment describes; its output is discarded and only the exit code is checked.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", "target/classes", "-Djava.library.path=target",
				"example/J2KConvert.java", in.toString(), out.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	void exampleConvertsPngToJ2kAndBack(@TempDir Path dir) throws Exception {
		BufferedImage gray16 = new BufferedImage(40, 32, BufferedImage.TYPE_USHORT_GRAY);
		// Random samples over the full 0 to 65535 range exercise the 16-bit gray lossless path.
		int[] samples = RANDOM.ints(40 * 32, 0, 65536).toArray();
		gray16.getRaster().setPixels(0, 0, 40, 32, samples);
		ImageIO.write(gray16, "png", dir.resolve("in.png").toFile());
		assertEquals(0, runExample(dir.resolve("in.png"), dir.resolve("out.j2k")));
		assertEquals(0, runExample(dir.resolve("out.j2k"), dir.resolve("out.png")));
		BufferedImage back = ImageIO.read(dir.resolve("out.png").toFile());
		assertArrayEquals(samples, back.getRaster().getPixels(0, 0, 40, 32, (int[]) null));
		// A PNG renamed to .j2k is sent down the decode path, where the header fails and the
		// example exits with 1.
		Path notJ2k = Files.copy(dir.resolve("in.png"), dir.resolve("bad.j2k"));
		assertEquals(1, runExample(notJ2k, dir.resolve("bad.png")));
	}
}
