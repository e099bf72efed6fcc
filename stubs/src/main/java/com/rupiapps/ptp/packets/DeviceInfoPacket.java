// Stand-in for the PTP library's com.rupiapps.ptp.packets.DeviceInfoPacket: the DeviceInfo dataset
// of PTP GetDeviceInfo (ISO 15740 5.5.1), of which the app reads the four identity strings.
package com.rupiapps.ptp.packets;

public class DeviceInfoPacket extends Packet {

    private final String manufacturer;
    private final String model;
    private final String deviceVersion;
    private final String serialNumber;

    public DeviceInfoPacket(Packet packet) {
        super(packet.getBuffer());
        // StandardVersion u16, VendorExtensionID u32, VendorExtensionVersion u16
        int offset = 8;
        offset += stringSize(offset);            // VendorExtensionDesc
        offset += 2;                             // FunctionalMode
        for (int i = 0; i < 5; i++) {            // operations, events, properties,
            offset += arraySize(offset, 2);      // capture formats, image formats
        }
        manufacturer = getString(offset);
        offset += stringSize(offset);
        model = getString(offset);
        offset += stringSize(offset);
        deviceVersion = getString(offset);
        offset += stringSize(offset);
        serialNumber = getString(offset);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
