/*
 * Checks how domain instances become JSON. Either the compile-time transform or DomainClassSupport
 * makes the classes JSTranslater-ready. toJSON output is checked for instances that were never
 * saved. A named JSON configuration with a narrowed security manager limits which properties are
 * written.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.js.IToJSON
import com.isomorphic.js.JSTranslater
import com.lordetor.grails.smartclient.converters.json.SmartclientDomainClassMarshaller
import com.lordetor.grails.smartclient.security.DefaultSecurityManager
import grails.converters.JSON
import groovy.json.JsonSlurper
import org.junit.Test

class JsonTest extends ExampleHostTestCase {

    private static Class domain(String name) {
        // Classes are taken from the host's application, which compiled them.
        host.application.getClassForName("example.$name")
    }

    private static Map toJSON(IToJSON record) {
        StringWriter out = new StringWriter()
        record.toJSON(out, null)
        new JsonSlurper().parseText(out.toString())
    }

    @Test
    void domainClassesAreMadeJsonReadyWhileCompiling() {
        ['Book', 'Author', 'Publisher'].each { assert JSTranslater.isAssignableFrom(domain(it)), it }
        // The transform adds toJSON to classes with a static smartclient property that lack it.
        ['Book', 'Author'].each { assert domain(it).getDeclaredMethod('toJSON', Writer, JSTranslater) && IToJSON.isAssignableFrom(domain(it)) }
        // Publisher has no declared toJSON of its own but still passes the JSTranslater check.
        assert !domain('Publisher').declaredMethods*.name.contains('toJSON')
        assert domain('Publisher').superclass == DomainClassSupport
    }

    @Test
    void toJSONWritesTheIdAndTheReadableProperties() {
        def author = domain('Author').newInstance(name: 'Ann', email: 'ann@example.com')
        def book = domain('Book').newInstance(title: 'Dunes', pages: 320, author: author)
        Map json = toJSON(book)
        // The instance is unsaved, so id is written as null and version is left out.
        assert json.keySet() == ['id', 'title', 'isbn', 'genre', 'pages', 'price', 'publisher', 'author'] as Set
        // The author is written nested with its own properties, and the unset publisher is written
        // as null.
        assert [json.title, json.pages, json.author.name, json.publisher] == ['Dunes', 320, 'Ann', null]
        assert toJSON(domain('Publisher').newInstance(name: 'Pan')) == [id: null, name: 'Pan']
    }

    @Test
    void securityManagerLimitsTheWrittenProperties() {
        JSON.createNamedConfig('titlesOnly') {
            def marshaller = new SmartclientDomainClassMarshaller(false)
            // Readable properties are reduced to title alone; id is still written, so it does not
            // go through that list.
            marshaller.smartGwtSecurityManager = [getReadableProperties: { dc -> ['title'] }] as DefaultSecurityManager
            it.registerObjectMarshaller(marshaller)
        }
        def book = domain('Book').newInstance(title: 'Dunes', pages: 320)
        // JSON.use applies the named configuration only inside the closure.
        JSON.use('titlesOnly') {
            assert new JsonSlurper().parseText(new JSON(book).toString()) == [id: null, title: 'Dunes']
        }
    }
}
