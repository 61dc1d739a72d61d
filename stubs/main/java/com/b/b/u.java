// Stand-in for the game's obfuscated Gson (com.b.b, not published): u is JsonSyntaxException.
package com.b.b;

public class u extends RuntimeException {
    u(Throwable cause) {
        super(cause);
    }
}
