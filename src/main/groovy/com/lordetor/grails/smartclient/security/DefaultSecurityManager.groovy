/*
 * Permits every fetch, add, remove and update request whatever the domain class or request, and
 * reports each persistent property name of a domain class as both readable and writable.
 */
package com.lordetor.grails.smartclient.security

import com.isomorphic.datasource.DSRequest

import org.codehaus.groovy.grails.commons.GrailsDomainClass

class DefaultSecurityManager implements ISecurityManager{


    /**
     * Each canExecute method ignores both arguments and returns Boolean.TRUE.
     */
    Boolean canExecuteFetch(GrailsDomainClass domainClass, DSRequest dsRequest) {
        return Boolean.TRUE
    }

    Boolean canExecuteAdd(GrailsDomainClass domainClass, DSRequest dsRequest){
        return Boolean.TRUE
    }

    Boolean canExecuteRemove(GrailsDomainClass domainClass, DSRequest dsRequest){
        return Boolean.TRUE
    }

    Boolean canExecuteUpdate(GrailsDomainClass domainClass, DSRequest dsRequest){
        return Boolean.TRUE
    }

    /**
     * The readable and writeable lists are built the same way, so they hold the same names in the
     * same order.
     */
    List getReadableProperties(GrailsDomainClass domainClass) {
        return domainClass.persistentProperties.toList().collect{it.name}
    }

    List getWriteableProperties(GrailsDomainClass domainClass) {
        return domainClass.persistentProperties.toList().collect{it.name}
    }
}
