package com.branetra.epaper.util;

import android.content.Context;
import android.util.DisplayMetrics;

/*
 * Utilities for identifying a device (tablet or smartphone)
 */

    public class DeviceInfo {
        public static final String ANDROIDPHONE = "androidphone";
        public static final String ANDROIDTABLET = "androidtablet";

        private Context mContext;
        
        public DeviceInfo(Context c) {
        	mContext = c;
        }

        public double getPhysicalScreenSize() {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            double screenInches = Math.sqrt(x+y);
            // Rounding to one digit
            return Math.round(screenInches*10)/10d;
        }

        public String getDeviceType() {
            return (getPhysicalScreenSize()<=4.3) ? ANDROIDPHONE : ANDROIDTABLET;
        }
	
    	
}
