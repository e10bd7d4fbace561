/*
 * Carries one network's IP settings across Binder as a Parcelable and can pack them into a fixed
 * 18-byte array. Parcel order is ipAssignment, ip, networkPrefix, gateway, dns1, dns2,
 * networkType; the Parcel constructor, readFromParcel and writeToParcel must all keep it.
 */
package cn.soldalix.settings.ip;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * IP 配置信息
 */
public class IpConfigurationInfo implements Parcelable {
    public enum IpAssignment {
        STATIC, DHCP, PPPOE, UNASSIGNED
    }

    public int ipAssignment;
    public String ip;
    public String networkPrefix;
    public String gateway;
    public String dns1;
    public String dns2;
    public int networkType;
    public IpConfigurationInfo() {
    }
    /**
     * Fills the address strings with empty strings, unlike the no-argument constructor, which
     * leaves them null; networkType stays 0.
     */
    public IpConfigurationInfo(int ipAssignment) {
        this.ipAssignment = ipAssignment;
        this.ip = "";
        this.networkPrefix = "";
        this.gateway = "";
        this.dns1 = "";
        this.dns2 = "";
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
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * field.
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

    /**
     * Used by IIPSettingsRemoteService's Stub and Proxy to rebuild instances after the 1 marker.
     */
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

    @Override
    public int describeContents() {
        return 0;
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
     * Refills this existing object using the same field order as the Parcel constructor.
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

    public byte[] getBluetoothData() {
        byte data[] = new byte[18];
        String[] ipStr = ip.split("\\.");
        String[] gatewayStr = gateway.split("\\.");
        String[] dns1Str = dns1.split("\\.");
        String[] dns2Str = dns2.split("\\.");
        for (int i = 0; i < data.length; i++) {
            try {
                switch (i) {
                    case 0:
                        data[i] = (byte) ipAssignment;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // An address that does not split into exactly four parts leaves its four
                        // bytes at 0.
                        if(ipStr.length == 4) {
                            data[i] = (byte) Integer.parseInt(ipStr[(i - 1)]);
                        }
                        break;
                    case 5:
                        // A null or non-numeric prefix throws NumberFormatException, which the
                        // catch below handles.
                        data[i] = (byte) Integer.parseInt(networkPrefix);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if(gatewayStr.length == 4) {
                            data[i] = (byte) Integer.parseInt(gatewayStr[(i - 6)]);
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if(dns1Str.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns1Str[(i - 10)]);
                        }
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if(dns2Str.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns2Str[(i - 14)]);
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                // A bad octet or prefix is only logged; that byte stays 0 and the loop goes on to
                // the next index.
                Log.d("NumberFormatException", "getBluetoothData data index: " + i);
            }
        }
        return data;
    }
}
