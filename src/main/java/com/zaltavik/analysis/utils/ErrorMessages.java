/*
 * Turns a numeric failure code into the short reason text that listeners receive; DataRequestsTest
 * compares onFail strings against it. Any code without a case, such as 404, gets the generic
 * request-failed text.
 */
package com.zaltavik.analysis.utils;

public class ErrorMessages {

    public static String getMessage(int code) {
        switch (code) {
            case 90001:
                return "conversion data is empty";
            case 90002:
                return "conversion data has no af_status";
            case 90004:
                return "response has no data";
            case 99999:
                return "response could not be parsed";
            case 30001:
                return "server status is not 200";
            case 10004:
                return "no network";
            case -400:
                return "url is null";
            default:
                return "http request failed";
        }
    }
}
