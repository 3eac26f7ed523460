/*
 * Jackson module that attaches builder-based mix-ins to the environment types: StartingOptions,
 * StartingContext, ApplicationConfig and RunningInstanceData with its nested Auth and Folder. Once
 * registered on a mapper, reading JSON into any of these goes through the builder named by the
 * paired mix-in.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ixrevel.glue.internal.env.ApplicationConfig;
import com.ixrevel.glue.internal.env.RunningInstanceData;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.glue.internal.env.StartingOptions;

public class GdModule extends SimpleModule {

    public GdModule() {
        super("GdModule", new Version(1, 0, 0, null, "com.glue42", "gd"));
    }

    @Override
    public void setupModule(Module.SetupContext context) {

        context.setMixInAnnotations(StartingOptions.class, StartingOptionsMixin.class);
        context.setMixInAnnotations(StartingContext.class, StartingContextMixin.class);
        context.setMixInAnnotations(ApplicationConfig.class, ApplicationConfigMixin.class);
        context.setMixInAnnotations(RunningInstanceData.class, RunningInstanceDataMixin.class);
        // Nested types need their own pairing, because a mix-in on the outer class does not carry
        // over to classes nested in it.
        context.setMixInAnnotations(RunningInstanceData.Auth.class, RunningInstanceDataMixin.Auth.class);
        context.setMixInAnnotations(RunningInstanceData.Folder.class, RunningInstanceDataMixin.Folder.class);
    }
}
