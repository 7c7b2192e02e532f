package melbetix.jxxhy.zhxy;

import campus.CampusServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the campus backend stand-in on 127.0.0.1: the server starts before the app's
 * Constant reads its host, and its classes (with Gson, whose objects it hands out) stay shared
 * between the tests and the server instead of being loaded again in each sandbox.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        CampusServer.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("campus.")
                .doNotAcquirePackage("com.google.gson.")
                .build();
    }
}
