/*
 * object is typed Object, so its JSON arrives untyped for callers to inspect.
 */
package com.fenvora.finnsys.model.response;

public class VideoExecuteResponse {
    private Object object;

    public Object getObject() {
        return object;
    }
}
