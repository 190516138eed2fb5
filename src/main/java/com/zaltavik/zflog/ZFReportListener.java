/*
 * Defines a single callback that receives a report as a type and a message.
 */
package com.zaltavik.zflog;

public interface ZFReportListener {

    void onReport(String type, String msg);
}
