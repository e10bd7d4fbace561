/*
 * Holds Wi-Fi settings: network name, password, security mode code, IP string.
 */
package cn.solbetor.model;

public class WifiParams {

    /** WIFI的名称 */
    public String ssid;
    /** WIFI密码 */
    public String password;
    /** WIFI安全模式 */
    public Integer security;
    /** IP */
    public String ip;
}
