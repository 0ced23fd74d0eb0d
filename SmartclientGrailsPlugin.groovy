/*
 * Registers the plug-in's Spring beans and the 'smartclient' JSON configuration for a Grails
 * application. doWithSpring must run before doWithApplicationContext, because the JSON marshaller
 * takes the smartGwtSecurityManager bean from the context that was built.
 */
import com.lordetor.grails.smartclient.GrailsDataSourceFactory
import com.lordetor.grails.smartclient.converters.json.SmartclientDomainClassMarshaller
import com.lordetor.grails.smartclient.security.DefaultSecurityManager
import grails.converters.JSON

/**
 * Grails descriptor of the SmartClient plug-in: the security manager, the DataSource bean that
 * generated DataSources name ("spring:grailsDatasourceBean") and the "smartclient" JSON
 * configuration.
 */
class SmartclientGrailsPlugin {

    def version = "0.1"
    def grailsVersion = "1.3 > *"

    def doWithSpring = {
        smartGwtSecurityManager(DefaultSecurityManager)
        grailsDatasourceBean(GrailsDataSourceFactory) { bean ->
            bean.factoryMethod = "createInstance"
            // With prototype scope, each lookup gets a new instance from createInstance, with the
            // session factory and security manager injected into it.
            bean.scope = "prototype"
            sessionFactory = ref("sessionFactory")
            smartGwtSecurityManager = ref("smartGwtSecurityManager")
        }
    }

    def doWithApplicationContext = { ctx ->
        JSON.createNamedConfig("smartclient") {
            def marshaller = new SmartclientDomainClassMarshaller(false)
            marshaller.smartGwtSecurityManager = ctx.smartGwtSecurityManager
            it.registerObjectMarshaller(marshaller)
        }
    }
}
