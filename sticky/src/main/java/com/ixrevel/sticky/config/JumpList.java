/*
 * Immutable tree for an application's jump list: the list holds an enabled flag and categories,
 * each category holds a type, a title and actions, and each action holds an icon, a kind and two
 * titles. Every field is set in a constructor, and each list is kept as passed rather than copied.
 */
package com.ixrevel.sticky.config;

import java.util.List;

/**
 * The jump list of an application: whether it is enabled and its categories of actions.
 */
public class JumpList {
    private final boolean enabled;
    /**
     * The caller's list, held by reference; null is stored as is.
     */
    private final List<Category> categories;

    public JumpList(final boolean enabled, final List<Category> categories) {
        this.enabled = enabled;
        this.categories = categories;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /** Kinds of jump list categories */
    public enum CategoryType {
        PREDEFINED,
        CUSTOM
    }

    /** Kinds of jump list actions */
    public enum ActionType {
        /**
         * Three action kinds; each Action holds exactly one of them in its type field.
         */
        NEW_INSTANCE,
        CENTER,
        CLOSE
    }

    /**
     * A titled group of actions.
     */
    public static class Category {
        private final CategoryType type;
        private final String title;
        private final List<Action> actions;

        /**
         * Stores the type, title and action list as given, with no copy or null check, so a
         * category shares its action list with the caller.
         */
        public Category(final CategoryType type, final String title, final List<Action> actions) {
            this.type = type;
            this.title = title;
            this.actions = actions;
        }

        public CategoryType getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public List<Action> getActions() {
            return actions;
        }
    }

    /**
     * One action, with the titles shown when one or several instances are running.
     */
    public static class Action {
        private final String icon;
        private final ActionType type;
        /**
         * Both titles are always stored; choosing between them is left to the code that shows the
         * action.
         */
        private final String singleInstanceTitle;
        private final String multiInstanceTitle;

        public Action(final String icon, final ActionType type, final String singleInstanceTitle,
                      final String multiInstanceTitle) {
            this.icon = icon;
            this.type = type;
            this.singleInstanceTitle = singleInstanceTitle;
            this.multiInstanceTitle = multiInstanceTitle;
        }

        public String getIcon() {
            return icon;
        }

        public ActionType getType() {
            return type;
        }

        public String getSingleInstanceTitle() {
            return singleInstanceTitle;
        }

        public String getMultiInstanceTitle() {
            return multiInstanceTitle;
        }
    }
}
