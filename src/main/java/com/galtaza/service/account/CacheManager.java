/*
 * Contract for keyed Store lookup, removal and clearing, plus loading cached text for a URL.
 */
package com.galtaza.service.account;

import android.content.Context;

public interface CacheManager  {

    public Store getStore(Object key);

    public Store removeStore(Object key);

    public void clear();

    public String loadText(Context context, StringBuilder url);

}
