/*
 * Stores and reads app settings in one private SharedPreferences file. The typed put or get call
 * is chosen from the runtime type of the value or default passed in. put and remove hand their
 * editor to EditorCompat, which uses Editor.apply when it exists and commit otherwise. The shop id
 * helpers wrap put, get and remove for a single key.
 */
package com.pelralia.mall.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;

public class PreferenceUtils {

    /**
     * Dispatches on obj's type. Any other type, such as Double, is stored as its toString text,
     * and a null obj reaches that fallback and throws NullPointerException.
     */
    public static void put(@NonNull Context context, String key, Object obj) {
        SharedPreferences.Editor editor = context.getSharedPreferences("zdd_mall_data", Context.MODE_PRIVATE).edit();
        if (obj instanceof String) {
            editor.putString(key, (String)obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer)obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean)obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float)obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long)obj);
        } else {
            editor.putString(key, obj.toString());
        }
        EditorCompat.applyEditor(editor);
    }

    /**
     * The default's type picks which typed getter runs, and so the type of the result. A default
     * of any other type, or null, returns null without reading anything. Reading a key stored
     * under a different type makes SharedPreferences throw ClassCastException.
     */
    public static Object get(@NonNull Context context, String key, Object obj) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zdd_mall_data", Context.MODE_PRIVATE);
        if (obj instanceof String) {
            return sharedPreferences.getString(key, (String) obj);
        } else if (obj instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            return sharedPreferences.getLong(key, (Long) obj);
        }
        return null;
    }

    public static void remove(@NonNull Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("zdd_mall_data", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        EditorCompat.applyEditor(editor);
    }

    public static void setShopId(Context context, String shopId) {
        put(context, "shop_id", shopId);
    }

    public static void removeShopId(Context context) {
        remove(context, "shop_id");
    }

    public static String getShopId(Context context) {
        // The empty-string default routes get to getString, so the cast to String holds and an
        // unset key yields that default.
        return (String) get(context, "shop_id", "");
    }

    //有apply方法时用apply提交，否则用commit
    private static class EditorCompat {
        /**
         * Resolved once, when EditorCompat is first used. Null means apply was not found, so every
         * save falls back to commit.
         */
        @Nullable
        private final static Method applyMethod = findApplyMethod();

        /**
         * Reflection keeps this class loadable where Editor has no apply method;
         * NoSuchMethodException is the expected signal for that case.
         */
        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> clazz = SharedPreferences.Editor.class;
                return clazz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * apply writes to disk in the background and returns at once, while commit blocks until
         * the write is done. Any exception thrown while invoking apply also falls through to
         * commit.
         */
        public static void applyEditor(@NonNull SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (Exception e) {
            }
            editor.commit();
        }
    }

}
