/*
 * Logs the given value under the Echo tag and returns it unchanged.
 */
package com.mycompany.plugins.example;

import android.util.Log;

public class BrazePlugin {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
