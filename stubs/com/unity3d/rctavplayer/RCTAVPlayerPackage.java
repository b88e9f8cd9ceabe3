// Stand-in for React Native: the package of the RN AV player plugin, an RN plugin; here, like MainReactPackage, it has no modules or views.
package com.unity3d.rctavplayer;

import com.facebook.react.shell.MainReactPackage;

public class RCTAVPlayerPackage extends MainReactPackage {
}
