/*
 * Picks a device model before each test and sets it in the sandbox's ShadowBuild before BoxRunner
 * creates the app. The method's annotation is tried first, then the class's, then the start.model
 * property.
 */
package cn.soldalix.vbox.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * BoxRunner on a given device model: the app is created on the box model the test (@Model) or the
 * start (-Dstart.model) names, so that MGApp starts what it starts only on those models (the
 * Ethernet watchdog, the IP-settings client, the web-server install, the hotspot check). Without
 * one, the model is Robolectric's.
 */
public class ModelRunner extends BoxRunner {

    /** The Build.MODEL the app is created with. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD})
    public @interface Model {
        String value();
    }

    public ModelRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // A @Model on the method wins over one on the class.
        Model model = method.getAnnotation(Model.class);
        if (model == null) {
            model = method.getDeclaringClass().getAnnotation(Model.class);
        }
        String name = model != null ? model.value() : System.getProperty("start.model");
        // A null or empty name counts as none, so Robolectric's default model stays.
        if (name != null && !name.isEmpty()) {
            // Build.MODEL of the sandbox, set before the application is created
            Class.forName("org.robolectric.shadows.ShadowBuild", true, sandbox.getRobolectricClassLoader())
                    .getMethod("setModel", String.class).invoke(null, name);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
