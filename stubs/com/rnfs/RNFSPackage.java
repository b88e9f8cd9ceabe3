// Stand-in for React Native: the package of react-native-fs, an RN plugin; here, like MainReactPackage, it has no modules or views.
package com.rnfs;

import com.facebook.react.shell.MainReactPackage;

public class RNFSPackage extends MainReactPackage {
}
