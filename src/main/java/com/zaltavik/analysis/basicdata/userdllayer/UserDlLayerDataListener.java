/*
 * A marker type over DataCallback for the deep-link layer; it adds no methods.
 */
package com.zaltavik.analysis.basicdata.userdllayer;

import app.userdata.DataCallback;

public interface UserDlLayerDataListener extends DataCallback {
}
