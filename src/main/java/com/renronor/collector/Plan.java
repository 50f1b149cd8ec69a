/*
 * Parses a collection plan's JSON text and keeps its version, engine version, source entries and a
 * compact re-serialisation for callers to read.
 */
package com.renronor.collector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** An approved collection plan: its version, engine version and sources. */
final class Plan {
    final int version;
    final String engineVersion;
    final List<JsonElement> sources = new ArrayList<>();
    /** The parsed plan written back as compact JSON, keys in their original order. */
    final String json;

    private Plan(JsonObject plan) {
        JsonElement v = plan.get("version"), e = plan.get("engineVersion"), s = plan.get("sources");
        // Only presence and shape are checked here. A non-numeric primitive version then fails in
        // getAsInt with NumberFormatException rather than PLAN_FIELDS_MISSING.
        if (v == null || !v.isJsonPrimitive() || e == null || !e.isJsonPrimitive() || s == null || !s.isJsonArray())
            throw new IllegalStateException("PLAN_FIELDS_MISSING");
        version = v.getAsInt();
        engineVersion = e.getAsString();
        for (JsonElement source : (JsonArray) s) sources.add(source);
        json = plan.toString();
    }

    static Plan parse(String text) {
        JsonElement parsed = JsonParser.parseString(text);
        // A top level that is not an object, such as an array, is refused.
        if (!parsed.isJsonObject()) throw new IllegalStateException("PLAN_NOT_OBJECT");
        return new Plan(parsed.getAsJsonObject());
    }
}
