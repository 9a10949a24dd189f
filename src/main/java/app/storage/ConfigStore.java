package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named store holding one text record under the id "1".
 */
public class ConfigStore {

    private static final String RECORD_ID = "1";
    private final SharedPreferences store;

    public ConfigStore(Context context, String name) {
        store = context.getSharedPreferences("store_" + name, Context.MODE_PRIVATE);
    }

    public boolean exists(String id) {
        return store.contains(id);
    }

    /**
     * Returns the record text, or an empty string while nothing is saved.
     */
    public String read() {
        return store.getString(RECORD_ID, "");
    }

    public void save(String text) {
        store.edit().putString(RECORD_ID, text).commit();
    }

    public void update(String text) {
        store.edit().putString(RECORD_ID, text).commit();
    }
}
