// Stand-in for the game's obfuscated Gson (com.b.b, not published): f is Gson; it hands on to com.google.gson.
package com.b.b;

public class f {
    private final com.google.gson.Gson gson;

    f(com.google.gson.Gson gson) {
        this.gson = gson;
    }

    public String a(Object src) {
        return gson.toJson(src);
    }
}
