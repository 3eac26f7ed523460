/*
 * Names of the interop methods on the ACS side, grouped into control, entitlement and application
 * regions; each string is passed unchanged to invoke or registerAsync, so editing one changes
 * which remote method is called or registered.
 */
package com.ixrevel.glue.internal.acs;

final class AgmMethodNames {
    //region Control
    static final String SHUTDOWN = "T42.ACS.Shutdown";
    /**
     * Registered rather than invoked by Entitlements, which answers each call with a map holding
     * "prevent".
     */
    static final String ON_GD_SHUTDOWN = "T42.ACS.OnGDShutdown";
    /**
     * Invoked like SHUTDOWN by Entitlements, with "autoSave" and "showDialog" arguments.
     */
    static final String RESTART = "T42.ACS.Restart";
    static final String FEEDBACK = "T42.ACS.Feedback";
    static final String GET_CONFIGURATION_REGION = "T42.ACS.GetConfigurationRegion";
    static final String SET_CONFIGURATION_REGION = "T42.ACS.SetConfigurationRegion";
    //endregion
    //region Entitlement
    static final String GET_USER = "T42.ACS.GetUser";
    static final String GET_BRANCHES = "T42.ACS.GetBranches";
    static final String GET_CURRENT_BRANCH = "T42.ACS.GetCurrentBranch";
    static final String SET_CURRENT_BRANCH = "T42.ACS.SetCurrentBranch";
    static final String GET_FUNCTIONAL_ENTITLEMENT = "T42.ACS.GetFunctionalEntitlement";
    static final String CAN_I = "T42.ACS.CanI";
    //endregion
    //region Application
    static final String START_APPLICATION = "T42.ACS.StartApplication";
    /**
     * Invoked by AcsApplicationInstance.closeAsync with "Id" and "Name" arguments.
     */
    static final String STOP_APPLICATION = "T42.ACS.StopApplication";
    static final String ACTIVATE_APPLICATION = "T42.ACS.ActivateApplication";
    static final String RUN_APPLICATION = "T42.ACS.RunApplication";
    static final String ON_EVENT = "T42.ACS.OnEvent";
    static final String ON_SHUTDOWN = "T42.ACS.OnShutdown";
    static final String GET_APPLICATIONS = "T42.ACS.GetApplications";
    static final String REGISTER_APPLICATION = "T42.ACS.RegisterApplication";
    static final String UNREGISTER_APPLICATION = "T42.ACS.UnregisterApplication";
    static final String REGISTER_INSTANCE = "T42.ACS.RegisterInstance";
    //endregion
}
