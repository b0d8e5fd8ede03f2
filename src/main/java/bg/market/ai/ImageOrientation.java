/*
 * Reads the EXIF orientation tag from JPEG bytes and turns a decoded image so that it displays
 * upright. exifOrientation walks the JPEG marker segments to the first APP1 Exif block, then
 * orientationInTiff reads the TIFF byte order and first IFD to find tag 0x0112. Every missing or
 * malformed case falls back to 1, the no-change value. upright maps values 2 to 8 onto flip and
 * rotate, and both first convert the image to TYPE_INT_RGB, so any alpha channel is dropped.
 */
package bg.market.ai;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public final class ImageOrientation {
	private ImageOrientation() {
	}

	public static int exifOrientation(byte[] jpeg) {
		// Input must start with the SOI marker FF D8; anything shorter than 4 bytes or not
		// starting that way is treated as orientation 1.
		if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			return 1;
		}
		int at = 2;
		// Each segment is FF, a marker byte, then a big-endian length that counts itself but not
		// the marker, so the next segment starts at at + 2 + length; for example, at 2 with length
		// 0x0010 the next segment is at 20.
		while (at + 4 <= jpeg.length && (jpeg[at] & 0xFF) == 0xFF) {
			int marker = jpeg[at + 1] & 0xFF;
			// The scan stops at start-of-scan or end-of-image, because no metadata segments follow
			// those markers.
			if (marker == 0xDA || marker == 0xD9) {
				break;
			}
			int length = ((jpeg[at + 2] & 0xFF) << 8) | (jpeg[at + 3] & 0xFF);
			// The TIFF header starts 10 bytes past the marker, after "Exif" and two zero bytes;
			// the end is clipped to the array so a length that claims too much cannot read past
			// it.
			if (marker == 0xE1 && at + 4 + 6 <= jpeg.length && jpeg[at + 4] == 'E' && jpeg[at + 5] == 'x'
					&& jpeg[at + 6] == 'i' && jpeg[at + 7] == 'f' && jpeg[at + 8] == 0 && jpeg[at + 9] == 0) {
				return orientationInTiff(jpeg, at + 10, Math.min(jpeg.length, at + 2 + length));
			}
			at += 2 + length;
		}
		return 1;
	}

	private static int orientationInTiff(byte[] data, int tiff, int end) {
		if (tiff + 8 > end) {
			return 1;
		}
		// Byte order "II" means little-endian and "MM" means big-endian; any other marker gives 1.
		boolean little = data[tiff] == 'I' && data[tiff + 1] == 'I';
		boolean big = data[tiff] == 'M' && data[tiff + 1] == 'M';
		if (!little && !big) {
			return 1;
		}
		// The IFD offset is relative to the TIFF start. Entries are 12 bytes each: a 2-byte tag,
		// 2-byte type, 4-byte count and 4-byte value, and the orientation SHORT sits in the first
		// two value bytes, at entry + 8.
		long ifd = read(data, tiff + 4, 4, little);
		long entries = read(data, tiff + (int) ifd, 2, little);
		int entry = tiff + (int) ifd + 2;
		for (int i = 0; i < entries && entry + 12 <= end; i++, entry += 12) {
			long tag = read(data, entry, 2, little);
			if (tag == 0x0112) {
				long value = read(data, entry + 8, 2, little);
				// Values outside 1 to 8 fall back to 1.
				return value >= 1 && value <= 8 ? (int) value : 1;
			}
		}
		return 1;
	}

	private static long read(byte[] data, int at, int bytes, boolean little) {
		// An out-of-range read returns 0, so a bad IFD offset yields zero entries and orientation
		// 1.
		if (at < 0 || at + bytes > data.length) {
			return 0;
		}
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			// For little-endian input the highest address is read first; bytes 12 00 give 0x0012.
			int v = data[at + (little ? bytes - 1 - i : i)] & 0xFF;
			value = (value << 8) | v;
		}
		return value;
	}

	/**
	 * Values outside 2 to 8 return the same image instance unchanged.
	 */
	public static BufferedImage upright(BufferedImage image, int exifOrientation) {
		return switch (exifOrientation) {
			case 2 -> flip(image, true);
			case 3 -> rotate(image, 180);
			case 4 -> flip(image, false);
			// Transposed orientations are mirrored first, then turned: 5 is the transpose, 7 the transverse.
			case 5 -> rotate(flip(image, true), 270);
			case 6 -> rotate(image, 90);
			case 7 -> rotate(flip(image, true), 90);
			case 8 -> rotate(image, 270);
			default -> image;
		};
	}

	public static boolean needsTurning(int exifOrientation) {
		return exifOrientation >= 2 && exifOrientation <= 8;
	}

	public static BufferedImage rotate(BufferedImage image, int degreesClockwise) {
		// Normalises negative angles, so -90 becomes 270; 0 and non-multiples of 90 return the
		// input untouched.
		int turns = ((degreesClockwise % 360) + 360) % 360;
		if (turns != 90 && turns != 180 && turns != 270) {
			return image;
		}
		BufferedImage source = rgb(image);
		int w = source.getWidth();
		int h = source.getHeight();
		// A quarter turn swaps the dimensions, so a 640x480 image becomes 480x640.
		boolean quarter = turns != 180;
		BufferedImage out = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
		AffineTransform at = new AffineTransform();
		// The source centre is moved to the origin, rotated, then moved to the output centre, so
		// the turned image fills the new canvas exactly.
		at.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
		at.rotate(Math.toRadians(turns));
		at.translate(-w / 2.0, -h / 2.0);
		new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR).filter(source, out);
		return out;
	}

	private static BufferedImage flip(BufferedImage image, boolean horizontal) {
		BufferedImage source = rgb(image);
		int w = source.getWidth();
		int h = source.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// A horizontal flip maps x to w - x; a vertical flip maps y to h - y.
		AffineTransform at = horizontal
				? new AffineTransform(-1, 0, 0, 1, w, 0)
				: new AffineTransform(1, 0, 0, -1, 0, h);
		new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(source, out);
		return out;
	}

	private static BufferedImage rgb(BufferedImage image) {
		// An image that is already TYPE_INT_RGB is returned as the same instance; any other type
		// is drawn onto a new opaque RGB copy.
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}
}
