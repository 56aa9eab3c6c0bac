/*
 * Turns the values held in a ConfigState into org.json objects, with FieldIndex metadata choosing
 * which fields appear, under which keys, and whether they are masked. compound nests entries under
 * their group name, and folds each nested group into the parent entry that points at it; flat keys
 * every entry by its flat name. Both read each value through the index and put an empty array or
 * object in place of a null that has a collection or map default. They then redact if asked, and
 * convert to JSON-ready values through the shared helpers below.
 */
package com.dorbefen.locationmanager.config.io;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.ConfigState;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonIO: helper utilities to build JSONObject from a ConfigState and FieldIndex metadata.
 *
 * Usage:
 *  JSONObject json = JsonIO.compound(index, state, true); // compound, redacted
 *  JSONObject flat = JsonIO.flat(index, state, false);
 */
public final class JsonIO {

  /**
   * Only static helpers, so no instances.
   */
  private JsonIO() {}

  /**
   * Put a value under a non-empty key, storing JSONObject.NULL for null values.
   */
  public static void putJsonValue(JSONObject json, String key, Object value) {
    // A null or empty key is dropped silently, and a JSONException from put (for example for a
    // non-finite double) is swallowed, so callers never see a failed write.
    if (key == null || key.isEmpty()) return;
    try {
      json.put(key, (value == null) ? JSONObject.NULL : value);
    } catch (JSONException ignore) { }
  }

  /**
   * Groups listed in nestedGroups are skipped at the top level because they are emitted inside the
   * parent entry whose nestedGroup names them; if group "db" has a nested entry pointing at
   * "pool", the result holds db.<entry key> = {pool fields} and no root "pool".
   */
  public static JSONObject compound(final FieldIndex index, final ConfigState state, final boolean redactSensitive) {
    final JSONObject root = new JSONObject();

    for (Map.Entry<String, List<FieldIndex.Meta>> entry : index.byGroup.entrySet()) {
      String groupName = entry.getKey();

      if (index.nestedGroups.contains(groupName)) {
        continue;
      }

      JSONObject groupJ = new JSONObject();
      for (FieldIndex.Meta m : entry.getValue()) {

        if (m.isNested) {
          JSONObject nested = new JSONObject();
          // A nested group with no entries still yields an empty object under the parent key.
          List<FieldIndex.Meta> nestedMetas = index.byGroup.get(m.nestedGroup);
          if (nestedMetas != null) {
            for (FieldIndex.Meta nm : nestedMetas) {
              Object nv = index.read(state, nm);
              // A null without a collection or map default stays null, and putJsonValue then
              // stores JSONObject.NULL, so the key is present with a null value.
              if (nv == null) {
                if      (nm.hasDefaultCollection) { nv = new JSONArray(); }
                else if (nm.hasDefaultMap)        { nv = new JSONObject(); }
              }
              // Redaction runs before normalizing, so redactValue sees the raw Map, Collection or
              // array and returns JSONObject or JSONArray, which normalizeForJson passes through
              // unchanged.
              if (redactSensitive && nm.redact) nv = redactValue(nv);
              putJsonValue(nested, nm.key, normalizeForJson(nv));
            }
          }
          putJsonValue(groupJ, m.key, nested);
        } else {
          Object v = index.read(state, m);
          if (v == null) {
            if      (m.hasDefaultCollection) { v = new JSONArray(); }
            else if (m.hasDefaultMap)        { v = new JSONObject(); }
          }
          if (redactSensitive && m.redact) v = redactValue(v);
          putJsonValue(groupJ, m.key, normalizeForJson(v));
        }
      }
      // The group object is added even when it ended up empty.
      putJsonValue(root, groupName, groupJ);
    }

    return root;
  }

  /**
   * Build a flat JSON object using meta.flat keys, with optional redaction.
   * For nested entries (meta.isNested), include a compact sub-object keyed by
   * the child keys, but still honoring each child's redact flag if requested.
   */
  public static JSONObject flat(
    FieldIndex index,
    ConfigState state,
    boolean redactSensitive
  ) {
    JSONObject flatJ = new JSONObject();

    for (FieldIndex.Meta m : index.all) {
      // Entries without a flat name never reach the flat output.
      if (m.flat == null || m.flat.isEmpty()) continue;

      // The sub-object is keyed by each child's key, not its flat name, and sits under the
      // parent's flat name.
      if (m.isNested) {
        JSONObject nested = new JSONObject();
        List<FieldIndex.Meta> list = index.byGroup.get(m.nestedGroup);
        if (list != null) {
          for (FieldIndex.Meta nm : list) {
            Object nv = index.read(state, nm);

            if (nv == null) {
              if (nm.hasDefaultCollection) { nv = new JSONArray(); }
              else if (nm.hasDefaultMap)   { nv = new JSONObject(); }
            }
            if (redactSensitive && nm.redact) nv = redactValue(nv);
            // JSONObject.put with a null value removes the key, so null children are left out
            // here, whereas compound writes them as JSON null.
            try { nested.put(nm.key, normalizeForJson(nv)); } catch (JSONException ignore) {}
          }
        }
        try {
          // Entries sharing a flat name overwrite one another, and the last one in index.all wins.
          flatJ.put(m.flat, nested);
        } catch (JSONException ex) {}
      } else {
        // scalar/collection/map leaf
        Object v = index.getFromState(state, m);

        if (v == null) {
          if      (m.hasDefaultCollection) v = new JSONArray();
          else if (m.hasDefaultMap)        v = new JSONObject();
        }

        // A scalar still null after the default checks is omitted rather than written as null.
        if (v == null) continue; // for scalars, leave undefined if still null

        try {
          // Redacted values skip toJsonValue, since redactValue already returns strings, numbers,
          // booleans or JSON containers.
          Object out = (m.redact && redactSensitive) ? redactValue(v) : toJsonValue(v);
          flatJ.put(m.flat, out);
        } catch (JSONException ex) {}
      }
    }

    return flatJ;
  }


