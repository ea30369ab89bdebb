// Part of the host that stands in for an Android device: the Robolectric runner every test and the
// launcher use. A device's runtime has no org.apache.http of its own beyond what the app ships, but
// android-all holds a few older classes of that package, so the sandbox takes the whole package
// from the app's class path (httpclient 4.5.14) instead.
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner
{
	public HostRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
			.doNotAcquirePackage("org.apache.http.")
			.build();
	}
}
