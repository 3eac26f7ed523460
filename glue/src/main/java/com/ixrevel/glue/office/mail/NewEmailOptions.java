/*
 * Collects the settings for a new email through chained builder calls: "to" and "cc" addresses go
 * into growing lists, and the subject and body are single values. build() hands the builder to the
 * private NewEmailOptions constructor, which is the only way to create an instance.
 */
package com.ixrevel.glue.office.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contract for new email configuration
 */
public class NewEmailOptions {
    private NewEmailOptions(Builder<?> builder) {

    }


    /**
     * The self-referencing type parameter lets a subclass builder return its own type from each
     * chained setter.
     */
    public static abstract class Builder<B extends Builder<B>> {

        protected Builder() {
        }

        protected final List<String> to = new ArrayList<>();

        protected final List<String> cc = new ArrayList<>();

        protected String subject;

        protected String body;

        @SuppressWarnings("unchecked")
        protected B self() {
            // This unchecked cast is valid only if each subclass declares B as its own type.
            return (B) this;
        }

        public NewEmailOptions build() {
            return new NewEmailOptions(this);
        }


        public B to(String... value) {
            // Appends to the list, so repeated calls add up and duplicates are kept.
            to.addAll(Arrays.asList(value));
            return self();
        }


        public B cc(String... value) {
            cc.addAll(Arrays.asList(value));
            return self();
        }

        /**
         * Overwrites the previous subject, so the last call wins.
         */
        public B subject(String subject) {
            this.subject = subject;
            return self();
        }

        public B body(String body) {
            this.body = body;
            return self();
        }

    }
}
