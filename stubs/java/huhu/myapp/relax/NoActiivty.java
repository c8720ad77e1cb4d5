package huhu.myapp.relax;

import android.content.Context;

/**
 * Stand-in for an outside library that the app calls at start; what it does is unknown, so this
 * plain stand-in does nothing (see README).
 */
public class NoActiivty {

    public void onLoad(Context context) {
    }
}