  /**
   * Source keys go in first and destination keys then overwrite them, so the destination wins on
   * conflicts: destination {a:1} with source {a:2,b:3} gives {a:1,b:3}. Nested objects are shared
   * by reference, not copied.
   */
  public static JSONObject merge(JSONObject destination, JSONObject source) {
    JSONObject merged = new JSONObject();

    for (Iterator<String> it = source.keys(); it.hasNext();) {
      String key = it.next();
      Object value = source.opt(key);
      putJsonValue(merged, key, value);
    }
    for (Iterator<String> it = destination.keys(); it.hasNext();) {
      String key = it.next();
      Object value = destination.opt(key);
      putJsonValue(merged, key, value);
    }
    return merged;
  }

  /**
   * Build a redacted mirror of input. Strings of 10 chars or more: first 5 chars + "✱✱✱",
   * shorter strings: "✱✱✱".
   * Non-strings (JSONObject/JSONArray/Map/Collection/array): deep shape preserved with redacted leaves.
   */
  public static Object redactValue(Object value) {
    // JSONObject.NULL is returned as is, so nulls stay nulls in a redacted mirror.
    if (value == null || value == JSONObject.NULL) return value;

    if (value instanceof String) {
      String s = (String) value;
      // "abcdefghij" (10 chars) becomes "abcde✱✱✱", while "abcdefghi" (9 chars) becomes just
      // "✱✱✱".
      return (s.length() >= 10) ? (s.substring(0, 5) + "✱✱✱") : "✱✱✱";
    }

    if (value instanceof JSONObject) {
      JSONObject in = (JSONObject) value;
      JSONObject out = new JSONObject();
      Iterator<String> it = in.keys();
      while (it.hasNext()) {
        String k = it.next();
        Object v = in.opt(k);
        try { out.put(k, redactValue(v)); } catch (JSONException ignore) {}
      }
      return out;
    }

    if (value instanceof Map) {
      JSONObject out = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        // Keys are stringified, so a null key becomes "null" and keys that collide after
        // conversion keep the last value.
        String k = String.valueOf(e.getKey());
        Object v = redactValue(e.getValue());
        try { out.put(k, v); } catch (JSONException ignore) {}
      }
      return out;
    }

    if (value instanceof Collection) {
      JSONArray out = new JSONArray();
      for (Object v : (Collection<?>) value) out.put(redactValue(v));
      return out;
    }

    if (value.getClass().isArray()) {
      JSONArray out = new JSONArray();
      int len = Array.getLength(value);
      for (int i = 0; i < len; i++) out.put(redactValue(Array.get(value, i)));
      return out;
    }

    // Keep numbers/booleans; everything else becomes a redaction token
    if (value instanceof Number || value instanceof Boolean) return value;
    // Numbers and booleans above pass through unmasked; any other object, such as an enum, is
    // replaced by the token.
    return "✱✱✱";
  }

  @SuppressWarnings("unchecked")
  public static Object toJsonValue(Object o) {
    // Unlike normalizeForJson, null becomes JSONObject.NULL here rather than staying null.
    if (o == null)                            return JSONObject.NULL;
    if (o instanceof String)                  return (String) o;
    // Float is widened to double, so 0.1f comes out as 0.10000000149011612.
    if (o instanceof Float)                   return ((Float) o).doubleValue();
    if (o instanceof Number)                  return (Number) o;
    if (o instanceof Boolean)                 return (Boolean) o;
    if (o instanceof JSONObject)              return (JSONObject) o;
    if (o instanceof JSONArray)               return (JSONArray) o;
    if (o instanceof Map<?, ?>)               return mapToJson((Map<?, ?>) o);
    if (o instanceof Iterable<?>)             return iterableToJson((Iterable<?>) o);
    if (o.getClass().isArray()) {
      int len = Array.getLength(o);
      JSONArray a = new JSONArray();
      for (int i = 0; i < len; i++) a.put(toJsonValue(Array.get(o, i)));
      return a;
    }
    // Anything unrecognized falls back to its toString text.
    return String.valueOf(o);
  }

  @SuppressWarnings("unchecked")
  public static Object normalizeForJson(Object o) {
    // null stays null so that putJsonValue writes JSONObject.NULL for it.
    if (o == null)                            return null;
    if (o instanceof JSONObject || o instanceof JSONArray) return o;
    // The map goes to the JSONObject constructor without recursing here, and the unchecked cast
    // assumes string keys.
    if (o instanceof Map<?,?>)                return new JSONObject((Map<String, Object>) o);
    if (o instanceof Collection<?>) {
      JSONArray a = new JSONArray();
      for (Object e : (Collection<?>) o) a.put(normalizeForJson(e));
      return a;
    }
    if (o.getClass().isArray()) {
      JSONArray a = new JSONArray();
      int len = Array.getLength(o);
      for (int i = 0; i < len; i++) a.put(normalizeForJson(Array.get(o, i)));
      return a;
    }
    // Scalars, Float included, are returned unchanged.
    return o;
  }

  public static JSONObject mapToJson(Map<?, ?> map) {
    JSONObject m = new JSONObject();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      String k = String.valueOf(e.getKey());
      Object v = toJsonValue(e.getValue());
      try { m.put(k, v); } catch (JSONException ignore) {}
    }
    return m;
  }

  public static JSONArray iterableToJson(Iterable<?> it) {
    JSONArray a = new JSONArray();
    for (Object v : it) a.put(toJsonValue(v));
    return a;
  }
}
