/*
 * Each call returns a new GrailsDataSource, and nothing is cached or shared.
 */
package com.lordetor.grails.smartclient

/**
 *
 * Factory that creates GrailsDataSources
 *
 */
class GrailsDataSourceFactory {
	static GrailsDataSource createInstance() {
		new GrailsDataSource()
	}
}
