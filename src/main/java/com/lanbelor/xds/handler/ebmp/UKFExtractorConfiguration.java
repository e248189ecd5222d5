/*
 * Holds the settings UKFExtractor reads: public setters for callers, package-private getters for
 * the extractor, and defaults that apply until a setter is called.
 */
package com.lanbelor.xds.handler.ebmp;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** How the UKF extractor looks for DataMatrix codes in a PDF. */
public class UKFExtractorConfiguration {

	/**
	 * The defaults are a 5-pixel white border, rendering at 600 ppi as a fallback, ISO-8859-1
	 * content, and no Ghostscript, so PDFBox does the rendering.
	 */
	private boolean addQuietZone = true;
	private int quietZoneLength = 5;
	private int conversionPPI = 600;
	private boolean convertToImageIfNoResultFound = true;
	private Charset contentCharset = StandardCharsets.ISO_8859_1;
	/**
	 * Null means pages are rendered by PDFBox; a non-null file is run as an external process.
	 */
	private File gsExecFile;

	/** whether a white border is put around the images of the PDF before they are decoded */
	public void setAddQuietZone(boolean addQuietZone) {
		this.addQuietZone = addQuietZone;
	}

	/** the width of that border in pixels */
	public void setQuietZoneLength(int quietZoneLength) {
		this.quietZoneLength = quietZoneLength;
	}

	/** the resolution pages are rendered with */
	public void setConversionPPI(int conversionPPI) {
		// This also sets the size of rendered pages, since pixels per side equal inches times ppi;
		// halving it quarters the pixel count.
		this.conversionPPI = conversionPPI;
	}

	/** whether the pages are rendered and decoded when the PDF's images hold no code */
	public void setConvertToImageIfNoResultFound(boolean convertToImageIfNoResultFound) {
		this.convertToImageIfNoResultFound = convertToImageIfNoResultFound;
	}

	/** the charset of the codes' content */
	public void setContentCharset(Charset contentCharset) {
		// The same charset serves as ZXing's decoding hint and for turning decoded text back into
		// bytes, so both steps agree.
		this.contentCharset = contentCharset;
	}

	/** Ghostscript, when the pages are to be rendered by it instead of PDFBox */
	public void setGsExecFile(File gsExecFile) {
		this.gsExecFile = gsExecFile;
	}

	boolean isAddQuietZone() {
		return addQuietZone;
	}

	int getQuietZoneLength() {
		return quietZoneLength;
	}

	int getConversionPPI() {
		return conversionPPI;
	}

	boolean isConvertToImageIfNoResultFound() {
		return convertToImageIfNoResultFound;
	}

	Charset getContentCharset() {
		return contentCharset;
	}

	File getGsExecFile() {
		return gsExecFile;
	}
}
