package com.lanmelix.imaxintervaltrainer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The user's profile as the phone knows it: country, last known position and the phone's
 * identifiers. A value the phone does not give (or does not allow) stays null, and the position
 * stays 0,0.
 */
public class PhoneLocation {

	public String countryCode;
	public double latitude;
	public double longitude;
	public String deviceId;
	public String simSerial;
	public String phoneNumber;

	public PhoneLocation(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			countryCode = telephony.getSimCountryIso();
			if (countryCode == null || countryCode.length() == 0) {
				countryCode = telephony.getNetworkCountryIso();
			}
			if (countryCode != null && countryCode.length() == 0) {
				countryCode = null;
			}
			try {
				deviceId = telephony.getDeviceId();
			} catch (SecurityException e) {
				Log.d("PhoneLocation", "device id not allowed");
			}
			try {
				simSerial = telephony.getSimSerialNumber();
			} catch (SecurityException e) {
				Log.d("PhoneLocation", "sim serial not allowed");
			}
			try {
				phoneNumber = telephony.getLine1Number();
			} catch (SecurityException e) {
				Log.d("PhoneLocation", "phone number not allowed");
			}
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Location last = null;
			try {
				// a GPS fix, when present, takes precedence over the network one
				last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last == null) {
					last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException e) {
				Log.d("PhoneLocation", "location not allowed");
			} catch (IllegalArgumentException e) {
				Log.d("PhoneLocation", "no such provider");
			}
			if (last != null) {
				latitude = last.getLatitude();
				longitude = last.getLongitude();
			}
		}
	}
}
