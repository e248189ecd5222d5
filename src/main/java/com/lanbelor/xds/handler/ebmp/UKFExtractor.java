/*
 * scan loads the PDF once and decodes every embedded image on every page with ZXing's DataMatrix
 * reader. Only if that finds nothing and rendering is enabled does it render each page to a grey
 * image and decode those. Results are gathered as decoded text in a LinkedHashSet, so duplicates
 * collapse and first-seen order is kept; the text is then turned back into bytes in the configured
 * charset. Rendering runs either in-process with PDFBox or as an external Ghostscript process,
 * which works in a temporary directory that is removed afterwards.
 */
package com.lanbelor.xds.handler.ebmp;

import com.lanbelor.translog.log.msg.STL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

/**
 * Finds the medication-plan (UKF) DataMatrix codes of a PDF: first in the PDF's images, then, when none holds one and the
 * configuration allows it, in the pages rendered as images (by Ghostscript where the configuration names it, else by PDFBox).
 */
public class UKFExtractor {

	private final UKFExtractorConfiguration configuration;

	public UKFExtractor(UKFExtractorConfiguration configuration) {
		this.configuration = configuration;
	}

	/** the content of each distinct code, in the order found; fails when the PDF holds none */
	public List<byte[]> scan(byte[] pdf, STL stl) throws Exception {
		Set<String> found = new LinkedHashSet<>();
		try (PDDocument document = PDDocument.load(pdf)) {
			for (PDPage page : document.getPages()) {
				for (BufferedImage image : images(page.getResources())) {
					// The white border is added only to embedded images; rendered pages below are
					// decoded without it.
					found.addAll(decode(configuration.isAddQuietZone() ? withQuietZone(image) : image));
				}
			}
			stl.info(found.size() + " DataMatrix codes in the images of the PDF");
			// Rendering is a fallback: once any embedded image has held a code, pages are never
			// rendered, even if further codes are on a page but not in an image.
			if (found.isEmpty() && configuration.isConvertToImageIfNoResultFound()) {
				for (BufferedImage image : render(document, pdf, stl)) {
					found.addAll(decode(image));
				}
				stl.info(found.size() + " DataMatrix codes in the pages rendered at " + configuration.getConversionPPI() + " ppi");
			}
		}
		// Checked after the document has been closed; the caller gets an IllegalStateException,
		// never an empty list.
		if (found.isEmpty()) {
			throw new IllegalStateException("no DataMatrix code found in the PDF");
		}
		List<byte[]> ret = new ArrayList<>();
		for (String text : found) {
			// Decoding used the same charset as its hint, so text and bytes go through one
			// charset; with ISO-8859-1, each character in its range maps to one byte.
			ret.add(text.getBytes(configuration.getContentCharset()));
		}
		return ret;
	}

	/**
	 * Collects only image XObjects from the page's resources. Form XObjects are not opened, so
	 * images nested inside them are not scanned.
	 */
	private static List<BufferedImage> images(PDResources resources) throws Exception {
		List<BufferedImage> ret = new ArrayList<>();
		// A page without resources yields no images instead of failing.
		if (resources == null) {
			return ret;
		}
		for (COSName name : resources.getXObjectNames()) {
			PDXObject o = resources.getXObject(name);
			if (o instanceof PDImageXObject) {
				ret.add(((PDImageXObject) o).getImage());
			}
		}
		return ret;
	}

	private BufferedImage withQuietZone(BufferedImage image) {
		int q = configuration.getQuietZoneLength();
		// The canvas grows by q on each side. With the default 5, a 100x80 image becomes 110x90
		// and is drawn at offset (5,5).
		BufferedImage ret = new BufferedImage(image.getWidth() + 2 * q, image.getHeight() + 2 * q, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = ret.createGraphics();
		// Filling with white first gives the code the light margin a DataMatrix reader looks for
		// around it.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, ret.getWidth(), ret.getHeight());
		g.drawImage(image, q, q, null);
		g.dispose();
		return ret;
	}

	private List<BufferedImage> render(PDDocument document, byte[] pdf, STL stl) throws Exception {
		List<BufferedImage> ret = new ArrayList<>();
		int ppi = configuration.getConversionPPI();
		File gs = configuration.getGsExecFile();
		// Without a Ghostscript executable, PDFBox renders each page in grey at the configured
		// resolution. At 600 ppi an A4 page (8.27 x 11.69 in) becomes about 4962 x 7014 pixels.
		if (gs == null) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				ret.add(renderer.renderImageWithDPI(i, ppi, ImageType.GRAY));
			}
			return ret;
		}
		// Ghostscript reads the PDF from a file and writes one PNG per page, so the bytes are
		// first written into a fresh temporary directory.
		Path dir = Files.createTempDirectory("ukf");
		try {
			Path in = Files.write(dir.resolve("in.pdf"), pdf);
			// -dSAFER restricts the interpreter's file access. The page%04d pattern names outputs
			// page0001.png, page0002.png and so on, and stdout and stderr are both written to
			// gs.log.
			Process p = new ProcessBuilder(gs.getPath(), "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=pnggray", "-r" + ppi,
					"-sOutputFile=" + dir.resolve("page%04d.png"), in.toString()).redirectErrorStream(true)
					.redirectOutput(dir.resolve("gs.log").toFile()).start();
			// Waits at most five minutes. A process still running after that is killed and awaited
			// before its log is read.
			boolean done = p.waitFor(5, TimeUnit.MINUTES);
			if (!done) {
				p.destroyForcibly().waitFor();
			}
			String out = new String(Files.readAllBytes(dir.resolve("gs.log")));
			// A timeout or a non-zero exit fails, with Ghostscript's combined output as the
			// message.
			if (!done || p.exitValue() != 0) {
				throw new IllegalStateException("Ghostscript failed: " + out);
			}
			stl.debug("pages rendered by " + gs);
			try (Stream<Path> pages = Files.list(dir)) {
				// The .png filter excludes gs.log. Sorting by path keeps the pages in order
				// because the page numbers are zero-padded.
				for (Path page : pages.filter(f -> f.toString().endsWith(".png")).sorted().toList()) {
					ret.add(ImageIO.read(page.toFile()));
				}
			}
		} finally {
			// Runs on success and on failure alike. It deletes every file first, because
			// deleteIfExists fails on a directory that is not empty.
			try (Stream<Path> files = Files.list(dir)) {
				files.forEach(f -> f.toFile().delete());
			}
			Files.deleteIfExists(dir);
		}
		return ret;
	}

	/**
	 * Builds fresh hints for each image: DataMatrix only, TRY_HARDER for a slower but more
	 * thorough search, and the content charset for reading the bytes.
	 */
	private List<String> decode(BufferedImage image) {
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.DATA_MATRIX));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, configuration.getContentCharset().name());
		List<String> ret = new ArrayList<>();
		try {
			// GenericMultipleBarcodeReader keeps searching the regions around each code it finds,
			// so one image can yield several results.
			for (Result r : new GenericMultipleBarcodeReader(new DataMatrixReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))), hints)) {
				ret.add(r.getText());
			}
		} catch (NotFoundException e) {
			// no code in this image
		}
		// An image with no code returns an empty list, so the caller's addAll adds nothing.
		return ret;
	}
}
