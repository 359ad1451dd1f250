package com.atlassian.bitbucket.mail;

/**
 * Stand-in of Bitbucket's mail message and its builder for running the plug-in without Bitbucket.
 */
public class MailMessage {

    private final String to;
    private final String subject;
    private final String text;

    private MailMessage(Builder builder) {
        this.to = builder.to;
        this.subject = builder.subject;
        this.text = builder.text;
    }

    public static class Builder {
        private String to;
        private String subject;
        private String text;

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(this);
        }
    }
}
