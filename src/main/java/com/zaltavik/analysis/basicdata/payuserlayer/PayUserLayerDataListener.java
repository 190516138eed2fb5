/*
 * A marker type over DataCallback for the pay-user layer; it adds no methods.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

import app.userdata.DataCallback;

public interface PayUserLayerDataListener extends DataCallback {
}
