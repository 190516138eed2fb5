/*
 * A marker type over DataCallback for the user ad layer; it adds no methods.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

import app.userdata.DataCallback;

public interface UserAdLayerDataListener extends DataCallback {
}
