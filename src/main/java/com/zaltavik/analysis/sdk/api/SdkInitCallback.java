/*
 * Hooks the host app gives SDK init: a promotion flag, background work and a step run afterwards.
 */
package com.zaltavik.analysis.sdk.api;

public interface SdkInitCallback {

    boolean isApkPromotion();

    void doBackgroundOnInting(String promotion, String userId);

    void doSomethingAfterInit();
}
