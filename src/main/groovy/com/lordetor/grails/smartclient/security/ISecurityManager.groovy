package com.lordetor.grails.smartclient.security

import com.isomorphic.datasource.DSRequest

import org.codehaus.groovy.grails.commons.GrailsDomainClass

/**
 * Used to add security to SmartClient datasource operations.
 *
 * If this is too coarse a level of granularity you can implement your own permissions in your datasource handling
 * and simply return true here and in your permission methods
 *
 */
interface ISecurityManager {

    Boolean canExecuteFetch(GrailsDomainClass domainClass, DSRequest request)
    Boolean canExecuteAdd(GrailsDomainClass domainClass, DSRequest request)
    Boolean canExecuteRemove(GrailsDomainClass domainClass, DSRequest request)
    Boolean canExecuteUpdate(GrailsDomainClass domainClass, DSRequest request)

    List getReadableProperties(GrailsDomainClass domainClass)
    List getWriteableProperties(GrailsDomainClass domainClass)
}
