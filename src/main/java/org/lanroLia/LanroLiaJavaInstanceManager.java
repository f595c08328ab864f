/*
 * Pools encoders and decoders in two static lists, handing out an instance whose used flag is
 * false or else creating and registering a new one, and taking instances back by clearing that
 * flag. All public methods are synchronized on the class, so finding an idle instance and claiming
 * it with setUsed(true) happen as one step. Nothing is ever removed from the lists, so the counts
 * report how many instances were ever created.
 */
package org.lanroLia;

import java.util.ArrayList;
import java.util.List;

public class LanroLiaJavaInstanceManager {

	private static List<LanroLiaJavaEncoder> encoderInstanceList = new ArrayList<LanroLiaJavaEncoder>();
	private static List<LanroLiaJavaDecoder> decoderInstanceList = new ArrayList<LanroLiaJavaDecoder>();

	/**
	 * @return a reference to an instance of LanroLiaJavaEncoder
	 */
	public static synchronized LanroLiaJavaEncoder getEncoderInstance() {
		for (LanroLiaJavaEncoder encoder : encoderInstanceList) {
			if (encoder != null && !encoder.isUsed()) {
				encoder.setUsed(true);
				return encoder;
			}

		}
		// Reached only when every listed encoder is in use, so the pool grows by one.
		LanroLiaJavaEncoder encoder = new LanroLiaJavaEncoder();
		encoder.setUsed(true);
		encoderInstanceList.add(encoder);
		return encoder;

	}

	/**
	 * @return number of created instances
	 */
	public static synchronized int getEncoderInstanceCount() {
		return encoderInstanceList.size();
	}

	/**
	 * @return a reference to an instance of LanroLiaJavaDecoder
	 */
	public static synchronized LanroLiaJavaDecoder getDecoderInstance() {
		for (LanroLiaJavaDecoder decoder : decoderInstanceList) {
			if (decoder != null && !decoder.isUsed()) {
				decoder.setUsed(true);
				return decoder;
			}
		}

		LanroLiaJavaDecoder decoder = new LanroLiaJavaDecoder();
		decoder.setUsed(true);
		decoderInstanceList.add(decoder);
		return decoder;
	}

	/**
	 * @return number of created instances
	 */
	public static synchronized int getDecoderInstanceCount() {
		return decoderInstanceList.size();
	}

	public static synchronized void releaseCoderInstance(LanroLiaJavaCoder coder) {
		if (coder == null)
			return;
		if (coder instanceof LanroLiaJavaEncoder)
			releaseEncoderInstance((LanroLiaJavaEncoder) coder);
		else {
			if (coder instanceof LanroLiaJavaDecoder)
				releaseDecoderInstance((LanroLiaJavaDecoder) coder);
		}
		// Runs even for a coder not found in either list, so any subclass instance is still marked
		// unused.
		coder.setUsed(false);
	}

	private static synchronized void releaseDecoderInstance(LanroLiaJavaDecoder decoder) {
		// indexOf compares with equals, which these classes do not override, so only the same
		// object matches.
		int index = decoderInstanceList.indexOf(decoder);
		if (index >= 0) {
			decoderInstanceList.get(index).setUsed(false);
		}
	}

	private static synchronized void releaseEncoderInstance(LanroLiaJavaEncoder encoder) {
		int index = encoderInstanceList.indexOf(encoder);
		if (index >= 0) {
			encoderInstanceList.get(index).setUsed(false);
		}
	}

	private LanroLiaJavaInstanceManager() {
		throw new UnsupportedOperationException("Constructor is private");
	}

}
