package cn.soldalix.vbox.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric, with one thing a process end does that Robolectric does not: it keeps static state
 * between tests, so the database helpers' singletons would hand the next test's MGProvider a
 * connection that has MsgCache attached already (MGProvider attaches it on its first query, in
 * MGApp.onCreate), and that app would fail to start. They are dropped before each test's app is
 * created and after each test, with the rest of the in-memory session (NewProcess).
 */
public class BoxRunner extends RobolectricTestRunner {

    public BoxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        dropDatabaseHelpers(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            dropDatabaseHelpers(bootstrappedMethod.getDeclaringClass().getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static void dropDatabaseHelpers(ClassLoader loader) throws ReflectiveOperationException {
        Class.forName("cn.soldalix.vbox.host.NewProcess", true, loader).getMethod("reset").invoke(null);
        drop(loader, "cn.soldalix.groups.logic.content.DBHelper", "sInstance");
        drop(loader, "cn.soldalix.groups.logic.content.MsgCacheHelper", "INSTANCE");
    }

    private static void drop(ClassLoader loader, String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className, false, loader).getDeclaredField(fieldName);
        field.setAccessible(true);
        Object helper = field.get(null);
        if (helper != null) {
            try {
                helper.getClass().getMethod("close").invoke(helper);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a connection the last test's environment already shut
            }
            field.set(null, null);
        }
    }
}
