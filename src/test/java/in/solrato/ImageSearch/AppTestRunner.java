/*
 * JUnit runner for the app's Robolectric tests that changes only the class loader setup, so that
 * one package is loaded as is.
 */
package in.solrato.ImageSearch;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's org.apache.http classes taken from httpclient as a whole: android-all
 * holds a few classes under the same names (its SSLSocketFactory among them) that do not fit it.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage makes Robolectric leave every org.apache.http class to the normal
		// class path, so httpclient's versions are used rather than android-all's.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
