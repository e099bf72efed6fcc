// Stand-in for org.opencv.android.OpenCVLoader (the OpenCV Android SDK), which does not load on a
// desktop JVM: initLocal() loads the desktop natives of org.openpnp:opencv, which carries the same
// org.opencv.* Java API.
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the OpenCV native library; false when it can't be loaded. */
    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
