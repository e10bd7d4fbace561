/*
 * Creates an action through its public no-argument constructor; any failure prints the stack trace
 * and returns null.
 */
package cn.solbetor.action;

/**
 * 行为创建工厂
 */
public class ActionFactory {

    public static <T extends BaseAction> T create(Class<T> cls) {
        BaseAction baseAction = null;
        try {
            baseAction = cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T)baseAction;
    }
}
