/*
 * Points Jackson at the builders that RunningInstanceData and its nested Folder and Auth types
 * define, so each is read through its own builder. GdModule pairs each of these with its target.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixrevel.glue.internal.env.RunningInstanceData;

@JsonDeserialize(builder = RunningInstanceData.Builder.class)
public abstract class RunningInstanceDataMixin {

    @JsonDeserialize(builder = RunningInstanceData.Folder.Builder.class)
    public abstract class Folder {
    }

    @JsonDeserialize(builder = RunningInstanceData.Auth.Builder.class)
    public abstract class Auth{
    }
}
