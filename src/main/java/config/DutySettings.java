/*
 * Builds the duty rules from a JSON text. fromJson starts from the declared defaults and replaces
 * each value whose key is present, so keys that are left out keep their defaults. Malformed JSON
 * comes out as an unchecked RuntimeException that wraps the JSONException.
 */
package config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Duty rules sent by the server in the config reply's "duty" object. Missing keys keep the
 * defaults, so "{}" gives them all.
 */
public class DutySettings {
    public int percentThreshold = 20;
    public int theme28PercentThreshold = 10;
    public int attemptThreshold = 2;
    public int themeErrorThreshold = 1;
    public int maxErrors = 1;

    public static DutySettings fromJson(String json) {
        DutySettings settings = new DutySettings();
        try {
            JSONObject data = new JSONObject(json);
            // optInt falls back to the field's current value, which here is still its declared
            // default. For {"maxErrors":0} only maxErrors changes, and the other four stay at 20,
            // 10, 2 and 1.
            settings.percentThreshold = data.optInt("percentThreshold", settings.percentThreshold);
            settings.theme28PercentThreshold = data.optInt("theme28PercentThreshold", settings.theme28PercentThreshold);
            settings.attemptThreshold = data.optInt("attemptThreshold", settings.attemptThreshold);
            settings.themeErrorThreshold = data.optInt("themeErrorThreshold", settings.themeErrorThreshold);
            settings.maxErrors = data.optInt("maxErrors", settings.maxErrors);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return settings;
    }
}
