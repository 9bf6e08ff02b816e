/*
 * A bare Activity subclass that adds no behaviour of its own.
 */
package com.talvito.nanded

import android.app.Activity

class SplashActivity : Activity()
