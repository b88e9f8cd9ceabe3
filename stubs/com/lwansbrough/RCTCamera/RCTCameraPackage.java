// Stand-in for React Native: the package of react-native-camera, an RN plugin; here, like MainReactPackage, it has no modules or views.
package com.lwansbrough.RCTCamera;

import com.facebook.react.shell.MainReactPackage;

public class RCTCameraPackage extends MainReactPackage {
}
