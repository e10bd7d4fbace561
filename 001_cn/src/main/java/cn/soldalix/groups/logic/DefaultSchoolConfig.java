/*
 * Fixed SessionInfoProvider: resolveKey returns null for every name, and it always reports logged
 * in, never enabled, with the constant account "School".
 */
package cn.soldalix.groups.logic;

/**
 * 学校配置
 */
public class DefaultSchoolConfig implements SessionInfoProvider {
    @Override
    public String resolveKey(String name) {
        return null;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public String getAccount() {
        return "School";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
