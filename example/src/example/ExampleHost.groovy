/*
 * Builds a Grails-like runtime without a servlet container, so the plug-in can be run end to end.
 * The constructor follows a fixed order: it registers the application, then the session factory,
 * then the plug-in's beans, refreshes the context, adds GORM methods and sets up converters. It
 * then generates the DataSources. The application, context, session factory and XML directory are
 * shared with the endpoint and with withSession. The endpoint also receives withSession as its
 * around hook.
 */
package example

import com.isomorphic.servlet.IDACall
import com.lordetor.grails.smartclient.GrailsSmartClientDataSourceUtil
import com.lordetor.grails.smartclient.GrailsSmartClientSharedUtil
import com.lordetor.grails.smartclient.JSInterfaceInjector
import grails.spring.BeanBuilder
import org.codehaus.groovy.grails.commons.ApplicationHolder
import org.codehaus.groovy.grails.commons.DefaultGrailsApplication
import org.codehaus.groovy.grails.commons.GrailsApplication
import org.codehaus.groovy.grails.compiler.injection.ClassInjector
import org.codehaus.groovy.grails.compiler.injection.DefaultGrailsDomainClassInjector
import org.codehaus.groovy.grails.compiler.injection.GrailsAwareClassLoader
import org.codehaus.groovy.grails.compiler.support.GrailsResourceLoader
import org.codehaus.groovy.grails.orm.hibernate.ConfigurableLocalSessionFactoryBean
import org.codehaus.groovy.grails.orm.hibernate.cfg.GrailsAnnotationConfiguration
import org.codehaus.groovy.grails.orm.hibernate.proxy.HibernateProxyHandler
import org.codehaus.groovy.grails.plugins.DomainClassGrailsPlugin
import org.codehaus.groovy.grails.plugins.orm.hibernate.HibernatePluginSupport
import org.codehaus.groovy.grails.validation.GrailsDomainClassValidator
import org.codehaus.groovy.grails.web.binding.DataBindingLazyMetaPropertyMap
import org.codehaus.groovy.grails.web.binding.DataBindingUtils
import org.codehaus.groovy.grails.web.converters.ConverterUtil
import org.codehaus.groovy.grails.web.converters.configuration.ConvertersConfigurationInitializer
import org.hibernate.SessionFactory
import org.codehaus.groovy.grails.commons.spring.GrailsApplicationContext
import org.springframework.context.support.StaticMessageSource
import org.springframework.core.io.FileSystemResource
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.orm.hibernate3.HibernateTransactionManager
import org.springframework.orm.hibernate3.SessionFactoryUtils
import org.springframework.orm.hibernate3.SessionHolder
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * The host's part for the example application, in place of a Grails 1.3 application: compiles
 * grails-app/domain as Grails does, starts GORM on an in-memory H2 database, runs the plug-in's
 * descriptor, generates the DataSources and serves them on the IDACall endpoint.
 */
class ExampleHost {

    GrailsApplication application
    GrailsApplicationContext context
    SessionFactory sessionFactory
    /**
     * Holds the converted .ds.xml files. It is assigned as the last step of the constructor.
     */
    File dataSourceDir

    ExampleHost(File exampleDir, File workDir) {
        // Enabled before any domain class loads, so the metaClass closures added in
        // enhanceDomainClasses take effect on domain instances.
        ExpandoMetaClass.enableGlobally()
        def loader = new GrailsAwareClassLoader(getClass().classLoader)
        // The context class loader is replaced so that code resolving classes through it finds the
        // compiled domain classes.
        Thread.currentThread().contextClassLoader = loader
        application = new DefaultGrailsApplication(compileDomainClasses(new File(exampleDir, 'grails-app/domain'), loader), loader)
        application.initialise()
        ApplicationHolder.application = application
        context = new GrailsApplicationContext()
        // These are registered before startHibernate, which passes both the application and this
        // context to the session factory bean.
        context.beanFactory.registerSingleton('grailsApplication', application)
        context.beanFactory.registerSingleton('messageSource', new StaticMessageSource())
        application.mainContext = context
        // Hibernate starts before the plug-in's beans are registered, because grailsDatasourceBean
        // refers to the sessionFactory bean.
        startHibernate()
        // The descriptor is loaded by name from the default package. BeanBuilder evaluates its
        // doWithSpring closure into bean definitions in this context.
        def plugin = Class.forName('SmartclientGrailsPlugin').newInstance()
        new BeanBuilder().beans(plugin.doWithSpring).registerBeans(context)
        // Refreshing creates the singletons, including smartGwtSecurityManager, which
        // doWithApplicationContext reads; grailsDatasourceBean, being prototype, is created only
        // on lookup.
        context.refresh()
        enhanceDomainClasses()
        ConverterUtil.grailsApplication = application
        // The default converter configuration is set up before the plug-in adds its named
        // 'smartclient' JSON configuration.
        new ConvertersConfigurationInitializer(applicationContext: context).initialize()
        plugin.doWithApplicationContext(context)
        dataSourceDir = generateDataSources(workDir)
    }

