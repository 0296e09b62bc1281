package com.zenbetro.slbgconductor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric keeps static fields between tests: this puts the app's singletons and Configuration
 * back to how a fresh process starts.
 */
final class TestState {

    private static final Map<String, Object> CONFIGURATION_AT_START = new HashMap<>();

    static {
        for (Field f : staticFields(Configuration.class)) {
            try {
                CONFIGURATION_AT_START.put(f.getName(), f.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    private TestState() {
    }

    static void reset() throws Exception {
        for (Field f : staticFields(Configuration.class)) {
            Object start = CONFIGURATION_AT_START.get(f.getName());
            if (start instanceof HashMap) {
                start = new HashMap<>();
            } else if (start instanceof ArrayList) {
                start = new ArrayList<>();
            }
            f.set(null, start);
        }
        for (Field f : staticFields(ProcessOnMainPanel.class)) {
            f.set(null, null);
        }
        for (Field f : staticFields(BluetoothConnection.class)) {
            f.set(null, null);
        }
    }

    private static ArrayList<Field> staticFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
