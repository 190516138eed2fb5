/*
 * Defines a pair of callbacks for a report outcome: success with no data, or failure with a
 * message.
 */
package com.zaltavik.ext;

public interface ZFReporterOuterListener {

    void onSuccess();

    void onFail(String msg);
}
