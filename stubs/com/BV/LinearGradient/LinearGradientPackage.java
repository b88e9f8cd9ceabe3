// Stand-in for React Native: the package of react-native-linear-gradient, an RN plugin; here, like MainReactPackage, it has no modules or views.
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

public class LinearGradientPackage extends MainReactPackage {
}
