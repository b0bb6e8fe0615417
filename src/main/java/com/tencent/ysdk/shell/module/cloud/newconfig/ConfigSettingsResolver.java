/*
 * Dispatches each top-level key of a config JSON object to a resolver class registered for that
 * key. resolveConfig walks every key and reads its value as a JSON array. It then calls
 * resolveByName, which looks the key up in a static map, creates a new instance by reflection and
 * calls resolve on it if it implements IConfigSettingsResolver. Unknown keys, non-array values and
 * classes that cannot be instantiated are skipped without stopping the loop.
 */
package com.tencent.ysdk.shell.module.cloud.newconfig;

import android.text.TextUtils;

import com.tencent.ysdk.libware.file.Logger;
import com.tencent.ysdk.shell.framework.dynamic.PluginConfigInfoResolver;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigSettingsResolver
{
    private static final String TAG = "YSDK_NEW_CONFIG";

    private static final String PLUGIN_RULES = "plugin_rules";

    /**
     * Filled once in the static block, where plugin_rules is the only entry. A registered class
     * needs a no-argument constructor that newInstance can reach, or the exception is printed and
     * the key is skipped.
     */
    private static final HashMap<String, Class<?>> name2Resolver = new HashMap<String, Class<?>>();

    static
    {
        name2Resolver.put(PLUGIN_RULES, PluginConfigInfoResolver.class);
    }

    private void resolveByName(String moduleName, JSONArray successRates)
    {
        if (TextUtils.isEmpty(moduleName) || successRates == null)
        {
            return;
        }
        Class<?> rule = name2Resolver.get(moduleName);
        if (rule == null)
        {
            return;
        }
        try
        {
            Object object = rule.newInstance();
            // A registered class that does not implement the interface is created and then
            // silently dropped.
            if (object instanceof IConfigSettingsResolver)
            {
                ((IConfigSettingsResolver) object).resolve(successRates);
            }
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
    }

    public void resolveConfig(JSONObject settings)
    {
        if (settings == null)
        {
            return;
        }
        Logger.d(TAG, "resolveConfig: " + settings.toString());
        Iterator<String> keys = settings.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // optJSONArray yields null for a missing or non-array value, which resolveByName then
            // ignores.
            JSONArray config = settings.optJSONArray(key);
            resolveByName(key, config);
        }

    }
}
