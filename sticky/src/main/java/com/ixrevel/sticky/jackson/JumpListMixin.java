/*
 * Supplies creators for JumpList and its nested Category and Action types so a whole jump list can
 * be read from nested JSON. The categories array becomes Category objects, and each of them holds
 * an actions array of Action objects.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.sticky.config.JumpList;

import java.util.List;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link JumpList} class.
 *
 */
public abstract class JumpListMixin extends JumpList {
    @JsonCreator
    public JumpListMixin(@JsonProperty("enabled") boolean enabled,
                         @JsonProperty("categories") List<JumpList.Category> categories) {
        super(enabled, categories);
    }

    /**
     * Mix-in annotations apply only to the class they are attached to, so each nested type needs
     * its own mix-in rather than inheriting the outer one.
     */
    public static abstract class Category extends JumpList.Category {
        @JsonCreator
        public Category(@JsonProperty("type") JumpList.CategoryType type,
                        @JsonProperty("title") String title,
                        @JsonProperty("actions") List<JumpList.Action> actions) {
            super(type, title, actions);
        }
    }

    public static abstract class Action extends JumpList.Action {
        @JsonCreator
        public Action(@JsonProperty("icon") String icon,
                      @JsonProperty("type") JumpList.ActionType type,
                      @JsonProperty("singleInstanceTitle") String singleInstanceTitle,
                      @JsonProperty("multiInstanceTitle") String multiInstanceTitle) {
            super(icon, type, singleInstanceTitle, multiInstanceTitle);
        }
    }

}
