// The host's part: a phone starts each run of the app in a new process, but Robolectric keeps the classes loaded
// from one test to the next. Before each test's application is created, this sets the process-wide state of
// androidx.startup and ProcessLifecycleOwner back to a new process's, so that the InitializationProvider that
// Host.install creates starts them for that application. Not part of the app.
package host;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            set(AppInitializer.class, null, "sInstance", null);
            LifecycleOwner owner = ProcessLifecycleOwner.get();
            set(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "pauseSent", true);
            set(ProcessLifecycleOwner.class, owner, "stopSent", true);
            set(ProcessLifecycleOwner.class, owner, "registry", new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
