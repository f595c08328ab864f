package org.lanroLia;

/**
 * Encoding options default to 6 resolutions and lossless mode.
 */
public class LanroLiaJavaEncoder extends LanroLiaJavaCoder {

	/** number of used Resolutions */
	private int nofResolutions = 6;

	/** flag to say if lossy encoding should take place at encoding */
	private boolean isLossyEncoding = false;

	/** ratio for lossy encoding -> ignored for lossless */
	private float[] ratioLayers = null;

	/**
	 * constructor is hidden as it should instantiated by the
	 * LanroLiaJavaInstanceManager
	 */
	protected LanroLiaJavaEncoder() {
	}

	private void allocateStreamBufferIfNeeded() {
		// Depths below 8 bits get a full byte. E.g. 100 x 100, 12 bits, 1 component gives 100 *
		// 100 * 12 / 8 * 1 = 15000 bytes; the multiplication happens before the division.
		int bytesPerComp = (bitsPerComp >= 8 ? bitsPerComp : 8);
		if (compressedStream == null || compressedStream.length != width * height * bytesPerComp / 8 * nofComp) {
			compressedStream = new byte[width * height * bytesPerComp / 8 * nofComp];
		}
	}

	/**
	 * encode current image stored in image buffer to compressed stream; the
	 * result of the encoding is stored in compressedStreamLength
	 * 
	 * @return 0, or -188 if settings are invalid
	 */
	public int encodeImageToJ2K() {
		if (!areSettingsValid()) {
			// Stored as well, so getCompressedStreamLength also reports the failure.
			compressedStreamLength = -188;
			return -188;
		}

		allocateStreamBufferIfNeeded();
		// The native result goes only into compressedStreamLength; the method returns 0 whenever
		// settings were valid.
		compressedStreamLength = internalEncodeImageToJ2K(null);

		return 0;
	}

	/**
	 * @param options options defining how to encode
	 * @return result of the native encoding
	 */
	private native long internalEncodeImageToJ2K(String[] options);

	/**
	 * @param isLossyEncoding boolean
	 */
	public void setLossyEncoding(boolean isLossyEncoding) {
		this.isLossyEncoding = isLossyEncoding;
	}

	/**
	 * @return boolean is lossy encoding default is false
	 */
	public boolean isLossyEncoding() {
		return this.isLossyEncoding;
	}

	/**
	 * set number of Resolutions to be used, default is 6
	 * 
	 * @param nofResolutions int value
	 */
	public void setNofResolutions(int nofResolutions) {
		this.nofResolutions = nofResolutions;
	}

	/**
	 * ratios used for Quality Layer encoding; lossy encoding needs at least
	 * 1 layer
	 * 
	 * @return float[]
	 */
	public float[] getRatioLayers() {
		return ratioLayers;
	}

	/**
	 * specify which ratios be used for Quality Layer encoding; lossy encoding
	 * needs at least 1 layer
	 * 
	 * @param ratioLayers float[]
	 */
	public void setRatioLayers(float[] ratioLayers) {
		this.ratioLayers = ratioLayers;
	}

	@Override
	protected void resetCoderParameters() {
		resetEncoderParameters();
	}

	private void resetEncoderParameters() {
		this.nofResolutions = 6;
		this.isLossyEncoding = false;
		this.ratioLayers = null;
	}

	/**
	 * reset image parameters, image buffers, encoder parameters and stream data
	 */
	public void resetAll() {
		resetImageParameters();
		resetImageData();
		resetEncoderParameters();
		resetStreamData();
	}

	@Override
	protected boolean areSettingsValid() {
		boolean isImageSpecificationOK = super.areSettingsValid();
		boolean correctResolutions = (nofResolutions >= 0 && nofResolutions <= 32);
		boolean correctRatio = false;
		// Lossy mode needs 1 to 32 ratios; lossless mode accepts any ratioLayers, including null.
		if (isLossyEncoding && (ratioLayers != null && ratioLayers.length > 0)
				&& ratioLayers.length <= 32) {
			correctRatio = true;
		} else {
			if (!isLossyEncoding)
				correctRatio = true;
		}

		return isImageSpecificationOK && correctResolutions && correctRatio;
	}

}
