/*
 * Turns layout model objects into nested maps of plain values, keyed by fixed names. A Layout
 * becomes a map whose "components" entry is a list of per-component maps. Restore options carry
 * only name and type, while new-layout options also get empty "appIds" and "actIds" lists and a
 * fresh short token. Types are always emitted as their getName() string.
 */
package com.ixrevel.glue.internal.layouts;

import com.ixrevel.glue.desktop.layouts.Layout;
import com.ixrevel.glue.desktop.layouts.LayoutComponent;
import com.ixrevel.glue.desktop.layouts.LayoutRestoreOptions;
import com.ixrevel.glue.desktop.layouts.NewLayoutOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

class LayoutConverter {

    static Map<String, Object> asMap(Layout layout) {
        // LinkedHashMap keeps the keys in insertion order: name, type, components, context. The
        // other converters use HashMap and give no order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", layout.getName());
        // A null type throws NullPointerException here, as it does in every converter.
        map.put("type", layout.getType().getName());
        map.put("components", componentsToList(layout.getComponents()));
        map.put("context", layout.getContext());
        return map;
    }

    static Map<String, Object> asMap(LayoutRestoreOptions layout) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", layout.getName());
        map.put("type", layout.getType().getName());
        return map;
    }

    static Map<String, Object> asMap(NewLayoutOptions layout) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", layout.getType().getName());
        map.put("name", layout.getName());
        map.put("appIds", new ArrayList<>());
        map.put("actIds", new ArrayList<>());
        map.put("context", layout.getContext());
        // A UUID string starts with eight hex digits and a hyphen, so this yields those nine
        // characters, such as "123e4567-", and changes on every call.
        map.put("token", UUID.randomUUID().toString().substring(0,9));
        return map;
    }

    private static List<Map<String, Object>> componentsToList(List<LayoutComponent> components) {
        // The method reference resolves to the private LayoutComponent overload from the element
        // type, and a null list throws here.
        return components.stream().map(LayoutConverter::asMap).collect(Collectors.toList());
    }

    private static Map<String, Object> asMap(LayoutComponent layout) {
        Map<String, Object> map = new HashMap<>();
        map.put("application", layout.getApplication());
        map.put("type", layout.getComponentType().getName());
        map.put("state", layout.getState());
        return map;
    }
}
