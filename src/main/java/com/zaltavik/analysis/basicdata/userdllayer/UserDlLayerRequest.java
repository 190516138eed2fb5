/*
 * Reuses ConversionRequest as it is, with the same encoded data, and overrides only the URL, which
 * becomes UrlProvider's dl endpoint.
 */
package com.zaltavik.analysis.basicdata.userdllayer;

import com.zaltavik.analysis.basicdata.conversion.ConversionRequest;

import app.analysis.sdk.net.url.UrlProvider;

/**
 * The conversion request, sent to the deep-link layer endpoint.
 */
public class UserDlLayerRequest extends ConversionRequest {

    public UserDlLayerRequest(String encodedData) {
        super(encodedData);
    }

    @Override
    public String getUrl() {
        return UrlProvider.getDlUrl();
    }
}
