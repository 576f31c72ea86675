// Stand-in for Expo (its modules are not part of this app): plain.
// It answers with the wrapped host's own packages and settings.
package expo.modules;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override
  public boolean getUseDeveloperSupport() {
    return host.getUseDeveloperSupport();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected List<ReactPackage> getPackages() {
    return (List<ReactPackage>) call("getPackages");
  }

  @Override
  protected String getJSMainModuleName() {
    return (String) call("getJSMainModuleName");
  }

  /** The wrapped host's protected members, from this other package. */
  private Object call(String name) {
    try {
      java.lang.reflect.Method method = ReactNativeHost.class.getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(host);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
