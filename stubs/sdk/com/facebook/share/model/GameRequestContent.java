/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook.share.model;

/**
 * Keeps only title, message and recipient; the SDK's content also has action type, data and
 * filters.
 */
public final class GameRequestContent {
    private final String title;
    private final String message;
    private final String to;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        to = builder.to;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTo() {
        return to;
    }

    public static final class Builder {
        private String title;
        private String message;
        private String to;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
