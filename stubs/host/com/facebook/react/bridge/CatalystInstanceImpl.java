// Stand-in for React Native (the JS engine and bridge host that loads this app's modules): the
// bridge's registry of the native modules made from the app's packages.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalystInstanceImpl implements CatalystInstance {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public CatalystInstanceImpl(List<NativeModule> nativeModules) {
    for (NativeModule module : nativeModules) modules.put(module.getName(), module);
  }

  @Override
  public NativeModule getNativeModule(String moduleName) {
    return modules.get(moduleName);
  }

  @Override
  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : modules.values()) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  public Collection<NativeModule> getNativeModules() {
    return new ArrayList<>(modules.values());
  }
}
