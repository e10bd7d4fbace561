/*
 * Holds one network's IP settings (assignment mode, address, prefix length, gateway, two DNS
 * servers and network type) in public fields, passes them through Android Parcels and packs them
 * into an 18-byte array. Parcel writing and both reading paths use one fixed order: assignment,
 * five strings, then network type. If that order changes in one place, it must change in all
 * three.
 */
package cn.soldalix.settings.ip;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * 网络信息配置类
 */
public class IpConfigurationInfo implements Parcelable{
	public int    ipAssignment;
    public String ip;
    public String networkPrefix;
    public String gateway;
    public String dns1;
    public String dns2;

    public int networkType;


    /**
     * Strings start empty rather than null, so getBluetoothData can split them. networkType stays
     * 0.
     */
    public IpConfigurationInfo(int type) {
        ipAssignment = type;
        ip =  "";
        networkPrefix =  "";
        gateway =  "";
        dns1 =  "";
        dns2 =  "";
    }

    /**
     * Leaves every string null. The caller must set ip, gateway, dns1 and dns2 before
     * getBluetoothData, because split on null throws, and that exception is not caught.
     */
    public IpConfigurationInfo(){

    }

    public IpConfigurationInfo(int networkType, int ipAssignment, String ip, String networkPrefix, String gateway, String dns1, String dns2) {
        this.networkType = networkType;
        this.ipAssignment = ipAssignment;
        this.ip = ip;
        this.networkPrefix = networkPrefix;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Otherwise the values land in
     * the wrong fields.
     */
    protected IpConfigurationInfo(Parcel in) {
        ipAssignment = in.readInt();
        ip = in.readString();
        networkPrefix = in.readString();
        gateway = in.readString();
        dns1 = in.readString();
        dns2 = in.readString();
        networkType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ipAssignment);
        dest.writeString(ip);
        dest.writeString(networkPrefix);
        dest.writeString(gateway);
        dest.writeString(dns1);
        dest.writeString(dns2);
        dest.writeInt(networkType);
    }
    /**
     * Refills an existing instance using the same order as the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        ipAssignment = in.readInt();
        ip = in.readString();
        networkPrefix = in.readString();
        gateway = in.readString();
        dns1 = in.readString();
        dns2 = in.readString();
        networkType = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IpConfigurationInfo> CREATOR = new Creator<IpConfigurationInfo>() {
        @Override
        public IpConfigurationInfo createFromParcel(Parcel in) {
            return new IpConfigurationInfo(in);
        }

        @Override
        public IpConfigurationInfo[] newArray(int size) {
            return new IpConfigurationInfo[size];
        }

    };

    public byte[] getBluetoothData() {

        // Byte layout: 0 is the assignment, 1–4 the address, 5 the prefix, 6–9 the gateway, 10–13
        // DNS 1 and 14–17 DNS 2.
        byte[] data = new byte[18];

        String[] ips = ip.split("\\.");
        String[] gateways = gateway.split("\\.");
        String[] dns1s = dns1.split("\\.");
        String[] dns2s = dns2.split("\\.");

        // The try sits inside the loop, so a field that fails to parse leaves only that byte at 0
        // and the loop continues.
        for (int i = 0; i < data.length; i++) {
            try {
                switch(i) {
                    case 0:
                        data[i] = (byte)ipAssignment;
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if(ips.length == 4) {
                            data[i] = (byte) Integer.parseInt(ips[i-1]);
                        }
                        break;

                    case 5:
                        // Text such as "24" becomes 24. Empty or non-numeric text throws, which is
                        // caught, and byte 5 stays 0.
                        data[i] = (byte)Integer.parseInt(networkPrefix);
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if(gateways.length == 4) {
                            // i - 6 maps indices 6..9 onto gateway parts 0..3; the DNS cases below
                            // offset by 10 and 14 in the same way.
                            data[i] = (byte) Integer.parseInt(gateways[i - 6]);
                        }
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if(dns1s.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns1s[i - 10]);
                        }
                        break;

                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if(dns2s.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns2s[i - 14]);
                        }
                        break;
                }
            } catch(NumberFormatException e) {
                // Logs only the index of the byte that failed.
                Log.d("NumberFormatException", "getBluetoothData data index: " + i );
            }
        }

        return data;

    }

    @Override
    public String toString() {
        return "IpConfigurationInfo{" +
                "networkType=" + networkType +
                "ipAssignment=" + ipAssignment +
                ", ip='" + ip + '\'' +
                ", networkPrefix='" + networkPrefix + '\'' +
                ", gateway='" + gateway + '\'' +
                ", dns1='" + dns1 + '\'' +
                ", dns2='" + dns2 + '\'' +
                '}';
    }

}
