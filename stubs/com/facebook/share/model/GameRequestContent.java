// Stand-in for the Facebook SDK's GameRequestContent: keeps only the data, the one field read back
// (through a Graph request for the request id).
package com.facebook.share.model;

public final class GameRequestContent {

    private final String data;

    private GameRequestContent(Builder builder) {
        this.data = builder.data;
    }

    public String getData() {
        return data;
    }

    public enum ActionType {
        SEND, TURN
    }

    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        private String data;

        /**
         * Unlike the SDK's builder, every setter here but setData drops its argument.
         */
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            return this;
        }

        public Builder setTo(String to) {
            return this;
        }

        public Builder setObjectId(String objectId) {
            return this;
        }

        public Builder setFilters(Filters filters) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
