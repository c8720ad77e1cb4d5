/*
 * Empty Activity that the main screen's Categories button starts.
 */
package com.albelio.oppor15x;

import android.app.Activity;

public class Categories extends Activity {
}
