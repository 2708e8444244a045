/*
 * A JSONObject whose put and read helpers never throw JSONException: failed writes are dropped and
 * failed reads yield null or a caller-given fallback. The overridden put methods return the same
 * object so calls can be chained, while the void methods with short names do the same writes
 * without a return value. Reads of strings and nested objects go through c and b, and b wraps any
 * nested JSONObject it finds as a new instance through a.
 */
package com.getcapacitor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class w_2 extends JSONObject {

    public w_2() {
        super();
    }

    public w_2(String json) throws JSONException {
        super(json);
    }

    public w_2(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
    }

    /**
     * Collects every key of the source, then lets the JSONObject(JSONObject, String[]) constructor
     * copy those mappings into a new instance; the values are carried over as they are, so nested
     * objects are not duplicated.
     */
    public static w_2 a(JSONObject jsonObject) throws JSONException {
        Iterator<String> name = (Iterator<String>) jsonObject.keys();
        List<String> nameList = new ArrayList<String>();
        while (name.hasNext()) {
            nameList.add(name.next());
        }
        // Building the array from the size of the list keeps it exact, so no null name reaches the
        // copy constructor.
        return new w_2(jsonObject, nameList.toArray(new String[nameList.size()]));
    }

    /**
     * Any JSONException from the write is discarded, leaving the object as it was before the call.
     */
    public final void h(final String name, final String value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
    }

    @Nullable
    public final String c(final String key) {
        try {
            // getString throws when the key is absent, which lands in the catch and gives null.
            final String val = super.getString(key);
            // A key holding JSON null would otherwise come back as the coerced text, so isNull
            // turns that case into a real null.
            return this.isNull(key) ? null : val;
        } catch (final JSONException ignored) {
        }
        return null;
    }

    /**
     * Callers using the standard name get c's behaviour: null for an absent or null key instead of
     * an exception.
     */
    @Override
    public final String getString(@NonNull String key) {
        return c(key);
    }

    /**
     * Returning this after a swallowed failure lets chained puts continue even when one of them
     * did not store its value.
     */
    @NonNull
    @Override
    public final JSONObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {}

        return this;
    }

    public final void i(final String name, final boolean value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
    }

    @NonNull
    @Override
    public final JSONObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {}

        return this;
    }

    public final void e(final String name, final int value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
    }

    @NonNull
    @Override
    public final JSONObject put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {}

        return this;
    }

    public final void f(final String name, final long value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
    }

    /**
     * The library refuses NaN and infinite doubles with a JSONException; here such a value is
     * silently not stored.
     */
    @NonNull
    @Override
    public final JSONObject put(String name, double value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {}

        return this;
    }

    @NonNull
    @Override
    public final JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {}

        return this;
    }

    public final void g(final String name, final Object value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
        }
    }

    /**
     * An absent key makes get throw and returns fallback, as does a value that is not a
     * JSONObject; a nested object comes back as a fresh copy made by a.
     */
    @Nullable
    public final w_2 b(final String key, final w_2 fallback) {
        try {
            final Object obj = this.get(key);
            return obj instanceof JSONObject ? w_2.a((JSONObject) obj) : fallback;
        } catch (final JSONException ignored) {
        }
        return fallback;
    }

    /** Stores the given value under "batteryLevel". */
    public final void d(final double batteryLevel) {
        try {
            super.put("batteryLevel", batteryLevel);
        } catch (final JSONException ignored) {
        }
    }

}
