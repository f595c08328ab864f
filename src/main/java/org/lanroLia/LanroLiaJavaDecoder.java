package org.lanroLia;

/**
 * Buffers persist between calls and are reused when their size already matches width * height, so
 * a pooled decoder keeps its memory across images.
 */
public class LanroLiaJavaDecoder extends LanroLiaJavaCoder {

	/** flag to say that we will decode JPEG2000 header only */
	private boolean decodeOnlyHeader = false;

	/** number of skipped resolution */
	private int nofSkippedResolutions = 0;

	/** allowed quality Layer for decoding */
	private int maxDecodedLayers = 0;

	/**
	 * constructor is hidden as it should instantiated by the
	 * LanroLiaJavaInstanceManager
	 */
	protected LanroLiaJavaDecoder() {
	}

	/**
	 * One packed int per pixel, only for three 8-bit components; e.g. 640 x 480 needs 307200
	 * entries.
	 */
	private void allocate24BitArrayIfNeeded() throws Exception {
		boolean shouldAllocate24 = ((nofComp == 3) && (bitsPerComp == 8));
		boolean image24IsNull = (image24 == null);
		boolean hasWrongSize = (!image24IsNull && (image24.length != this.width * this.height));
		if (shouldAllocate24) {
			if (image24IsNull || hasWrongSize) {
				image24 = new int[width * height];
				logMessage("LanroLiaJavaDecoder.decompressImage: image24 length = " + image24.length + " ("
						+ width + " x " + height + ") ");
			}
		}

	}

	private void allocate16BitArrayIfNeeded() throws Exception {
		// One short per pixel for a single component of 9 to 16 bits.
		boolean shouldAllocate16 = ((nofComp == 1) && (bitsPerComp > 8) && (bitsPerComp <= 16));
		boolean image16IsNull = (image16 == null);
		boolean hasWrongSize = (!image16IsNull && (image16.length != this.width * this.height));

		if (shouldAllocate16) {
			if (image16IsNull || hasWrongSize) {
				image16 = new short[width * height];
				logMessage("LanroLiaJavaDecoder.decompressImage: image16 length = " + image16.length + " ("
						+ width + " x " + height + ") ");
			}
		}
	}

	private void allocate8BitArrayIfNeeded() throws Exception {
		// The lower bit bound is not checked here; decodeJ2KtoImage validates settings first,
		// which requires bitsPerComp > 0.
		boolean shouldAllocate8 = ((nofComp == 1) && (bitsPerComp <= 8));
		boolean image8IsNull = (image8 == null);
		boolean hasWrongSize = (!image8IsNull && (image8.length != this.width * this.height));

		if (shouldAllocate8) {
			if (image8IsNull || hasWrongSize) {
				image8 = new byte[width * height];
				logMessage("LanroLiaJavaDecoder.decompressImage: image8 length = " + image8.length + " ("
						+ width + " x " + height + ") ");
			}
		}
	}

	/**
	 * extract all JPEG2000 image settings (width, height, nofComponents ...)
	 * 
	 * using this method image data will be ignored and no image buffer will be
	 * allocated => should only be used if you want to have information about
	 * J2K stream BEFORE decompressing image data using method decodeJ2KtoImage()
	 * 
	 * @return error code (0 if everything is OK)
	 */
	public int decodeJ2KHeader() {
		decodeOnlyHeader = true;
		// No settings check or buffer allocation here, because per this method's contract the
		// header pass runs before the image settings are known.
		int returnCode = internalDecodeJ2KtoImage(null);
		// Header-only mode lasts for this call only.
		decodeOnlyHeader = false;

		return returnCode;
	}

	/**
	 * decode JPEG 2000 stream to image internal buffer
	 * 
	 * getting image data requires following steps
	 * 
	 * 1. Check if JPEG2000 settings (componentCount, bitsPerComponent,
	 * imageWidth, imageHeight, ...) are correct
	 * 
	 * 2. allocate correct image buffer
	 * 
	 * 3. actual JPEG2000 decoding
	 * 
	 * @return error code (0 if everything is OK)
	 */
	public int decodeJ2KtoImage() {
		decodeOnlyHeader = false;

		// Validation must come before allocation, since the allocators size arrays from width and
		// height. -288 is returned both for invalid settings and for an allocation failure.
		if (!areSettingsValid()) {
			return -288;
		}

		try {
			// For valid settings at most one of these allocates; the other buffers are left as
			// they were.
			allocate8BitArrayIfNeeded();
			allocate16BitArrayIfNeeded();
			allocate24BitArrayIfNeeded();
		} catch (Exception e) {
			return -288;
		}
		return internalDecodeJ2KtoImage(null);
	}

	/**
	 * decode J2K and store data in image buffers using JPEG2000 stream
	 * 
	 * @param options decoding options
	 * @return error code (0 if everything is OK)
	 */
	private native int internalDecodeJ2KtoImage(String[] options);

	/**
	 * set number of skipped resolutions at decoding time
	 * 
	 * @param nofSkippedResolutions nof skipped resolution
	 */
	public void setSkippedResolutions(int nofSkippedResolutions) {
		this.nofSkippedResolutions = nofSkippedResolutions;
	}

	/**
	 * @return number of skipped resolutions at decoding time
	 */
	public int getSkippedResultions() {
		return nofSkippedResolutions;
	}

	
	
	/**
	 *  set maximum number of Layers decoded.
	 *  This allows to decode only a qualitative part of the image.
	 *
	 * @param maxDecodedLayers
	 */
	public void setMaxDecodedLayers(int maxDecodedLayers) {
		this.maxDecodedLayers = maxDecodedLayers;
	}
	
	/**
	 *  get maximum number of Layers decoded.
	 *  This allows to decode only a qualitative part of the image.
	 *
	 * @return maximum number of decoded layer
	 */
	public int getMaxDecodedLayers() {
		return maxDecodedLayers;
	}
	


	

	@Override
	protected void resetCoderParameters() {
		resetDecoderParameters();
	}

	private void resetDecoderParameters() {
		this.decodeOnlyHeader = false;
		this.nofSkippedResolutions = 0;
		this.maxDecodedLayers = 0;
	}

	/**
	 * reset image parameters, image buffers, decoder parameters and stream data
	 */
	public void resetAll() {
		resetImageParameters();
		resetImageData();
		resetDecoderParameters();
		resetStreamData();
	}

	/**
	 * reset all everything but allocated image buffers
	 */
	public void resetSkipAllocated() {
		// Keeps image8, image16 and image24, so the next decode of the same size reuses them.
		resetImageParameters();
		resetDecoderParameters();
		resetStreamData();

	}

	@Override
	protected boolean areSettingsValid() {
		boolean isImageSpecificationOK = super.areSettingsValid();
		// Both options must lie in 0 to 32; 0 is the default for each.
		boolean correctResolutions = (nofSkippedResolutions >= 0 && nofSkippedResolutions <= 32);
		boolean correctLayers = (maxDecodedLayers >= 0 && maxDecodedLayers <= 32);
		return isImageSpecificationOK && correctResolutions && correctLayers;
	}

}
