/*
 * Runs NewProcess.reset before Robolectric sets up each test and again after the test ends, so
 * static state from one test cannot reach the next.
 */
package cn.soldalix.vbox.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric, with one thing a process end does that Robolectric does not: it keeps static state
 * between tests, so each test's app starts as a new process would (NewProcess), before the app is
 * created and again after the test.
 */
public class BoxRunner extends RobolectricTestRunner {

    public BoxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Runs before super.beforeTest creates the application. It uses the sandbox's class
        // loader, so the reset clears the statics the test will actually see.
        newProcess(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            newProcess(bootstrappedMethod.getDeclaringClass().getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static void newProcess(ClassLoader loader) throws ReflectiveOperationException {
        // Loads NewProcess through the given loader and calls its static reset by reflection; a
        // direct call would reach the runner's own copy of the class, not the sandbox's.
        Class.forName("cn.soldalix.vbox.host.NewProcess", true, loader).getMethod("reset").invoke(null);
    }
}
