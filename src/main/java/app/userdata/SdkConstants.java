/*
 * Holds shared state; abTestGroup starts empty and is volatile, so a write on one thread is seen
 * on others.
 */
package app.userdata;

public class SdkConstants {

    /**
     * The AB-test group sent as "ab"; set from the AB-test answer.
     */
    public static volatile String abTestGroup = "";
}
