package com.telreno.spades;

/**
 * One chat message at the table: the sender's side, the text, the sender's name and the sender's
 * picture URL (null when there is none).
 */
public class SRChat {
    private final Side side;
    private final String message;
    private final String name;
    private final String url;

    public SRChat(Side side, String message, String name, String url) {
        this.side = side;
        this.message = message;
        this.name = name;
        this.url = url;
    }

    public Side getSide() {
        return side;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
