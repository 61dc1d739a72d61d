// Stand-in for the game's obfuscated Gson (com.b.b, not published): l is JsonElement; it hands on to com.google.gson.
package com.b.b;

import com.google.gson.JsonElement;

public class l {
    private final JsonElement element;

    l(JsonElement element) {
        this.element = element;
    }

    public String b() {
        return element.getAsString();
    }

    public int e() {
        return element.getAsInt();
    }

    public o k() {
        return new o(element.getAsJsonObject());
    }

    public boolean q() {
        return element.isJsonPrimitive();
    }
}
