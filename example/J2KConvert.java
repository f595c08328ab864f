/*
 * Converts between image files and J2K codestreams with pooled coders, choosing the direction from
 * the input name: `encode` reads an image with ImageIO, picks a one-component gray or
 * three-component 8-bit RGB layout, hands the samples to an encoder and writes the trimmed
 * codestream. `decode` reads the header, then the pixels, and rebuilds a gray or RGB PNG. Both
 * print the coder's settings through `print`, release their coder back to the pool and return a
 * negative code on failure, which `main` turns into exit status 1.
 */
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.lanroLia.LanroLiaJavaCoder;
import org.lanroLia.LanroLiaJavaDecoder;
import org.lanroLia.LanroLiaJavaEncoder;
import org.lanroLia.LanroLiaJavaInstanceManager;

/**
 * Example: converts an image file to a lossless J2K codestream (in.png out.j2k), or a J2K codestream
 * to a PNG (in.j2k out.png). Run it after `mvn test` with
 * java -cp target/classes -Djava.library.path=target example/J2KConvert.java in.png out.j2k
 */
public class J2KConvert {

	public static void main(String[] args) throws Exception {
		// Only inputs ending in ".j2k" are decoded; every other name is treated as an image to
		// encode.
		long code = args[0].endsWith(".j2k") ? decode(args[0], args[1]) : encode(args[0], args[1]);
		if (code < 0) {
			System.out.println("error code " + code);
			System.exit(1);
		}
	}

	/**
	 * @return the codestream's length, or a negative code
	 */
	private static long encode(String in, String out) throws Exception {
		BufferedImage image = ImageIO.read(new File(in));
		int width = image.getWidth();
		int height = image.getHeight();
		// Gray needs a gray color space, a single band and 8 or 16 bits; anything else, such as a
		// palette PNG, takes the 3 x 8-bit path through getRGB.
		int bits = image.getColorModel().getPixelSize();
		boolean isGray = (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY)
				&& (image.getRaster().getNumBands() == 1) && (bits == 8 || bits == 16);
		LanroLiaJavaEncoder encoder = LanroLiaJavaInstanceManager.getEncoderInstance();
		encoder.setWidth(width);
		encoder.setHeight(height);
		encoder.setNofComponents(isGray ? 1 : 3);
		encoder.setBitsPerComponent(isGray ? bits : 8);
		if (isGray) {
			// Both arrays are filled, but only the one matching the bit depth reaches the encoder
			// and the other is set to null; the casts keep the low bits, so the 16-bit sample
			// 65535 becomes the short -1.
			int[] samples = image.getRaster().getPixels(0, 0, width, height, (int[]) null);
			byte[] image8 = new byte[samples.length];
			short[] image16 = new short[samples.length];
			for (int i = 0; i < samples.length; i++) {
				image8[i] = (byte) samples[i];
				image16[i] = (short) samples[i];
			}
			encoder.setImage8(bits == 8 ? image8 : null);
			encoder.setImage16(bits == 16 ? image16 : null);
		} else {
			encoder.setImage24(image.getRGB(0, 0, width, height, null, 0, width));
		}
		int code = encoder.encodeImageToJ2K();
		// On failure the negative code stands in for the length, so one value drives printing,
		// writing and the return.
		long length = (code < 0) ? code : encoder.getCompressedStreamLength();
		print(encoder, length);
		if (length >= 0) {
			// Only the first length bytes of the encoder's buffer are written.
			Files.write(Paths.get(out), Arrays.copyOf(encoder.getCompressedStream(), (int) length));
		}
		LanroLiaJavaInstanceManager.releaseCoderInstance(encoder);
		return length;
	}

	/**
	 * @return 0, or a negative code
	 */
	private static long decode(String in, String out) throws Exception {
		LanroLiaJavaDecoder decoder = LanroLiaJavaInstanceManager.getDecoderInstance();
		decoder.setCompressedStream(Files.readAllBytes(Paths.get(in)));
		int code = decoder.decodeJ2KHeader();
		if (code == 0) {
			// Pixels are decoded only after the header succeeds; otherwise code keeps the header's
			// negative value.
			code = decoder.decodeJ2KtoImage();
		}
		// Printed even on failure, so the user still sees whatever the header reported.
		print(decoder, decoder.getCompressedStreamLength());
		int width = decoder.getWidth();
		int height = decoder.getHeight();
		boolean is24 = (decoder.getNofComponents() == 3);
		// Any depth above 8 is read from the 16-bit buffer and stored as a 16-bit gray PNG.
		boolean is16 = (decoder.getBitsPerComponent() > 8);
		if (code == 0 && is24) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, decoder.getImage24(), 0, width);
			ImageIO.write(image, "png", new File(out));
		} else if (code == 0) {
			BufferedImage image = new BufferedImage(width, height,
					is16 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
			int[] samples = new int[width * height];
			for (int i = 0; i < samples.length; i++) {
				// Masking undoes Java's signed types: the short -1 becomes 65535 and the byte -1
				// becomes 255.
				samples[i] = is16 ? decoder.getImage16()[i] & 0xffff : decoder.getImage8()[i] & 0xff;
			}
			image.getRaster().setPixels(0, 0, width, height, samples);
			ImageIO.write(image, "png", new File(out));
		}
		LanroLiaJavaInstanceManager.releaseCoderInstance(decoder);
		return code;
	}

	private static void print(LanroLiaJavaCoder coder, long length) {
		System.out.println(coder.getWidth() + " x " + coder.getHeight() + ", " + coder.getNofComponents()
				+ " component(s) of " + coder.getBitsPerComponent() + " bits, signed " + coder.isSignedData()
				+ ", stream length " + length);
	}
}
