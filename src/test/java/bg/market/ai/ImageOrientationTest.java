/*
 * Checks ImageOrientation's Exif reader and its pixel turns. A hand-built JPEG holding one
 * orientation entry, in either byte order, feeds the reader. A 4x2 image with four distinct corner
 * colours shows where each corner lands after rotate or upright.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ImageOrientationTest {

    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    /** A JPEG header with one Exif APP1 segment holding only the orientation tag. */
    private static byte[] jpeg(int orientation, boolean little) {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // TIFF header: the byte-order mark, the fixed 42, and offset 8 to the first directory,
        // which sits right after these eight bytes.
        write(tiff, little, little ? 0x4949 : 0x4D4D, 2);
        write(tiff, little, 42, 2);
        write(tiff, little, 8, 4);
        // One entry: tag 0x0112, type 3 (16-bit), count 1, then the value and two padding bytes to
        // fill its four-byte field, then next-directory offset 0.
        write(tiff, little, 1, 2);
        write(tiff, little, 0x0112, 2);
        write(tiff, little, 3, 2);
        write(tiff, little, 1, 4);
        write(tiff, little, orientation, 2);
        write(tiff, little, 0, 2);
        write(tiff, little, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1});
        // The segment length counts itself, the six-byte Exif marker and the TIFF bytes: 2 + 6 +
        // 26 = 34 here.
        write(out, false, 2 + 6 + tiff.size(), 2);
        out.writeBytes(new byte[] {'E', 'x', 'i', 'f', 0, 0});
        out.writeBytes(tiff.toByteArray());
        out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xD9});
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, boolean little, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian writes the low byte first. write keeps only the low eight bits, so
            // 0x0112 in big-endian gives 0x01 then 0x12.
            out.write(value >> (8 * (little ? i : bytes - 1 - i)));
        }
    }

    @Test
    void exifOrientationReadsBothByteOrders() {
        assertEquals(6, ImageOrientation.exifOrientation(jpeg(6, true)));
        assertEquals(8, ImageOrientation.exifOrientation(jpeg(8, false)));
        assertEquals(1, ImageOrientation.exifOrientation("not a jpeg".getBytes()));
    }

    /** 4x2, red top-left, green top-right, blue bottom-right, white bottom-left. */
    private static BufferedImage corners() {
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, RED);
        image.setRGB(3, 0, GREEN);
        image.setRGB(3, 1, BLUE);
        image.setRGB(0, 1, WHITE);
        return image;
    }

    /** Top-left, top-right, bottom-right, bottom-left. */
    private static void assertCorners(BufferedImage image, int width, int height, int... colours) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int w = width - 1, h = height - 1;
        // The mask below drops the alpha byte that getRGB returns.
        int[] seen = {image.getRGB(0, 0), image.getRGB(w, 0), image.getRGB(w, h), image.getRGB(0, h)};
        for (int i = 0; i < 4; i++) {
            assertEquals(colours[i], seen[i] & 0xFFFFFF, "corner " + i);
        }
    }

    @Test
    void rotateTurnsClockwiseAndSwapsSides() {
        // A clockwise quarter turn makes 4x2 into 2x4 and brings the white bottom-left corner to
        // the top-left.
        assertCorners(ImageOrientation.rotate(corners(), 90), 2, 4, WHITE, RED, GREEN, BLUE);
    }

    @Test
    void uprightTurnsOrientationsThreeAndSix() {
        assertCorners(ImageOrientation.upright(corners(), 3), 4, 2, BLUE, WHITE, RED, GREEN);
        assertCorners(ImageOrientation.upright(corners(), 6), 2, 4, WHITE, RED, GREEN, BLUE);
    }

    @Test
    void uprightTransposesFiveAndTransversesSeven() {
        int five = ImageOrientation.exifOrientation(jpeg(5, true));
        int seven = ImageOrientation.exifOrientation(jpeg(7, false));
        // Five mirrors across the top-left diagonal, so red stays top-left and blue stays
        // bottom-right. Seven mirrors across the other diagonal, so red ends up bottom-right.
        assertCorners(ImageOrientation.upright(corners(), five), 2, 4, RED, WHITE, BLUE, GREEN);
        assertCorners(ImageOrientation.upright(corners(), seven), 2, 4, BLUE, GREEN, RED, WHITE);
    }
}
