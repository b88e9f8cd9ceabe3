/*
 * Supplies phone-number helpers to JavaScript. One method gives a best-guess country code from
 * telephony or the locale. Another gives a country list with names, ISO codes and dialing codes
 * read from app resources. Results go to error-first callbacks with null as the error.
 */
package com.zenbevio.unitysocial.modules;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.R;

import java.util.Locale;

public class USPhoneNumberModule extends ReactContextBaseJavaModule {

  public USPhoneNumberModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "USPhoneNumber";
  }

  @ReactMethod
  public void getCountryCode(Callback callback) {
    TelephonyManager telephonyManager = (TelephonyManager)this.getReactApplicationContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    String networkCountryCode = telephonyManager.getNetworkCountryIso();
    String simCountryCode = telephonyManager.getSimCountryIso();
    if (simCountryCode != null && simCountryCode.length() > 0) {
      callback.invoke(null, simCountryCode);
    } else if (networkCountryCode != null && networkCountryCode.length() > 0) {
      callback.invoke(null, networkCountryCode);
    } else {
      callback.invoke(null, Locale.getDefault().getCountry());
    }
  }

  @ReactMethod
  public void getPhoneNumberInfo(ReadableMap config, Callback callback) {
    WritableMap data = Arguments.createMap();
    data.putString("TEST", "TEST");
    callback.invoke(null, data);
  }

  @ReactMethod
  public void getMetadata(Callback callback) {
    WritableArray result = Arguments.createArray();
    Resources resources = this.getReactApplicationContext().getApplicationContext().getResources();
    // countryCodes, countryDial and countryNames are parallel arrays read at the same index; the
    // loop runs over the names, so the other two must be at least as long.
    String[] countryCodes = resources.getStringArray(R.array.countryCodes);
    int[] countryCodesDial = resources.getIntArray(R.array.countryDial);
    String[] countryNames = resources.getStringArray(R.array.countryNames);

    for (int i = 0 ; i < countryNames.length; i++) {
      WritableMap country = Arguments.createMap();
      country.putString("name", countryNames[i]);
      country.putString("code", countryCodes[i]);
      country.putInt("countryCode", countryCodesDial[i]);
      result.pushMap(country);
    }

    callback.invoke(null, result);
  }
}
