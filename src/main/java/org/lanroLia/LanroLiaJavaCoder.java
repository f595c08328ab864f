package org.lanroLia;

/**
 * Shared state of encoder and decoder: image settings, pixel buffers and the compressed stream. -1
 * marks a setting as unset, and areSettingsValid rejects a negative width or height.
 */
public abstract class LanroLiaJavaCoder {
	static {
		System.loadLibrary("lanroLia");
	}

	// flag to say if instance are used
	private boolean isUsed = false;

	// parameters for image specification
	protected int width = -1;
	protected int height = -1;
	protected boolean isSignedData = false;
	protected int bitsPerComp = -1;
	protected int nofComp = -1;

	// buffers with image data
	protected byte[] image8 = null;
	protected short[] image16 = null;
	protected int[] image24 = null;

	// buffer with compressed io
	protected byte[] compressedStream = null;
	/**
	 * Stays -1 until a coding call sets it, and is -1 again after a reset; it may also hold a
	 * negative error code instead of a length.
	 */
	protected long compressedStreamLength = -1;

	// only subclasses and classes in same package may instantiate
	protected LanroLiaJavaCoder() {
	}


	/**
	 * After synchronized call, others threads will wait for setting used=true
	 * before accessing instance when threads are possibly getting instance
	 * 
	 * @return is instance used ?
	 */
	public synchronized boolean isUsed() {
		// The flag is only read and written under this instance's lock, so a value set by one
		// thread is seen by the next.
		return this.isUsed;
	}

	/**
	 * After synchronized call, others threads will wait for setting used=true
	 * before accessing instance when threads are possibly getting instance
	 * 
	 * @param isUsed
	 */
	public synchronized void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}


	/**
	 * @return width of image
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width of image
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return height of image
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height of image
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return true if data are signed
	 */
	public boolean isSignedData() {
		return isSignedData;
	}

	/**
	 * @param isSignedData // true if data are signed
	 */
	public void setSignedData(boolean isSignedData) {
		this.isSignedData = isSignedData;
	}

	/**
	 * @return number of components in image (can be 1 or 3)
	 */
	public int getNofComponents() {
		return nofComp;
	}

	/**
	 * @param nofComp // number of components in image (can be 1 or 3)
	 */
	public void setNofComponents(int nofComp) {
		this.nofComp = nofComp;
	}

	/**
	 * @return number of bits per component in image (can be 1-16)
	 */
	public int getBitsPerComponent() {
		return bitsPerComp;
	}

	/**
	 * @param bitsPerComp // number of bits per component in image (can be 1-16)
	 */
	public void setBitsPerComponent(int bitsPerComp) {
		this.bitsPerComp = bitsPerComp;
	}

	/**
	 * @return array with data if number of components = 1 and bitsPerComp <= 8
	 */
	public byte[] getImage8() {
		return image8;
	}

	/**
	 * @return array with data if number of components = 1 and bitsPerComp <= 16
	 *         and > 8
	 */
	public short[] getImage16() {
		return image16;
	}

	/**
	 * @return array with data if number of components = 3 and bitsPerComp == 8
	 */
	public int[] getImage24() {
		return image24;
	}

	/**
	 * @param image8 buffer
	 */
	public void setImage8(byte[] image8) {
		this.image8 = image8;
	}

	/**
	 * @param image16 buffer
	 */
	public void setImage16(short[] image16) {
		this.image16 = image16;
	}

	/**
	 * @param image24 buffer
	 */
	public void setImage24(int[] image24) {
		this.image24 = image24;
	}

	/**
	 * @return compressed JPEG2000 stream
	 */
	public byte[] getCompressedStream() {
		return compressedStream;
	}

	/**
	 * @param compressedStream JPEG2000 stream
	 */
	public void setCompressedStream(byte[] compressedStream) {
		this.compressedStream = compressedStream;
	}

	/**
	 * @return length of stream (can be length of compressedStream used for
	 *         decoding, negative error code or length of encoded data)
	 */
	public long getCompressedStreamLength() {
		return compressedStreamLength;
	}

	/**
	 * reset all image parameters
	 */
	protected void resetImageParameters() {
		this.width = -1;
		this.height = -1;
		this.isSignedData = false;

		this.nofComp = -1;
		this.bitsPerComp = -1;
	}

	/**
	 * reset all coder parameters (decoder AND encoder)
	 */
	protected abstract void resetCoderParameters();

	/**
	 * reset image buffers (decoder AND encoder)
	 */
	protected void resetImageData() {
		this.image8 = null;
		this.image16 = null;
		this.image24 = null;
	}

	/**
	 * reset stream buffers (decoder AND encoder)
	 */
	protected void resetStreamData() {
		this.compressedStream = null;
		this.compressedStreamLength = -1;
	}

	/**
	 * @return width * height * components * bits per component
	 */
	public int getNeededMemory() {
		// Worked example: 100 x 50 x 3 x 8 = 120000.
		return this.width * this.height * this.nofComp * this.bitsPerComp;
	}

	/**
	 * @return if settings are correctly set
	 */
	protected boolean areSettingsValid() {
		boolean isHeightOK = (height >= 0);
		boolean isWidthOK = (width >= 0);
		boolean isComponentsOK = (nofComp == 1 || nofComp == 3);
		// Starts false; only two shapes are accepted: one component of 1 to 16 bits, or three
		// components of exactly 8 bits. A width or height of 0 passes.
		boolean isDataSpecificationOK = false;

		if (nofComp == 1 && (bitsPerComp > 0) && (bitsPerComp <= 16)) {
			isDataSpecificationOK = true;
		}

		else if (nofComp == 3 && bitsPerComp == 8)
			isDataSpecificationOK = true;

		boolean ok = isHeightOK && isWidthOK && isComponentsOK && isDataSpecificationOK;

		return ok;
	}

	/**
	 * Subclasses may override this to see the allocation messages.
	 */
	protected void logMessage(String message) {
		// messages are discarded
	}

	protected void logError(String message) {
		System.err.println("ERR: " + message);
	}

}
