// Stand-in for the game's obfuscated Gson (com.b.b, not published): o is JsonObject; it hands on to com.google.gson.
package com.b.b;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class o {
    private final JsonObject object;

    o(JsonObject object) {
        this.object = object;
    }

    public boolean a(String name) {
        return object.has(name);
    }

    public l b(String name) {
        JsonElement member = object.get(name);
        return member == null ? null : new l(member);
    }
}
