/*
 * Maps air-conditioner settings to one-byte hex command codes and formats them into a text to
 * send. Each constant pairs a two-digit hex code with a Chinese description of the unit state it
 * selects. getRelHexCommand picks a constant from temperature, timer, swing and mode values
 * through nested switches. A caller can then pass that constant's hex field, with a number, to
 * getSendHexStr to build the final string.
 */
package cn.soldalix.vbox.def;

public enum ACHexCommand {
    /**
     * The first 48 codes run one after another from 0x78 to 0xA7 in blocks of eight, one code per
     * temperature from 21 to 28 °C. The six blocks are: no timer with fixed direction, 2-hour off
     * timer fixed, 5-hour fixed, then the same three with swing. So 24 °C with a 5-hour timer and
     * swing is 0x78 + 5*8 + 3 = 0xA3, HEX_44.
     */
    HEX_1("78", "21摄氏度, 永动，定风，制冷模式"),
    HEX_2("79", "22摄氏度, 永动，定风，制冷模式"),
    HEX_3("7a", "23摄氏度, 永动，定风，制冷模式"),
    HEX_4("7b", "24摄氏度, 永动，定风，制冷模式"),
    HEX_5("7c", "25摄氏度, 永动，定风，制冷模式"),
    HEX_6("7d", "26摄氏度, 永动，定风，制冷模式"),
    HEX_7("7e", "27摄氏度, 永动，定风，制冷模式"),
    HEX_8("7f", "28摄氏度, 永动，定风，制冷模式"),
    HEX_9("80", "21摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_10("81", "22摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_11("82", "23摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_12("83", "24摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_13("84", "25摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_14("85", "26摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_15("86", "27摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_16("87", "28摄氏度, 2小时定时关机,定风,制冷模式"),
    HEX_17("88", "21摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_18("89", "22摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_19("8a", "23摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_20("8b", "24摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_21("8c", "25摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_22("8d", "26摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_23("8e", "27摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_24("8f", "28摄氏度, 5小时定时关机,定风,制冷模式"),
    HEX_25("90", "21摄氏度, 永动，摆风，制冷模式"),
    HEX_26("91", "22摄氏度, 永动，摆风，制冷模式"),
    HEX_27("92", "23摄氏度, 永动，摆风，制冷模式"),
    HEX_28("93", "24摄氏度, 永动，摆风，制冷模式"),
    HEX_29("94", "25摄氏度, 永动，摆风，制冷模式"),
    HEX_30("95", "26摄氏度, 永动，摆风，制冷模式"),
    HEX_31("96", "27摄氏度, 永动，摆风，制冷模式"),
    HEX_32("97", "28摄氏度, 永动，摆风，制冷模式"),
    HEX_33("98", "21摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_34("99", "22摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_35("9a", "23摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_36("9b", "24摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_37("9c", "25摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_38("9d", "26摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_39("9e", "27摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_40("9f", "28摄氏度, 2小时定时关机, 摆风,制冷模式"),
    HEX_41("A0", "21摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_42("A1", "22摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_43("A2", "23摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_44("A3", "24摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_45("A4", "25摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_46("A5", "26摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_47("A6", "27摄氏度, 5小时定时关机, 摆风,制冷模式"),
    HEX_48("A7", "28摄氏度, 5小时定时关机, 摆风,制冷模式"),
    /**
     * Ventilation mode; getRelHexCommand returns it for mode 1 whatever the other arguments are.
     */
    HEX_49("A8", "通风模式"),


    /**
     * Described as reserved and unused; like the power-on and power-off codes below it,
     * getRelHexCommand never returns it, so callers must name these constants directly.
     */
    HEX_50("A9", "保留未用"),
    HEX_51("AA", "开机(默认为26摄氏度, 永动,定风,制冷模式)"),
    HEX_52("AB", "关机");

    /**
     * Code text exactly as written in the constant: lowercase for 78 through 9f and uppercase from
     * A0 on. getSendHexStr copies it unchanged, so that letter case reaches the output.
     */
    public final String hex;
    public final String desc;

    ACHexCommand(String hex, String desc) {
        this.hex = hex;
        this.desc = desc;
    }

    /**
     * 获取对应指令
     */
    public static ACHexCommand getRelHexCommand(int temperature, int timerHours, int swing, int mode) {
        // Only mode 0 (cooling) reads temperature, timer and swing; mode 1 ignores them, and any
        // other mode throws IllegalStateException.
        switch (mode) {
            case 0:
                // Accepts exactly 21 through 28; any other value in cooling mode throws rather
                // than being rounded or clamped.
                switch (temperature) {
                    case 21:
                        // Only 2 and 5 select a timer; every other value, such as 0 or 3, falls to
                        // default and yields the no-timer code.
                        switch (timerHours) {
                            case 2:
                                // swing must equal exactly 1 for the swing variant; 0, 2 or a
                                // negative value give the fixed-direction code. For example, (21,
                                // 2, 1, 0) returns HEX_33 "98" and (21, 2, 0, 0) returns HEX_9
                                // "80".
                                return (swing == 1) ? HEX_33 : HEX_9;
                            case 5:
                                return (swing == 1) ? HEX_41 : HEX_17;
                            default:
                                return (swing == 1) ? HEX_25 : HEX_1;
                        }
                    case 22:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_34 : HEX_10;
                            case 5:
                                return (swing == 1) ? HEX_42 : HEX_18;
                            default:
                                return (swing == 1) ? HEX_26 : HEX_2;
                        }
                    case 23:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_35 : HEX_11;
                            case 5:
                                return (swing == 1) ? HEX_43 : HEX_19;
                            default:
                                return (swing == 1) ? HEX_27 : HEX_3;
                        }
                    case 24:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_36 : HEX_12;
                            case 5:
                                return (swing == 1) ? HEX_44 : HEX_20;
                            default:
                                return (swing == 1) ? HEX_28 : HEX_4;
                        }
                    case 25:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_37 : HEX_13;
                            case 5:
                                return (swing == 1) ? HEX_45 : HEX_21;
                            default:
                                return (swing == 1) ? HEX_29 : HEX_5;
                        }
                    case 26:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_38 : HEX_14;
                            case 5:
                                return (swing == 1) ? HEX_46 : HEX_22;
                            default:
                                return (swing == 1) ? HEX_30 : HEX_6;
                        }
                    case 27:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_39 : HEX_15;
                            case 5:
                                return (swing == 1) ? HEX_47 : HEX_23;
                            default:
                                return (swing == 1) ? HEX_31 : HEX_7;
                        }
                    case 28:
                        switch (timerHours) {
                            case 2:
                                return (swing == 1) ? HEX_40 : HEX_16;
                            case 5:
                                return (swing == 1) ? HEX_48 : HEX_24;
                            default:
                                return (swing == 1) ? HEX_32 : HEX_8;
                        }
                    default:
                        throw new IllegalStateException("Invalid temperature value: " + temperature);
                }
            case 1:
                return HEX_49;
            default:
                throw new IllegalStateException("Invalid mode value: " + mode);
        }
    }

    /**
     * Joins "00", the number as at least two uppercase hex digits, and hexStr with single spaces,
     * so number 1 with "AA" gives "00 01 AA". Values above 255 are not cut short: 300 gives "00
     * 12C AA".
     */
    public static String getSendHexStr(Integer number, String hexStr) {
        return String.format("00 %02X %s", number, hexStr);
    }
}
