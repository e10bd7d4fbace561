/*
 * Contract for session state: login, account, key lookup and enabled flag.
 */
package cn.soldalix.groups.logic;

public interface SessionInfoProvider {
    boolean isLoggedIn();
    String getAccount();
    String resolveKey(String k);
    boolean isEnabled();
}
