// Stand-in for the game's obfuscated Gson (com.b.b, not published): q is JsonParser; it hands on to com.google.gson.
package com.b.b;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class q {
    public l a(String json) {
        try {
            return new l(JsonParser.parseString(json));
        } catch (JsonSyntaxException e) {
            throw new u(e);
        }
    }
}
