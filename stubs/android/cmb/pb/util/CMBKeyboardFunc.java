/*
 * Stand-in for the CMB pay SDK's CMBKeyboardFunc (cmb.pb.util), not the real SDK: there is no bank
 * safe keyboard here, so it handles no URL and the app's WebView loads each one itself.
 */
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

    public CMBKeyboardFunc(Activity activity) {
    }

    public boolean HandleUrlCall(WebView view, String url) {
        return false;
    }
}
