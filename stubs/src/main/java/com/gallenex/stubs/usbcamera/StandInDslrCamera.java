// Stand-in for a USB DSLR (Canon EOS, Nikon, Sony, Fujifilm, Olympus or any other PTP camera),
// which these machines lack: a UsbDevice with a still-image (PTP) interface, bulk IN/OUT and
// interrupt endpoints, that answers PTP over USB (ISO 15740 annex D bulk containers) on those
// endpoints. It keeps its own settings (battery, image format, exposure program, ISO, shutter,
// aperture, white balance, focus mode, available shots), reports them as device properties in
// its vendor's encoding, and on a capture stores a new JPEG rendered from those settings with
// android.graphics and given the EXIF a camera writes (plus a RAW object when RAW is set),
// listed by GetObjectHandles and, for Canon, by EOS events. Tests attach it through
// Robolectric's USB shadows and route the connection's bulk transfers to transfer().
package com.gallenex.stubs.usbcamera;

import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import androidx.exifinterface.media.ExifInterface;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInDslrCamera {

    public static final int VENDOR_CANON = 0x04A9;
    public static final int VENDOR_NIKON = 0x04B0;
    public static final int VENDOR_SONY = 0x054C;
    public static final int VENDOR_FUJI = 0x04CB;
    public static final int VENDOR_OLYMPUS = 0x07B4;

    private static final int MAX_PACKET_SIZE = 512;
    private static final int HEADER_SIZE = 12;
    private static final int TYPE_COMMAND = 1;
    private static final int TYPE_DATA = 2;
    private static final int TYPE_RESPONSE = 3;
    private static final int STORAGE_ID = 0x00010001;

    // Response codes (ISO 15740 section 11)
    private static final int OK = 0x2001;
    private static final int SESSION_NOT_OPEN = 0x2003;
    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int DEVICE_PROP_NOT_SUPPORTED = 0x200A;
    private static final int STORE_FULL = 0x200C;
    private static final int ACCESS_DENIED = 0x200F;
    private static final int SESSION_ALREADY_OPEN = 0x201E;

    private static final int FORMAT_JPEG = 0x3801;
    /** Focal length of the lens mounted on the camera, in millimetres. */
    private static final int FOCAL_LENGTH_MM = 50;

    private final int vendorId;
    private final String model;
    private final String serialNumber;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint interrupt;
    private final UsbDevice usbDevice;

    // Settings, in PTP's standard encodings (ISO 15740 section 13)
    private int batteryPercent = 80;
    private boolean rawEnabled;
    /** JPEG size: 0 = L, 1 = M, 2 = S. */
    private int jpegSize;
    private int iso = 100;
    /** Exposure time in units of 0.0001 s (80 = 1/125 s). */
    private int exposureTime = 80;
    /** F-number times 100. */
    private int fNumber = 560;
    /** 0x0002 Automatic, 0x0004 Daylight, 0x0005 Fluorescent, 0x0006 Tungsten, 0x0007 Flash. */
    private int whiteBalance = 0x0002;
    /** 0x0001 Manual, 0x0002 Program, 0x0003 Aperture priority, 0x0004 Shutter priority. */
    private int exposureProgram = 0x0003;
    /** 0x0001 Manual, 0x0002 Automatic. */
    private int focusMode = 0x0002;
    private int availableShots = 999;
    /** Canon EOS capture destination (0xD11C): 1 = camera memory, 2 = card. */
    private int canonCaptureDestination = 1;
    /** Fujifilm priority mode (0xD208): 0x0200 makes InitiateCapture only focus. */
    private int fujiPriorityMode;
    /** Fujifilm AF status (0xD209): 0 idle, 2 in focus. */
    private int fujiAfStatus;

    private final Map<Integer, PtpObject> objects = new LinkedHashMap<>();
    private int nextHandle = 0x00010001;
    private int fileNumber = 1;
    private final List<Integer> operations = new ArrayList<>();
    private final List<byte[]> canonEvents = new ArrayList<>();
    private boolean sessionOpen;
    private boolean unplugged;

    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    /** Command waiting for its host-to-camera data phase. */
    private byte[] pendingCommand;
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private int toHostPosition;

    private static final class PtpObject {
        final int handle;
        final int format;
        final String fileName;
        final byte[] data;
        final int width;
        final int height;
        final String captureDate;

        PtpObject(int handle, int format, String fileName, byte[] data, int width, int height, String captureDate) {
            this.handle = handle;
            this.format = format;
            this.fileName = fileName;
            this.data = data;
            this.width = width;
            this.height = height;
            this.captureDate = captureDate;
        }
    }

    /**
     * @param busAddress the device number on USB bus 1, which makes its device name and id
     */
    public StandInDslrCamera(int vendorId, int productId, String model, int busAddress) {
        this.vendorId = vendorId;
        this.model = model;
        this.serialNumber = String.format(Locale.US, "%04X%04X%06d", vendorId, productId, busAddress);
        bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        interrupt = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16);
        UsbInterface ptpInterface = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptpInterface.setEndpoints(new Parcelable[] {bulkIn, bulkOut, interrupt});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 50);
        configuration.setInterfaces(new Parcelable[] {ptpInterface});
        String deviceName = String.format(Locale.US, "/dev/bus/usb/001/%03d", busAddress);
        usbDevice = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, manufacturer(), model, "1.00",
                new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Whether the endpoint is one of this camera's. */
    public boolean owns(UsbEndpoint endpoint) {
        return endpoint == bulkIn || endpoint == bulkOut || endpoint == interrupt;
    }

    public synchronized void setRawEnabled(boolean rawEnabled) {
        this.rawEnabled = rawEnabled;
        queueCanonPropertyEvent(0xD120);
    }

    public synchronized void setAvailableShots(int availableShots) {
        this.availableShots = availableShots;
        queueCanonPropertyEvent(0xD11B);
    }

    public synchronized void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
        queueCanonPropertyEvent(0xD111);
    }

    /** Objects on the card. */
    public synchronized int getObjectCount() {
        return objects.size();
    }

    /** Operation codes received so far, in order. */
    public synchronized List<Integer> getOperations() {
        return new ArrayList<>(operations);
    }

    /** From now on every transfer fails, as when the cable is pulled. */
    public synchronized void unplug() {
        unplugged = true;
    }

    /**
     * A bulk or interrupt transfer on one of this camera's endpoints, as UsbDeviceConnection's
     * bulkTransfer does it: returns the bytes moved, or -1 as on a timeout when the camera has
     * nothing to send. A read never runs past the end of one container (the camera ends each
     * with a short packet).
     */
    public synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (unplugged) {
            return -1;
        }
        if (endpoint == bulkOut) {
            fromHost.write(buffer, offset, length);
            processHostData();
            return length;
        }
        if (endpoint != bulkIn || toHost.isEmpty()) {
            return -1;
        }
        byte[] container = toHost.peek();
        int count = Math.min(length, container.length - toHostPosition);
        System.arraycopy(container, toHostPosition, buffer, offset, count);
        toHostPosition += count;
        if (toHostPosition == container.length) {
            toHost.poll();
            toHostPosition = 0;
        }
        return count;
    }

    private void processHostData() {
        byte[] bytes = fromHost.toByteArray();
        int start = 0;
        while (bytes.length - start >= HEADER_SIZE) {
            int length = getInt(bytes, start);
            if (length < HEADER_SIZE || bytes.length - start < length) {
                break;
            }
            byte[] container = new byte[length];
            System.arraycopy(bytes, start, container, 0, length);
            start += length;
            int type = getShort(container, 4);
            if (type == TYPE_COMMAND) {
                int code = getShort(container, 6);
                operations.add(code);
                if (code == 0x1016 || code == 0x9110) {
                    pendingCommand = container;
                } else {
                    handleCommand(container, null);
                }
            } else if (type == TYPE_DATA && pendingCommand != null) {
                byte[] command = pendingCommand;
                pendingCommand = null;
                handleCommand(command, Arrays.copyOfRange(container, HEADER_SIZE, length));
            }
        }
        fromHost.reset();
        fromHost.write(bytes, start, bytes.length - start);
    }

    private void handleCommand(byte[] command, byte[] dataFromHost) {
        int code = getShort(command, 6);
        int transactionId = getInt(command, 8);
        int[] params = new int[(command.length - HEADER_SIZE) / 4];
        for (int i = 0; i < params.length; i++) {
            params[i] = getInt(command, HEADER_SIZE + 4 * i);
        }
        Reply reply = new Reply();
        if (code == 0x1001) {
            reply.data = deviceInfo();
        } else if (code == 0x1002) {
            // The session ID parameter is not checked in this stub. PTP reserves ID 0 and answers
            // it with Invalid_Parameter.
            reply.code = sessionOpen ? SESSION_ALREADY_OPEN : OK;
            sessionOpen = true;
        } else if (!sessionOpen) {
            reply.code = SESSION_NOT_OPEN;
        } else {
            sessionOperation(code, params, dataFromHost, reply);
        }
        if (reply.data != null) {
            toHost.add(container(TYPE_DATA, code, transactionId, reply.data));
        }
        toHost.add(container(TYPE_RESPONSE, reply.code, transactionId, new byte[0]));
    }

    private static final class Reply {
        int code = OK;
        byte[] data;
    }

    private void sessionOperation(int code, int[] params, byte[] dataFromHost, Reply reply) {
        boolean canon = vendorId == VENDOR_CANON;
        switch (code) {
            case 0x1003: // CloseSession
                sessionOpen = false;
                break;
            case 0x1007: // GetObjectHandles(storage, format, association)
                List<Integer> handles = new ArrayList<>();
                for (PtpObject object : objects.values()) {
                    // Only the format parameter filters here, and the storage ID and association
                    // parameters are ignored. In PTP, a storage ID other than 0xFFFFFFFF limits
                    // the list to that storage.
                    if (param(params, 1) == 0 || param(params, 1) == object.format) {
                        handles.add(object.handle);
                    }
                }
                Writer list = new Writer().u32(handles.size());
                for (int handle : handles) {
                    list.u32(handle);
                }
                reply.data = list.bytes();
                break;
            case 0x1008: // GetObjectInfo
            case 0x1009: // GetObject
                PtpObject object = objects.get(param(params, 0));
                if (object == null) {
                    reply.code = INVALID_OBJECT_HANDLE;
                } else {
                    reply.data = code == 0x1008 ? objectInfo(object) : object.data;
                }
                break;
            case 0x100B: // DeleteObject(handle, format); 0xFFFFFFFF deletes all
                if (param(params, 0) == 0xFFFFFFFF) {
                    objects.clear();
                } else if (objects.remove(param(params, 0)) == null) {
                    reply.code = INVALID_OBJECT_HANDLE;
                }
                break;
            case 0x100E: // InitiateCapture
                if (vendorId == VENDOR_FUJI && fujiPriorityMode == 0x0200) {
                    fujiAfStatus = 2;
                } else {
                    reply.code = capture();
                }
                break;
            case 0x1015: // GetDevicePropValue
                byte[] value = propertyValue(param(params, 0));
                if (value == null) {
                    reply.code = DEVICE_PROP_NOT_SUPPORTED;
                } else {
                    reply.data = value;
                }
                break;
            case 0x1016: // SetDevicePropValue: only Fujifilm's priority mode is writable
                if (propertyValue(param(params, 0)) == null) {
                    reply.code = DEVICE_PROP_NOT_SUPPORTED;
                } else if (vendorId == VENDOR_FUJI && param(params, 0) == 0xD208 && dataFromHost.length >= 2) {
                    fujiPriorityMode = getShort(dataFromHost, 0);
                } else {
                    reply.code = ACCESS_DENIED;
                }
                break;
            case 0x90C0: // Nikon InitiateCaptureRecInSdram
                reply.code = vendorId == VENDOR_NIKON ? capture() : OPERATION_NOT_SUPPORTED;
                break;
            case 0x90C1: // Nikon AfDrive
                reply.code = vendorId == VENDOR_NIKON ? OK : OPERATION_NOT_SUPPORTED;
                break;
            case 0x910F: // Canon EOS RemoteRelease
                reply.code = canon ? capture() : OPERATION_NOT_SUPPORTED;
                break;
            case 0x9110: // Canon EOS SetDevicePropValueEx {size, property, value}
                if (!canon) {
                    reply.code = OPERATION_NOT_SUPPORTED;
                } else if (dataFromHost.length >= 12 && getInt(dataFromHost, 4) == 0xD11C) {
                    canonCaptureDestination = getInt(dataFromHost, 8);
                    queueCanonPropertyEvent(0xD11C);
                } else {
                    reply.code = ACCESS_DENIED;
                }
                break;
            case 0x9114: // Canon EOS SetRemoteMode
            case 0x911D: // Canon EOS KeepDeviceOn
            case 0x9129: // Canon EOS RemoteReleaseOff
                reply.code = canon ? OK : OPERATION_NOT_SUPPORTED;
                break;
            case 0x9115: // Canon EOS SetEventMode: the next GetEvent reports every property
                if (!canon) {
                    reply.code = OPERATION_NOT_SUPPORTED;
                    break;
                }
                for (int property : new int[] {0xD101, 0xD102, 0xD103, 0xD105, 0xD108, 0xD109,
                        0xD111, 0xD11B, 0xD11C, 0xD120}) {
                    queueCanonPropertyEvent(property);
                }
                break;
            case 0x9116: // Canon EOS GetEvent: queued records, then a closing record of type 0
                if (!canon) {
                    reply.code = OPERATION_NOT_SUPPORTED;
                    break;
                }
                Writer events = new Writer();
                for (byte[] event : canonEvents) {
                    events.raw(event);
                }
                canonEvents.clear();
                reply.data = events.u32(8).u32(0).bytes();
                break;
            case 0x9128: // Canon EOS RemoteReleaseOn(1 = half press, 2 = full press)
                reply.code = !canon ? OPERATION_NOT_SUPPORTED : param(params, 0) == 2 ? capture() : OK;
                break;
            default:
                reply.code = OPERATION_NOT_SUPPORTED;
        }
    }

    private static int param(int[] params, int index) {
        return index < params.length ? params[index] : 0;
    }

    /** Takes a picture: a JPEG object, and a RAW object when RAW is set. */
    private int capture() {
        if (availableShots <= 0) {
            return STORE_FULL;
        }
        int width = 640 >> jpegSize;
        int height = 426 >> jpegSize;
        int[] pixels = render(width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
        bitmap.recycle();

        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
        String base = fileBaseName(fileNumber++);
        List<PtpObject> added = new ArrayList<>();
        if (rawEnabled) {
            added.add(new PtpObject(nextHandle++, rawFormat(), base + rawExtension(), raw(pixels, width, height),
                    width, height, date));
        }
        added.add(new PtpObject(nextHandle++, FORMAT_JPEG, base + ".JPG", withExif(jpeg.toByteArray(), width, height),
                width, height, date));
        for (PtpObject object : added) {
            objects.put(object.handle, object);
            // Canon EOS ObjectAddedEx: handle, storage, format, size
            canonEvent(0xC181, new Writer().u32(object.handle).u32(STORAGE_ID).u32(object.format)
                    .u32(object.data.length).bytes());
        }
        availableShots--;
        queueCanonPropertyEvent(0xD11B);
        return OK;
    }

    /** The JPEG with the EXIF the camera writes from its current settings. */
    private byte[] withExif(byte[] jpeg, int width, int height) {
        try {
            File file = File.createTempFile("standin-dslr", ".jpg");
            try {
                Files.write(file.toPath(), jpeg);
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_MAKE, manufacturer());
                exif.setAttribute(ExifInterface.TAG_MODEL, model);
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                        new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
                exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, String.valueOf(iso));
                exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, String.valueOf(exposureTime / 10000.0));
                exif.setAttribute(ExifInterface.TAG_F_NUMBER, String.valueOf(fNumber / 100.0));
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, FOCAL_LENGTH_MM + "/1");
                exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, whiteBalance == 0x0002 ? "0" : "1");
                exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
                exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
                exif.saveAttributes();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A frame of a grey-card scene lit at EV 12 (ISO 100), exposed with the camera's settings:
     * a sky-to-ground gradient with a bright sun whose place moves with the frame number, tinted
     * as the white balance setting renders daylight.
     */
    private int[] render(int width, int height) {
        double seconds = exposureTime / 10000.0;
        double aperture = fNumber / 100.0;
        double exposureValue = Math.log(aperture * aperture / seconds) / Math.log(2) - Math.log(iso / 100.0) / Math.log(2);
        double gain = Math.pow(2, 12 - exposureValue);
        double[] tint;
        switch (whiteBalance) {
            case 0x0006: tint = new double[] {0.75, 0.9, 1.35}; break; // tungsten setting in daylight
            case 0x0005: tint = new double[] {1.05, 0.9, 1.1}; break;  // fluorescent
            case 0x0007: tint = new double[] {1.05, 1.0, 0.95}; break; // flash
            default: tint = new double[] {1.0, 1.0, 1.0};
        }
        int sunX = (fileNumber * 97) % width;
        int sunY = height / 4;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            double reflectance = y < height / 2 ? 0.25 - 0.1 * y / height : 0.12 + 0.04 * Math.sin(y / 7.0);
            for (int x = 0; x < width; x++) {
                double dx = x - sunX;
                double dy = y - sunY;
                double level = (dx * dx + dy * dy < 100 ? 4.0 : reflectance) * gain;
                int color = 0xFF000000;
                for (int c = 0; c < 3; c++) {
                    double v = Math.pow(Math.min(1.0, level * tint[c]), 1 / 2.2);
                    color |= (int) Math.round(v * 255) << (16 - 8 * c);
                }
                pixels[y * width + x] = color;
            }
        }
        return pixels;
    }

    /** RAW object: a small header, then the linear 16-bit samples (R, G, B) of every pixel. */
    private static byte[] raw(int[] pixels, int width, int height) {
        ByteBuffer raw = ByteBuffer.allocate(16 + pixels.length * 6).order(ByteOrder.LITTLE_ENDIAN);
        raw.put("SIRAW\0\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(width).putInt(height);
        for (int pixel : pixels) {
            for (int shift = 16; shift >= 0; shift -= 8) {
                double v = Math.pow(((pixel >> shift) & 0xFF) / 255.0, 2.2);
                raw.putShort((short) Math.round(v * 65535));
            }
        }
        return raw.array();
    }

    private String manufacturer() {
        switch (vendorId) {
            case VENDOR_CANON: return "Canon Inc.";
            case VENDOR_NIKON: return "Nikon Corporation";
            case VENDOR_SONY: return "Sony Corporation";
            case VENDOR_FUJI: return "FUJIFILM";
            case VENDOR_OLYMPUS: return "OLYMPUS CORPORATION";
            default: return "PTP Camera";
        }
    }

    private String fileBaseName(int number) {
        switch (vendorId) {
            case VENDOR_NIKON: return String.format(Locale.US, "DSC_%04d", number);
            case VENDOR_SONY: return String.format(Locale.US, "DSC%05d", number);
            case VENDOR_FUJI: return String.format(Locale.US, "DSCF%04d", number);
            case VENDOR_OLYMPUS: return String.format(Locale.US, "P101%04d", number);
            default: return String.format(Locale.US, "IMG_%04d", number);
        }
    }

    private String rawExtension() {
        switch (vendorId) {
            case VENDOR_CANON: return ".CR3";
            case VENDOR_NIKON: return ".NEF";
            case VENDOR_SONY: return ".ARW";
            case VENDOR_FUJI: return ".RAF";
            case VENDOR_OLYMPUS: return ".ORF";
            default: return ".DNG";
        }
    }

    /** Vendor-defined object format codes the makers use for their RAW files. */
    private int rawFormat() {
        switch (vendorId) {
            case VENDOR_CANON: return 0xB108;
            case VENDOR_FUJI:
            case VENDOR_SONY: return 0xB101;
            default: return 0xB000;
        }
    }

    private int vendorExtensionId() {
        switch (vendorId) {
            case VENDOR_CANON: return 11;
            case VENDOR_NIKON: return 10;
            case VENDOR_SONY: return 17;
            case VENDOR_FUJI: return 14;
            default: return 6; // Microsoft (MTP)
        }
    }

    /** DeviceInfo dataset (ISO 15740 5.5.1). */
    private byte[] deviceInfo() {
        int[] operations = {0x1001, 0x1002, 0x1003, 0x1007, 0x1008, 0x1009, 0x100B, 0x100E, 0x1015, 0x1016};
        int[] vendorOperations;
        switch (vendorId) {
            case VENDOR_CANON: vendorOperations = new int[] {0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x911D, 0x9128, 0x9129}; break;
            case VENDOR_NIKON: vendorOperations = new int[] {0x90C0, 0x90C1}; break;
            default: vendorOperations = new int[0];
        }
        Writer info = new Writer().u16(100).u32(vendorExtensionId()).u16(100).string("").u16(0);
        info.u32(operations.length + vendorOperations.length);
        for (int op : operations) info.u16(op);
        for (int op : vendorOperations) info.u16(op);
        // The events list is always empty in this stub, whereas a PTP camera lists the events it
        // can raise.
        info.u32(0);                                  // events
        int[] properties = supportedProperties();
        info.u32(properties.length);
        for (int property : properties) info.u16(property);
        info.u32(1).u16(FORMAT_JPEG);                 // capture formats
        info.u32(2).u16(FORMAT_JPEG).u16(rawFormat()); // image formats
        return info.string(manufacturer()).string(model).string("1.0.0").string(serialNumber).bytes();
    }

    private int[] supportedProperties() {
        List<Integer> supported = new ArrayList<>();
        for (int code = 0x5001; code <= 0x5010; code++) {
            if (propertyValue(code) != null) supported.add(code);
        }
        for (int code = 0xD000; code <= 0xD2FF; code++) {
            if (propertyValue(code) != null) supported.add(code);
        }
        int[] codes = new int[supported.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = supported.get(i);
        return codes;
    }

    /** ObjectInfo dataset (ISO 15740 5.5.2). */
    private byte[] objectInfo(PtpObject object) {
        return new Writer().u32(STORAGE_ID).u16(object.format).u16(0).u32(object.data.length)
                .u16(0).u32(0).u32(0).u32(0)          // no thumbnail
                .u32(object.width).u32(object.height).u32(24)
                .u32(0).u16(0).u32(0).u32(0)          // root folder, not an association
                .string(object.fileName).string(object.captureDate).string(object.captureDate).string("")
                .bytes();
    }

    /**
     * The current value of a device property in this camera's encoding, or null when it has no
     * such property. Standard properties that PTP types as UINT8 are sent 16 bits wide; the
     * vendors' exposure times are in 0.0001 s and their f-numbers times 100, as PTP's are.
     */
    private byte[] propertyValue(int code) {
        int rawPlusJpeg = rawEnabled ? 5 : 2; // 0-2 JPEG basic/normal/fine, 3-4 RAW, 5-6 RAW + JPEG
        switch (code) {
            case 0x5001: return u16(batteryPercent);
            case 0x5004: return u16(rawPlusJpeg);
            case 0x5005: return u16(whiteBalance);
            case 0x5007: return u16(fNumber);
            case 0x500A: return u16(focusMode);
            case 0x500D: return u32(exposureTime);
            case 0x500E: return u16(exposureProgram);
            case 0x500F: return u16(iso);
            default: break;
        }
        switch (vendorId) {
            case VENDOR_CANON: return canonPropertyValue(code);
            case VENDOR_NIKON: return code == 0xD100 ? u32(exposureTime) : null;
            case VENDOR_SONY:
                switch (code) {
                    case 0xD20D: return u32(exposureTime);
                    case 0xD218: return u16(batteryPercent);
                    case 0xD21E: return u32(iso);
                    default: return null;
                }
            case VENDOR_FUJI:
                switch (code) {
                    case 0xD018: return u16(rawEnabled ? 4 : 2); // 2 JPEG, 4 RAW + JPEG fine
                    case 0xD208: return u16(fujiPriorityMode);
                    case 0xD209: return u16(fujiAfStatus);
                    default: return null;
                }
            case VENDOR_OLYMPUS:
                switch (code) {
                    case 0xD002: return u16(fNumber);
                    case 0xD007: return u16(iso);
                    case 0xD00D: return u16(rawPlusJpeg);
                    case 0xD01C: return u32(exposureTime);
                    case 0xD01E: return u16(whiteBalance);
                    default: return null;
                }
            default:
                return null;
        }
    }

    /** Canon EOS properties are 32 bits wide; exposure values use EOS's 1/8-stop APEX codes. */
    private byte[] canonPropertyValue(int code) {
        switch (code) {
            case 0xD101: return u32(8 + (int) Math.round(16 * Math.log(fNumber / 100.0) / Math.log(2)));
            case 0xD102: return u32(56 + (int) Math.round(8 * Math.log(10000.0 / exposureTime) / Math.log(2)));
            case 0xD103: return u32(72 + (int) Math.round(8 * Math.log(iso / 100.0) / Math.log(2)));
            case 0xD105: // 0 P, 1 Tv, 2 Av, 3 M
                return u32(exposureProgram == 0x0001 ? 3 : exposureProgram == 0x0003 ? 2 : exposureProgram == 0x0004 ? 1 : 0);
            case 0xD108: return u32(focusMode == 0x0001 ? 3 : 0); // 0 One-Shot AF, 3 MF
            case 0xD109: // 0 Auto, 1 Daylight, 3 Tungsten, 4 Fluorescent, 5 Flash
                switch (whiteBalance) {
                    case 0x0004: return u32(1);
                    case 0x0005: return u32(4);
                    case 0x0006: return u32(3);
                    case 0x0007: return u32(5);
                    default: return u32(0);
                }
            case 0xD111: return u32(batteryPercent > 66 ? 4 : batteryPercent > 33 ? 3 : 2); // 4 full, 3 half, 2 low
            case 0xD11B: return u32(availableShots);
            case 0xD11C: return u32(canonCaptureDestination);
            case 0xD120: { // ImageFormat: count, then {size 16, kind 6 RAW / 1 JPEG, image size, quality 3 fine}
                Writer format = new Writer().u32(rawEnabled ? 2 : 1);
                if (rawEnabled) {
                    format.u32(16).u32(6).u32(0).u32(4);
                }
                return format.u32(16).u32(1).u32(jpegSize).u32(3).bytes();
            }
            default: return null;
        }
    }

    private void queueCanonPropertyEvent(int property) {
        if (vendorId == VENDOR_CANON) {
            canonEvent(0xC189, new Writer().u32(property).raw(canonPropertyValue(property)).bytes());
        }
    }

    private void canonEvent(int type, byte[] payload) {
        if (vendorId == VENDOR_CANON) {
            canonEvents.add(new Writer().u32(8 + payload.length).u32(type).raw(payload).bytes());
        }
    }

    private static byte[] container(int type, int code, int transactionId, byte[] payload) {
        return new Writer().u32(HEADER_SIZE + payload.length).u16(type).u16(code).u32(transactionId).raw(payload).bytes();
    }

    private static byte[] u16(int value) {
        return new Writer().u16(value).bytes();
    }

    private static byte[] u32(int value) {
        return new Writer().u32(value).bytes();
    }

    private static int getShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    private static int getInt(byte[] b, int offset) {
        return getShort(b, offset) | getShort(b, offset + 2) << 16;
    }

    /** Little-endian PTP dataset writer. */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer u16(int value) {
            out.write(value);
            out.write(value >> 8);
            return this;
        }

        Writer u32(int value) {
            return u16(value).u16(value >> 16);
        }

        /** PTP string: a count of UTF-16 units including the closing NUL, then the units. */
        Writer string(String value) {
            if (value.isEmpty()) {
                out.write(0);
                return this;
            }
            out.write(value.length() + 1);
            for (char c : value.toCharArray()) {
                u16(c);
            }
            return u16(0);
        }

        Writer raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
