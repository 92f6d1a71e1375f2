// Example host: starts the add-on as a host product would, for one product (jira, confluence, bitbucket, bamboo,
// fecru). It creates a Spring context that scans the add-on's components for that product, with the host
// stand-ins as the beans the components import; publishes PluginEnabledEvent for the add-on's key; and serves the
// servlets, filters, REST resources and web resources (at /download/resources/<module key>/<name>) of
// src/main/resources/atlassian-plugin.xml with Jetty and Jersey on 127.0.0.1.
// Usage: ExampleHost <product> <port>   (the system administrator is admin / admin unless -Dexamplehost.adminPassword)
package examplehost;

import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.component.ComponentLocator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ExampleHost {
    private static final Logger logger = LoggerFactory.getLogger(ExampleHost.class);
    /**
     * Besides validating the constructor argument, these names are turned into annotation class
     * names by productComponent, so each entry needs a matching component annotation class on the
     * classpath.
     */
    public static final List<String> PRODUCTS = Arrays.asList("jira", "confluence", "bitbucket", "bamboo", "fecru");
    /**
     * Root packages scanned for components, and also the REST packages used when a rest module
     * names none.
     */
    private static final String[] ADD_ON_PACKAGES = {"com.priritor", "de.priritor"};
    /**
     * productComponent appends the capitalised product and "Component" to this prefix.
     */
    private static final String COMPONENT_ANNOTATIONS = "com.atlassian.plugin.spring.scanner.annotation.component.";

    private final String product;
    private final Server server;
    /**
     * Starts empty; registerStandIns and scanComponents fill it, and start refreshes it exactly
     * once.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final HostUserStore userStore;
    private String pluginKey;
    /** The descriptor's web resources: complete module key to its download resources (name to classpath location). */
    private final Map<String, Map<String, String>> webResources = new LinkedHashMap<>();
    /**
     * Null until start has opened the connector.
     */
    private String baseUrl;

    public ExampleHost(String product) {
        // An unknown product is rejected here, so the switch in registerStandIns and every
        // productComponent call only ever see one of the five names.
        if (!PRODUCTS.contains(product)) {
            throw new IllegalArgumentException("Unknown product " + product + ", take one of " + PRODUCTS);
        }
        this.product = product;
        this.server = new Server();
        this.userStore = new HostUserStore("admin", System.getProperty("examplehost.adminPassword", "admin"));
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count ends the process with exit code 2; a port that is not a number
        // makes parseInt throw NumberFormatException.
        if (args.length != 2) {
            System.err.println("usage: ExampleHost <" + String.join("|", PRODUCTS) + "> <port>");
            System.exit(2);
        }
        ExampleHost host = new ExampleHost(args[0]);
        host.start(Integer.parseInt(args[1]));
        logger.info("Example {} host serves {}", args[0], host.getBaseUrl());
        // Blocks the main thread until the server stops.
        host.server.join();
    }

    public void start(int port) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();

        Document descriptor = readDescriptor();
        pluginKey = descriptor.getDocumentElement().getAttribute("key");
        // getElementsByTagName finds web-resource elements at any depth. Each one is stored under
        // "pluginKey:moduleKey", and only its resources of type download are kept, so a plugin key
        // "sec" and a module key "ui" give "sec:ui"; when two resources share a name, the later
        // location wins.
        for (Element module : elements(descriptor.getDocumentElement(), "web-resource")) {
            Map<String, String> downloads = new LinkedHashMap<>();
            elements(module, "resource").stream().filter(resource -> "download".equals(resource.getAttribute("type")))
                    .forEach(resource -> downloads.put(resource.getAttribute("name"), resource.getAttribute("location")));
            webResources.put(pluginKey + ":" + module.getAttribute("key"), downloads);
        }
        registerStandIns();
        scanComponents();
        // Lookups go through getIfAvailable, so a type with no bean gives null rather than an
        // exception.
        ComponentLocator.setLookup(type -> context.getBeanProvider(type).getIfAvailable());
        context.refresh();
        // Runs after refresh and also forces creation of beans that refresh left uncreated, so a
        // component that cannot be built fails at startup.
        logComponents();

        HostPluginAccessor plugins = context.getBean(HostPluginAccessor.class);
        // Published only after the context is complete, so every component that registered a
        // listener while it was being created receives the event.
        context.getBean(HostEventPublisher.class).publish(new PluginEnabledEvent(plugins.getPlugin(pluginKey)));

        server.setHandler(webApplication(descriptor));
        server.start();
    }

    public void stop() throws Exception {
        // The server stops first so that no request reaches a component while the context is
        // closing; the scheduler is shut down before close.
        server.stop();
        context.getBean(HostSchedulerService.class).shutdown();
        context.close();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public HostUserStore getUserStore() {
        return userStore;
    }

    /** The host services the add-on imports with @ComponentImport and the product's import annotation. */
    private void registerStandIns() {
        // Fixed version reported for the add-on by the plugin accessor.
        String version = "1.0.0";
        HostEventPublisher events = new HostEventPublisher();
        // One login URI provider is shared, so WebSudo redirects go to the same login URL the rest
        // of the host uses.
        HostLoginUriProvider loginUriProvider = new HostLoginUriProvider(baseUrl);
        List<Object> standIns = new ArrayList<>(Arrays.asList(
                userStore,
                events,
                new HostApplicationProperties(product, baseUrl),
                new HostUserManager(userStore),
                new HostPluginSettingsFactory(),
                new HostTransactionTemplate(),
                new HostSchedulerService(),
                new HostTemplateRenderer(webResources),
                new HostPluginLicenseManager(pluginKey),
                new HostPluginAccessor(pluginKey, "Security", version),
                loginUriProvider,
                new HostXsrfTokenAccessor(),
                new HostActiveObjects(),
                new HostWebSudoManager(loginUriProvider),
                new HostLicenseHandler(),
                new HostLocaleResolver(),
                new HostTimeZoneManager(),
                new HostPluginMetadataManager(),
                new HostDirectoryManager(userStore),
                new HostCrowdDirectoryService(userStore),
                new HostCrowdService(userStore),
                new HostAuditService(),
                new HostDirectoryInstanceLoader(userStore),
                new HostComponentLocator()));
        File home = temporaryHome();
        switch (product) {
            case "jira":
                standIns.add(new HostJiraLicenseService());
                standIns.add(new HostJiraCluster(home));
                standIns.add(new HostJiraUsers(userStore));
                break;
            case "confluence":
                standIns.add(new HostAccessModeService());
                standIns.add(new HostSettingsManager());
                standIns.add(new HostConfluenceCluster(home));
                standIns.add(new HostConfluenceUsers(userStore));
                break;
            case "bitbucket":
                standIns.add(new HostBitbucketUserService(userStore));
                standIns.add(new HostBitbucketCluster(home));
                standIns.add(new HostBitbucketSecurity(userStore));
                break;
            case "bamboo":
                standIns.add(new HostBambooHome(home));
                standIns.add(new HostBambooUsers(userStore));
                break;
            case "fecru":
                standIns.add(new HostAuthenticationListener());
                break;
            // Unreachable, since the constructor admits only these five products; fecru gets just
            // the authentication listener.
            default:
        }
        for (Object standIn : standIns) {
            context.getBeanFactory().registerSingleton("host." + standIn.getClass().getSimpleName(), standIn);
        }
    }

    /** The product's home directory, a new empty one for each host. */
    private static File temporaryHome() {
        // Each call makes a new empty directory, so two hosts never share state on disk.
        try {
            return Files.createTempDirectory("examplehost-home").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Annotation> annotation(String name) {
        // A missing annotation class stops startup with IllegalStateException instead of silently
        // scanning without it.
        try {
            return (Class<? extends Annotation>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Class<? extends Annotation> productComponent(String p) {
        // Example: "bitbucket" gives
        // com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent, and "fecru"
        // gives FecruComponent. The product string must not be empty.
        return annotation(COMPONENT_ANNOTATIONS + p.substring(0, 1).toUpperCase(Locale.ROOT) + p.substring(1) + "Component");
    }

    /** Leaves out classes that are marked as components of other products only. */
    private TypeFilter otherProductsOnly() {
        // A filter result of true excludes the class. On a confluence host, a class marked only
        // @JiraComponent is excluded; a class marked both @JiraComponent and @ConfluenceComponent
        // is kept; a class with no product annotation is kept.
        return (reader, factory) -> {
            Set<String> annotations = reader.getAnnotationMetadata().getAnnotationTypes();
            boolean forSomeProduct = PRODUCTS.stream().anyMatch(p -> annotations.contains(productComponent(p).getName()));
            return forSomeProduct && !annotations.contains(productComponent(product).getName());
        };
    }

    private void addFilters(ClassPathScanningCandidateComponentProvider scanner, List<Class<? extends Annotation>> include) {
        // A class is a candidate when it carries any one of the listed annotations; the exclude
        // filter then removes classes that belong to other products only, and Spring checks
        // exclude filters before include filters.
        include.forEach(a -> scanner.addIncludeFilter(new AnnotationTypeFilter(a)));
        scanner.addExcludeFilter(otherProductsOnly());
    }

    private void scanComponents() {
        // The false argument turns off Spring's default filters, so only the annotations added
        // below select components.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.setBeanNameGenerator(new AnnotationBeanNameGenerator() {
            @Override
            public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
                // Starts from Spring's name, which is the annotation's value or the uncapitalised
                // simple class name.
                String name = super.generateBeanName(definition, registry);
                Map<String, Object> component = ((AnnotatedBeanDefinition) definition).getMetadata()
                        .getAnnotationAttributes(productComponent(product).getName());
                // A non-empty value on this product's component annotation overrides that name; an
                // empty string is the annotation's default and means no name was given.
                if (component != null && !"".equals(component.get("value"))) {
                    name = (String) component.get("value");
                }
                // When the name is already taken, the full class name is used instead. Example:
                // com.priritor.a.Foo and de.priritor.b.Foo both map to "foo", so the second one
                // registers as "de.priritor.b.Foo".
                return registry.containsBeanDefinition(name) ? definition.getBeanClassName() : name;
            }
        });
        // The javax and jakarta Named annotations, Spring's Component and the product's component
        // annotation all mark components. AnnotationTypeFilter also matches annotations
        // meta-annotated with Component.
        addFilters(scanner, Arrays.asList(javax.inject.Named.class, jakarta.inject.Named.class,
                org.springframework.stereotype.Component.class, productComponent(product)));
        scanner.scan(ADD_ON_PACKAGES);
    }

    private void logComponents() {
        List<String> created = new ArrayList<>();
        for (String name : context.getBeanDefinitionNames()) {
            // The class name is null for beans built from factory methods, and classes under
            // org.springframework are the context's own infrastructure; both are skipped.
            String className = context.getBeanDefinition(name).getBeanClassName();
            if (className != null && !className.startsWith("org.springframework")) {
                context.getBean(name);
                created.add(className);
            }
        }
        logger.info("Created {} components for {}: {}", created.size(), product, created);
    }

    private static Document readDescriptor() throws Exception {
        // The descriptor is read from the classpath root; when it is absent, startup stops with
        // IllegalStateException.
        try (InputStream in = ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        // Matches descendants at any depth in document order, not only direct children. The nodes
        // are copied into a list so that callers can use for-each and streams.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** The component of that class the context made, or a new one wired from the context. */
    private Object instance(Class<?> type) {
        // Only a bean whose definition names exactly this class is reused, so a bean of a subclass
        // is not returned for its parent type.
        String[] names = context.getBeanNamesForType(type);
        for (String name : names) {
            if (type.getName().equals(context.getBeanDefinition(name).getBeanClassName())) {
                return context.getBean(name);
            }
        }
        // A class that is not a bean is built and autowired from the context but not registered,
        // so each call creates another instance.
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    private boolean forThisProduct(Class<?> type) {
        // The same rule as otherProductsOnly, applied to a loaded class: classes without any
        // product annotation pass. isAnnotationPresent only sees annotations with runtime
        // retention.
        boolean forSomeProduct = PRODUCTS.stream().anyMatch(p -> type.isAnnotationPresent(productComponent(p)));
        return !forSomeProduct || type.isAnnotationPresent(productComponent(product));
    }

    /** The host's authentication chain: the git server's authentication handlers on bitbucket, then HTTP basic and the session. */
    public void addAuthenticationFilters(ServletContextHandler web) {
        // These filters are added before the descriptor's filters, so they run first, with the
        // bitbucket one ahead of basic and session authentication. They only see REQUEST
        // dispatches, whereas the add-on's filters also see FORWARD.
        if ("bitbucket".equals(product)) {
            web.addFilter(new FilterHolder(new HostBitbucketAuthenticationFilter(context)), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        web.addFilter(new FilterHolder(new HostAuthenticationFilter(userStore)), "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private ServletContextHandler webApplication(Document descriptor) throws Exception {
        // SESSIONS gives requests an HttpSession, which the session login of the authentication
        // filter and seraph's authenticator rely on.
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        web.setContextPath("/");
        addAuthenticationFilters(web);
        Element root = descriptor.getDocumentElement();
        for (Element filter : elements(root, "servlet-filter")) {
            // A class name that does not resolve throws ClassNotFoundException and aborts start.
            Class<?> type = Class.forName(filter.getAttribute("class"));
            if (!forThisProduct(type)) {
                continue;
            }
            // One holder, and so one filter instance, serves all of the module's url-patterns.
            FilterHolder holder = new FilterHolder((Filter) instance(type));
            for (Element pattern : elements(filter, "url-pattern")) {
                web.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
            }
        }
        for (Element servlet : elements(root, "servlet")) {
            Class<?> type = Class.forName(servlet.getAttribute("class"));
            if (!forThisProduct(type)) {
                continue;
            }
            // The servlet is named by its module key.
            ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), (Servlet) instance(type));
            for (Element pattern : elements(servlet, "url-pattern")) {
                web.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        // Each download resource gets its own servlet at HostTemplateRenderer.downloadPath and is
        // streamed from the classpath; the content type is always JavaScript, whatever the file
        // holds.
        webResources.forEach((module, downloads) -> downloads.forEach((name, location) ->
                web.addServlet(new ServletHolder(new HttpServlet() {
                    @Override
                    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                        response.setContentType("application/javascript;charset=utf-8");
                        try (InputStream in = ExampleHost.class.getResourceAsStream("/" + location)) {
                            in.transferTo(response.getOutputStream());
                        }
                    }
                }), HostTemplateRenderer.downloadPath(module, name))));
        for (Element rest : elements(root, "rest")) {
            Set<Object> resources = new LinkedHashSet<>();
            // Each rest module gets a fresh scanner that picks @Path resources and @Provider
            // classes, minus those of other products only.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            addFilters(scanner, Arrays.asList(Path.class, Provider.class));
            List<String> packages = new ArrayList<>();
            elements(rest, "package").forEach(p -> packages.add(p.getTextContent().trim()));
            // Packages come from the module's package elements, falling back to the add-on's root
            // packages when there are none.
            for (String pkg : packages.isEmpty() ? Arrays.asList(ADD_ON_PACKAGES) : packages) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                    // The set drops repeats whenever instance returns the same context bean for a
                    // class found twice through overlapping packages.
                    resources.add(instance(Class.forName(candidate.getBeanClassName())));
                }
            }
            // A rest module that yields no classes is not mounted at all.
            if (!resources.isEmpty()) {
                ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).registerInstances(resources);
                web.addServlet(new ServletHolder(new ServletContainer(config)),
                        "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
                logger.info("REST {} serves {} resources and providers", rest.getAttribute("path"), resources.size());
            }
        }
        return web;
    }
}
