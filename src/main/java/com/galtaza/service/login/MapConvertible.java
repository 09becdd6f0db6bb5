/*
 * Two-way conversion between an object and a string-keyed map of values.
 */
package com.galtaza.service.login;

import java.util.Map;

public interface MapConvertible {
    public void fromMap(Map<String, Object> map);
    public Map<String, Object> toMap();
}
