package host;

/**
 * Stand-in of Confluence's service container for running the plug-in without Confluence: creates the
 * host's services and registers them with {@link Host} (ActiveObjects comes separately, made from the
 * descriptor's entities).
 */
public final class HostServices {

    private HostServices() {
    }

    public static void install() {
        HostI18nResolver i18n = new HostI18nResolver("restauth.properties");
        Host.register(i18n, null);
        Host.register(new HostTemplateRenderer(i18n), null);
        Host.register(new HostPluginSettingsFactory(), null);
        Host.register(new HostUserManager(), null);
        Host.register(new HostUserAccessor(), "userAccessor");
        Host.register(new HostCrowdService(), null);
        Host.register(new HostTransactionTemplate(), null);
        Host.register(new HostWebSudoManager(), null);
        Host.register(new HostLoginUriProvider(), null);
        Host.register(new HostSettingsManager(), "settingsManager");
        Host.register(new HostBootstrapManager(), "bootstrapManager");
        Host.register(new HostMultiQueueTaskManager(), "taskManager");
        Host.register(new HostLicenseService(), null);
        Host.register(new HostLicenseHandler(), null);
        Host.register(new HostPluginLicenseManager(), null);
    }
}
