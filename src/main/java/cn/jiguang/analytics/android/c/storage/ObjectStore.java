/*
 * Keeps one shared SharedPreferences-backed store for long values, plus static helpers that save
 * and load objects and ArrayLists as Java-serialized files in the app's private file area.
 * getInstance creates the single instance on first call under the shared lock, and putLong takes
 * the same lock so edits don't interleave. The static file helpers are synchronized on the class,
 * so reads, writes and deletes run one at a time with each other. Failures are logged or printed,
 * not thrown: readers return null or an empty list instead.
 */
package cn.jiguang.analytics.android.c.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.analytics.android.core.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class ObjectStore {
    /**
     * Message table filled by the static initializer; index 6 names the preferences file and index
     * 5 is the first argument of every Logger call here.
     */
    private static final String[] STRINGS;
    /**
     * Set once by getInstance and shared process-wide; public, so other code can see or replace
     * it.
     */
    public static ObjectStore instance = null;
    /**
     * Guards both instance creation and putLong edits; it is a different monitor from the class
     * lock used by the static synchronized helpers.
     */
    public static Object lock = new Object();
    private SharedPreferences preferences = null;

    private ObjectStore(Context context) {
        if (null == null) {
            // Mode 0 is Context.MODE_PRIVATE, so the preferences file is readable only by this
            // app.
            this.preferences = context.getSharedPreferences(STRINGS[6], 0);
        }
    }

    /**
     * The lock is taken on every call, not only the first; the Context given on later calls is
     * ignored once the instance exists.
     */
    public static ObjectStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ObjectStore(context);
            }
        }
        return instance;
    }

    public final void putLong(String key, long value) {
        // With no preferences the write is silently dropped; apply() commits in memory now and
        // writes to disk in the background.
        if (this.preferences != null) {
            synchronized (lock) {
                SharedPreferences.Editor edit = this.preferences.edit();
                edit.putLong(key, value);
                edit.apply();
            }
        }
    }

    /**
     * Falls back to defValue both when the key is absent and when preferences were never opened.
     */
    public final long getLong(String key, long defValue) {
        return this.preferences != null ? this.preferences.getLong(key, defValue) : defValue;
    }

    /**
     * Yields null for a null context and for any read failure, such as a missing file or a class
     * that no longer matches the stored data.
     */
    public static synchronized Object readObject(Context context, String fileName) {
        if (context == null) {
            Logger.error(STRINGS[5], STRINGS[2]);
            return null;
        }
        Object obj = null;
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(context.openFileInput(fileName));
            obj = objectInputStream.readObject();
        } catch (Exception e) {
            Logger.error(STRINGS[5], STRINGS[7] + e.getMessage());
        } finally {
            // Runs even after a failed read so the file handle is released.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    /**
     * Mode 0 replaces any existing file with the same name rather than appending.
     */
    public static synchronized void writeObject(Context context, String fileName, Object obj) {
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(context.openFileOutput(fileName, 0));
            objectOutputStream.writeObject(obj);
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null context or list only logs an error; nothing is written and no existing file is
     * touched.
     */
    public static synchronized <T> void writeList(Context context, String fileName, ArrayList<T> arrayList) {
        Logger.debug(STRINGS[5], STRINGS[3]);
        if (context == null) {
            Logger.error(STRINGS[5], STRINGS[2]);
        } else if (arrayList == null) {
            Logger.error(STRINGS[5], STRINGS[4]);
        } else {
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(context.openFileOutput(fileName, 0));
                objectOutputStream.writeObject(arrayList);
                objectOutputStream.close();
            } catch (FileNotFoundException e) {
                Logger.warn(STRINGS[5], STRINGS[1] + e.getMessage());
            } catch (IOException e2) {
                Logger.warn(STRINGS[5], STRINGS[0] + e2.getMessage());
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static synchronized void deleteFile(Context context, String fileName) {
        if (context == null) {
            Logger.error(STRINGS[5], STRINGS[2]);
            return;
        }
        // Resolves against getFilesDir(), the same directory openFileInput and openFileOutput use,
        // so names match those written above.
        File file = new File(context.getFilesDir(), fileName);
        // A missing file is a no-op, and the result of delete() is not checked.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Only a null context gives null; a missing or unreadable file leaves the preset empty list,
     * so callers can iterate without a null check.
     */
    public static synchronized <T> ArrayList<T> readList(Context context, String fileName) {
        if (context == null) {
            Logger.error(STRINGS[5], STRINGS[2]);
            return null;
        }
        ArrayList<T> arrayList = new ArrayList();
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(context.openFileInput(fileName));
            // The cast is unchecked: element types are not verified until the caller uses them.
            arrayList = (ArrayList) objectInputStream.readObject();
        } catch (Exception e) {
            Logger.error(STRINGS[5], STRINGS[8] + e.getMessage());
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    static {
        String[] strArr = new String[9];
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        // decode the string table with a repeating five-value xor key
        for (int i = 0; i < strArr.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 97;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            // Each processed entry is interned and stored at the same index, and STRINGS is
            // assigned only after every entry is done.
            strArr[i] = new String(chars).intern();
        }
        STRINGS = strArr;
    }
}
