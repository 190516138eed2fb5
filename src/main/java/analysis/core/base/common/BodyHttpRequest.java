/*
 * The base for requests that always POST the text from getBody. putParam gives subclasses the same
 * filtering that addParam applies, for the parameter map they fill themselves.
 */
package analysis.core.base.common;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.BaseHttpRequest;

import java.util.Map;

/**
 * A request that POSTs getBody(); its query params are built by the subclass into a map of its own.
 */
public abstract class BodyHttpRequest extends BaseHttpRequest {

    @Override
    public abstract String getBody();

    @Override
    public boolean usePost() {
        return true;
    }

    /**
     * Empty keys and null values are dropped, as addParam does.
     */
    public void putParam(Map map, String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            map.put(key, value);
        }
    }
}
