/*
 * Gives every test one host for the whole JVM and helpers that send JSON requests to a new
 * endpoint on each call.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.DataSource
import example.ExampleHost
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

/**
 * Starts the example application once, as its start command does, and sends DSRequests to its
 * IDACall endpoint.
 */
abstract class ExampleHostTestCase {

    /**
     * Being static, the host is built once when the class is initialised, and all subclasses share
     * its database.
     */
    static final ExampleHost host = new ExampleHost(new File('example'), new File('target/test-example'))

    static Map send(Map request) {
        // Returns the response object of the parsed reply, as maps and lists.
        new JsonSlurper().parseText(host.endpoint.respond(JsonOutput.toJson(request))).response
    }

    static GrailsDataSource dataSource(String id) {
        DataSource.fromXML(new File(host.dataSourceDir, "${id}.ds.xml"), host.context)
    }

    static Map addBook(String title, Map values = [:]) {
        // Each book gets a newly added author. values override the valid defaults key by key, and
        // a null in values is kept as a value.
        Map author = send(dataSource: 'Author', operationType: 'add', data: [name: 'Ann', email: 'ann@example.com'])
        send(dataSource: 'Book', operationType: 'add', data: [title: title, isbn: '123-45678', genre: 'novel',
                pages: 100, price: 9.99, author: [id: author.data.id]] + values)
    }

    static List fetchTitles(Map criteria, Map paging = [:]) {
        send([dataSource: 'Book', operationType: 'fetch', data: criteria] + paging).data*.title
    }
}