    /**
     * Compiles every .groovy file under domainDir through the Grails-aware loader, which applies
     * both injectors. Class names come from paths relative to domainDir, so example/Book.groovy
     * loads as example.Book, and the package layout must match the directory layout.
     */
    private Class[] compileDomainClasses(File domainDir, GrailsAwareClassLoader loader) {
        List<File> sources = []
        domainDir.eachFileRecurse { if (it.name.endsWith('.groovy')) sources << it }
        loader.classInjectors = [new DefaultGrailsDomainClassInjector(), new JSInterfaceInjector()] as ClassInjector[]
        // The resource loader lets the class loader find the source for each requested class name
        // among these files.
        loader.resourceLoader = new GrailsResourceLoader(sources.collect { new FileSystemResource(it) } as FileSystemResource[])
        sources.collect { loader.loadClass(domainDir.toURI().relativize(it.toURI()).path.replace('/', '.') - '.groovy') } as Class[]
    }

    private void startHibernate() {
        // The H2 URL includes this host's identity hash, so each host gets its own in-memory
        // database. DB_CLOSE_DELAY=-1 keeps that database between connections, and create-drop
        // builds the schema at startup.
        def factory = new ConfigurableLocalSessionFactoryBean(
                dataSource: new DriverManagerDataSource('org.h2.Driver', "jdbc:h2:mem:example${System.identityHashCode(this)};DB_CLOSE_DELAY=-1", 'sa', ''),
                configClass: GrailsAnnotationConfiguration, grailsApplication: application, applicationContext: context,
                hibernateProperties: ['hibernate.hbm2ddl.auto': 'create-drop', 'hibernate.dialect': 'org.hibernate.dialect.H2Dialect',
                        'hibernate.cache.use_second_level_cache': 'false', 'hibernate.cache.provider_class': 'org.hibernate.cache.NoCacheProvider'] as Properties)
        // afterPropertiesSet builds the SessionFactory, which getObject then returns.
        factory.afterPropertiesSet()
        sessionFactory = factory.object
        // The plug-in descriptor refers to this bean by the name sessionFactory.
        context.beanFactory.registerSingleton('sessionFactory', sessionFactory)
        context.beanFactory.registerSingleton('transactionManager', new HibernateTransactionManager(sessionFactory))
        context.beanFactory.registerSingleton('proxyHandler', new HibernateProxyHandler())
    }

    private void enhanceDomainClasses() {
        application.domainClasses.each { dc ->
            dc.validator = new GrailsDomainClassValidator(domainClass: dc, messageSource: context.messageSource, grailsApplication: application)
            // Assigning a map to an instance's properties binds it through Grails data binding,
            // which converts the values to the property types.
            dc.metaClass.setProperties = { Object values -> DataBindingUtils.bindObjectToDomainInstance(dc, delegate, values) }
            dc.metaClass.getProperties = { -> new DataBindingLazyMetaPropertyMap(delegate) }
        }
        DomainClassGrailsPlugin.enhanceDomainClasses(application, context)
        // Adds the GORM persistence methods backed by this session factory.
        HibernatePluginSupport.enhanceSessionFactory(sessionFactory, application, context)
    }

    // What the plug-in's users run at build time: .ds.groovy files, then XML.
    private File generateDataSources(File workDir) {
        File sourceDir = new File(workDir, 'ds')
        // test_data must exist first, because the _AppDomainInfo data file is written into it.
        new File(sourceDir, 'test_data').mkdirs()
        // Here Author and Book pass this filter; Book's closure also yields BookSummary.ds.groovy.
        application.domainClasses.findAll { GrailsSmartClientSharedUtil.isSmartClientEnabled(it) }.each {
            GrailsSmartClientDataSourceUtil.generateDataSource(it, sourceDir.path, '')
        }
        // Both writers are open together because a single call writes both the DataSource
        // definition and its data rows.
        new File(sourceDir, '_AppDomainInfo.ds.groovy').withWriter { ds ->
            new File(sourceDir, 'test_data/_AppDomainInfo.data.groovy').withWriter { data ->
                GrailsSmartClientDataSourceUtil.generateAppDomainInfoDS(application.domainClasses, ds, data)
            }
        }
        File xmlDir = new File(workDir, 'ds-xml')
        // Groovy files become XML under ds-xml and other files are copied there; IDACall loads
        // from this directory.
        GrailsSmartClientDataSourceUtil.outputDataSources(sourceDir.path, xmlDir.path)
        return xmlDir
    }

    // A Hibernate session held open for the work, as Grails does for each web request.
    def withSession(Closure work) {
        def session = SessionFactoryUtils.getSession(sessionFactory, true)
        // Binding the session under the sessionFactory key lets code inside work find it with
        // SessionFactoryUtils.getSession(sessionFactory, false).
        TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session))
        try {
            return work()
        } finally {
            // The session is unbound before it is closed, so no thread-bound holder is left
            // pointing at a closed session; both steps run even when work throws.
            TransactionSynchronizationManager.unbindResource(sessionFactory)
            SessionFactoryUtils.closeSession(session)
        }
    }

    /**
     * Builds a new endpoint on each access, always over the same context and dataSourceDir.
     */
    IDACall getEndpoint() {
        def endpoint = new IDACall(dataSourceDir, context)
        endpoint.around = this.&withSession
        return endpoint
    }

    static void main(String[] args) {
        def host = new ExampleHost(new File('example'), new File('target/example'))
        // The port comes from the idacall.port system property, or 8089 when that property is
        // absent.
        int port = Integer.getInteger('idacall.port', 8089)
        host.endpoint.start(port)
        println "IDACall endpoint: http://localhost:$port/sc/IDACall"
    }
}
