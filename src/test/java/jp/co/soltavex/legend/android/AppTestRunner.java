/*
 * Supplies the Robolectric runner that every test in this document names in @RunWith, so each test
 * class runs in Robolectric's instrumented sandbox.
 */
package jp.co.soltavex.legend.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this app: android-all carries a few old org.apache.http classes that
 * would shadow httpclient 4.5 inside the sandbox, so that package is loaded from the class path.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric calls this for each test method. The builder copies the default
        // configuration and adds the exclusion, and because the prefix ends with a dot it matches
        // org.apache.http and all of its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
