// Stand-in for the game's obfuscated Gson (com.b.b, not published): g is GsonBuilder; it hands on to com.google.gson.
package com.b.b;

public class g {
    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public g a() {
        builder.serializeNulls();
        return this;
    }

    public f b() {
        return new f(builder.create());
    }
}
