/*
 * A marker type over DataCallback for conversion data; it adds no methods.
 */
package com.zaltavik.analysis.basicdata.conversion;

import app.userdata.DataCallback;

public interface AFConversionDataResultListener extends DataCallback {
}
