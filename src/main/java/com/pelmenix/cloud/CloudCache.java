package com.pelmenix.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmenix.cloud.profile.ContactEntry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The user's contacts and payment records kept on the device, one list per user key. */
public class CloudCache {
    private static CloudCache instance;
    private final Context context;
    private final SharedPreferences prefs;

    private CloudCache(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cloud_cache", Context.MODE_PRIVATE);
    }

    public static synchronized CloudCache getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new CloudCache(app);
        return instance;
    }

    private List<ContactEntry> read(String key) {
        List<ContactEntry> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(ContactEntry.fromJson(array.getJSONObject(i)));
        } catch (JSONException ignored) {
        }
        return list;
    }

    private void write(String key, List<ContactEntry> list) {
        JSONArray array = new JSONArray();
        for (ContactEntry entry : list) array.put(entry.toJson());
        prefs.edit().putString(key, array.toString()).apply();
    }

    /** Adds the entry to the user's list, in place of one of the same type and number. */
    public void saveContact(ContactEntry entry, String userKey) {
        List<ContactEntry> list = read("contacts." + userKey);
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).type() == entry.type() && String.valueOf(list.get(i).number()).equals(String.valueOf(entry.number())))
                list.remove(i);
        list.add(entry);
        write("contacts." + userKey, list);
    }

    public List<ContactEntry> contacts(String userKey) {
        return read("contacts." + userKey);
    }

    /** The user's payment records. */
    public List<ContactEntry> getRecords(String userKey) {
        List<ContactEntry> records = new ArrayList<>();
        for (ContactEntry entry : contacts(userKey)) if (entry.type() == ContactEntry.Type.PAYMENT) records.add(entry);
        return records;
    }

    /** Keeps the people the user last sent GIGA to. */
    public void updateReceiverList(List<ContactEntry> receivers) {
        write("receivers", receivers);
    }
}
