// Stand-in for a phone's rear camera module (the camera HAL behind Camera2), which these machines
// lack: a logical multi-camera made of a wide and a normal lens, each with its focal length,
// aperture, sensor size, pixel array, ISO and exposure-time ranges, AE compensation range and
// RAW capability. It meters a scene by the reflected-light exposure equation (N²/t = L·S/K), runs
// auto exposure with its compensation, and renders the scene as the chosen lens frames it, at the
// exposure a request asks for: JPEG (with the EXIF a camera writes), RAW16 Bayer data or preview
// pixels. The Robolectric glue in src/test/java/com/gallenex/app/camera registers it with
// CameraManager and hands its frames to the request's target surfaces.
package com.gallenex.stubs.camera;

import androidx.exifinterface.media.ExifInterface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class StandInPhoneCamera {

    /** One lens module of the camera. */
    public static final class Lens {
        public final String id;
        public final float focalLength; // mm
        public final float aperture; // f-number, fixed
        public final float sensorWidth; // mm
        public final float sensorHeight; // mm
        public final int pixelWidth;
        public final int pixelHeight;
        public final boolean raw;

        Lens(String id, float focalLength, float aperture, float sensorWidth, float sensorHeight,
             int pixelWidth, int pixelHeight, boolean raw) {
            this.id = id;
            this.focalLength = focalLength;
            this.aperture = aperture;
            this.sensorWidth = sensorWidth;
            this.sensorHeight = sensorHeight;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.raw = raw;
        }
    }

    /** Sensitivity (ISO) and exposure time of one frame. */
    public static final class Exposure {
        public final int iso;
        public final long exposureTimeNs;

        public Exposure(int iso, long exposureTimeNs) {
            this.iso = iso;
            this.exposureTimeNs = exposureTimeNs;
        }
    }

    public static final String LOGICAL_ID = "0";
    public static final int MIN_ISO = 50;
    public static final int MAX_ISO = 3200;
    public static final long MIN_EXPOSURE_NS = 10_000L; // 1/100000 s
    public static final long MAX_EXPOSURE_NS = 30_000_000_000L; // 30 s
    public static final int AE_COMPENSATION_MIN = -12; // steps of 1/3 EV
    public static final int AE_COMPENSATION_MAX = 12;
    public static final double AE_COMPENSATION_STEP = 1.0 / 3.0;
    /** Reflected-light meter calibration constant. */
    private static final double K = 12.5;
    /** Auto exposure keeps the preview frame rate: 1/30 s before raising ISO, 1/10 s at most. */
    private static final double AE_PREFERRED_MAX_S = 1.0 / 30.0;
    private static final double AE_MAX_S = 0.1;

    public final Lens wide = new Lens("2", 2.2f, 2.2f, 5.6f, 4.2f, 1024, 768, false);
    public final Lens normal = new Lens("3", 5.4f, 1.8f, 7.6f, 5.7f, 1280, 960, true);
    /** White-balance gains (R, Gr, Gb, B) that auto white balance finds for the scene light. */
    public final float[] awbGains = {1.95f, 1.0f, 1.0f, 1.62f};

    /** Scene luminance in cd/m²: about 4000 in sunlight, 250 overcast, 5 at dusk, 0.1 at night. */
    public volatile double sceneLuminance = 250.0;

    private final float[] srgb = new float[4097];

    public StandInPhoneCamera() {
        for (int i = 0; i <= 4096; i++) {
            double lin = i / 4096.0;
            srgb[i] = (float) (lin <= 0.0031308 ? 12.92 * lin : 1.055 * Math.pow(lin, 1 / 2.4) - 0.055);
        }
    }

    /** The physical lenses, widest first; the logical camera streams from [normal]. */
    public List<Lens> lenses() {
        return List.of(wide, normal);
    }

    public Lens lens(String id) {
        for (Lens l : lenses()) {
            if (l.id.equals(id)) return l;
        }
        return null;
    }

    /** ISO × seconds that exposes the scene's middle grey correctly through this lens. */
    private double correctExposure(Lens lens) {
        return K * lens.aperture * lens.aperture / sceneLuminance;
    }

    /** Auto exposure: lowest ISO at up to 1/30 s, then more ISO, then up to 1/10 s. */
    public Exposure autoExposure(Lens lens, int compensationSteps) {
        int steps = Math.max(AE_COMPENSATION_MIN, Math.min(AE_COMPENSATION_MAX, compensationSteps));
        double target = correctExposure(lens) * Math.pow(2, steps * AE_COMPENSATION_STEP);
        double iso = Math.max(MIN_ISO, Math.min(MAX_ISO, target / AE_PREFERRED_MAX_S));
        double seconds = Math.min(AE_MAX_S, target / iso);
        return manual((int) Math.round(iso), (long) (seconds * 1e9));
    }

    /** A manual request, held to the sensor's ranges. */
    public Exposure manual(int iso, long exposureTimeNs) {
        return new Exposure(Math.max(MIN_ISO, Math.min(MAX_ISO, iso)),
                Math.max(MIN_EXPOSURE_NS, Math.min(MAX_EXPOSURE_NS, exposureTimeNs)));
    }

    /**
     * Linear RGB of the scene (relative to a correct exposure of middle grey) at normalised
     * image coordinates: u, v are offsets from the optical axis in focal lengths.
     */
    private void scene(double u, double v, float[] rgb) {
        double r, g, b;
        if ((u - 0.32) * (u - 0.32) + (v + 0.36) * (v + 0.36) < 0.035 * 0.035) {
            r = g = b = 40.0; // the sun, beyond any exposure
        } else if (v < 0.04) {
            double sky = 0.55 + 0.4 * Math.min(1.0, -v / 0.6 + 0.1);
            r = 0.72 * sky; g = 0.84 * sky; b = 1.0 * sky;
            if (u > -0.5 && u < -0.12 && v > -0.28) {
                // A building: light wall, dark windows
                boolean window = ((int) Math.floor((u + 0.5) / 0.04)) % 2 == 1
                        && ((int) Math.floor((v + 0.28) / 0.05)) % 2 == 1;
                r = g = b = window ? 0.03 : 0.38;
            }
        } else {
            // Fields down to a shadowed foreground
            boolean stripe = ((int) Math.floor(u / 0.08 + v * 4)) % 2 == 0;
            double light = v > 0.3 ? 0.15 : 1.0;
            r = (stripe ? 0.16 : 0.11) * light;
            g = (stripe ? 0.22 : 0.15) * light;
            b = (stripe ? 0.08 : 0.06) * light;
        }
        rgb[0] = (float) r; rgb[1] = (float) g; rgb[2] = (float) b;
    }

    /** Renders the frame as 0xRRGGBB pixels at the given output size. */
    public int[] render(Lens lens, Exposure exposure, int width, int height) {
        double ratio = exposure.iso * (exposure.exposureTimeNs / 1e9) / correctExposure(lens);
        // Pixels per focal length: the wide lens sees more of the scene in the same frame.
        double fpx = lens.focalLength / lens.sensorWidth * width;
        int[] out = new int[width * height];
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scene((x - width / 2.0) / fpx, (y - height / 2.0) / fpx, rgb);
                out[y * width + x] = (encode(rgb[0] * ratio) << 16) | (encode(rgb[1] * ratio) << 8) | encode(rgb[2] * ratio);
            }
        }
        return out;
    }

    private int encode(double linear) {
        int i = (int) (Math.min(1.0, linear) * 4096);
        return Math.round(srgb[Math.max(0, i)] * 255);
    }

    /** A still as the camera's JPEG encoder writes it, with its EXIF. */
    public byte[] jpeg(Lens lens, Exposure exposure, int width, int height, int orientation,
                       int quality, boolean autoWhiteBalance) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, render(lens, exposure, width, height), 0, width);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        File file = File.createTempFile("standin-camera", ".jpg");
        try {
            Files.write(file.toPath(), bytes.toByteArray());
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "Gallenex");
            exif.setAttribute(ExifInterface.TAG_MODEL, "Stand-in phone camera");
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, String.valueOf(exposure.iso));
            exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, String.valueOf(exposure.exposureTimeNs / 1e9));
            exif.setAttribute(ExifInterface.TAG_F_NUMBER, String.valueOf(lens.aperture));
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Math.round(lens.focalLength * 100) + "/100");
            // autoWhiteBalance only sets this tag, and awbGains are never applied, so the pixels
            // are the same either way. A camera's own JPEG shows the white balance it used.
            exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, autoWhiteBalance ? "0" : "1");
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(switch (orientation) {
                case 90 -> ExifInterface.ORIENTATION_ROTATE_90;
                case 180 -> ExifInterface.ORIENTATION_ROTATE_180;
                case 270 -> ExifInterface.ORIENTATION_ROTATE_270;
                default -> ExifInterface.ORIENTATION_NORMAL;
            }));
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** RAW_SENSOR data: 10-bit values in 16-bit little-endian words, RGGB Bayer pattern. */
    public byte[] raw16(Lens lens, Exposure exposure, int width, int height) {
        double ratio = exposure.iso * (exposure.exposureTimeNs / 1e9) / correctExposure(lens);
        double fpx = lens.focalLength / lens.sensorWidth * width;
        byte[] out = new byte[width * height * 2];
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scene((x - width / 2.0) / fpx, (y - height / 2.0) / fpx, rgb);
                int channel = (y % 2 == 0) ? (x % 2 == 0 ? 0 : 1) : (x % 2 == 0 ? 1 : 2);
                int value = (int) Math.round(Math.min(1.0, rgb[channel] * ratio) * 1023);
                int i = (y * width + x) * 2;
                out[i] = (byte) value;
                out[i + 1] = (byte) (value >> 8);
            }
        }
        return out;
    }
}
