/*
 * Jackson module that pairs Instance with InstanceMixIn, so Instance is read through the mix-in's
 * builder and written with its annotations.
 */
package com.ixrevel.glue.internal.json;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ixrevel.glue.core.interop.Instance;

public class InteropModule extends SimpleModule {

    public InteropModule(){
        super("InteropModule");
    }

    @Override
    public void setupModule(Module.SetupContext context) {
        context.setMixInAnnotations(Instance.class, InstanceMixIn.class);
        // Calling super keeps whatever SimpleModule itself registers.
        super.setupModule(context);
    }
}
