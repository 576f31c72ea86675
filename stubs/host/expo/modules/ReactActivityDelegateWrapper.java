// Stand-in for Expo (its modules are not part of this app): plain.
// It shows the wrapped delegate's own root view.
package expo.modules;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override
  protected ReactRootView createRootView() {
    try {
      java.lang.reflect.Method method = ReactActivityDelegate.class.getDeclaredMethod("createRootView");
      method.setAccessible(true);
      return (ReactRootView) method.invoke(delegate);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
