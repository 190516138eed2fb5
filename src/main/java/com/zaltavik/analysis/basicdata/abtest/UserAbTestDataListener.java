/*
 * A marker type over DataCallback for AB-test results; it adds no methods.
 */
package com.zaltavik.analysis.basicdata.abtest;

import app.userdata.DataCallback;

public interface UserAbTestDataListener extends DataCallback {
}
