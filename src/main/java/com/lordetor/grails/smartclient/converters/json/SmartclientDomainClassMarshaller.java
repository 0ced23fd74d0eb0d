/*
 * Writes a Grails domain object as a JSON object and drops any persistent property the security
 * manager does not list as readable. marshalObject writes the id, then the version when that
 * option is on, then each readable persistent property in the domain class's order. An association
 * is written only when Hibernate reports it as loaded. A loaded persistent collection is first
 * copied into a plain JDK collection and then passed back to the converter. asShortObject writes a
 * referenced object as just its id.
 */
package com.lordetor.grails.smartclient.converters.json;

import com.lordetor.grails.smartclient.security.ISecurityManager;

import grails.converters.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.grails.commons.GrailsDomainClass;
import org.codehaus.groovy.grails.commons.GrailsDomainClassProperty;
import org.codehaus.groovy.grails.web.converters.ConverterUtil;
import org.codehaus.groovy.grails.web.converters.exceptions.ConverterException;
import org.codehaus.groovy.grails.web.converters.marshaller.json.DomainClassMarshaller;
import org.codehaus.groovy.grails.web.json.JSONWriter;
import org.hibernate.Hibernate;
import org.hibernate.collection.AbstractPersistentCollection;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class SmartclientDomainClassMarshaller extends DomainClassMarshaller{

	/**
	 * This must be set through the setter before marshalObject runs, because it is dereferenced
	 * there with no null check.
	 */
	private ISecurityManager securityManager;

	public void setSmartGwtSecurityManager(ISecurityManager smartGwtSecurityManager) {
		this.securityManager = smartGwtSecurityManager;
	}

	public final Log LOG = LogFactory.getLog(SmartclientDomainClassMarshaller.class);

	/**
	 * Constructor.
	 * @param includeVersion True if version should be included in JSON output
	 */
	public SmartclientDomainClassMarshaller(boolean includeVersion) {
		super(includeVersion);
	}

	@Override
	public void marshalObject(Object value, JSON json) throws ConverterException {

		JSONWriter writer = json.getWriter();
		Class<?> clazz = value.getClass();

		GrailsDomainClass domainClass = ConverterUtil.getDomainClass(clazz.getName());
		BeanWrapper beanWrapper = new BeanWrapperImpl(value);

		writer.object();

		GrailsDomainClassProperty id = domainClass.getIdentifier();
		// The id and version are written even if the security manager does not list them. For
		// example, id 5 and version 2 with the version option on start the output as
		// {"id":5,"version":2.
		json.property("id", extractValue(value, id));
		if (isIncludeVersion()) {
			json.property("version", extractValue(value, domainClass.getVersion()));
		}

		GrailsDomainClassProperty[] properties = domainClass.getPersistentProperties();
		// A property whose name is not in this list is skipped entirely, so no key for it appears
		// in the output.
		List<String> readableProperties = securityManager.getReadableProperties(domainClass);

		for (GrailsDomainClassProperty property : properties) {
			String propName = property.getName();

			if (readableProperties.contains(propName)) {
				writer.key(propName);
				if (!property.isAssociation()) {
					// Write non-relation property
					Object val = beanWrapper.getPropertyValue(property.getName());
					json.convertAnother(val);
				}
				else {
					Object referenceObject = beanWrapper.getPropertyValue(property.getName());
					// Only a loaded value is written. An association that Hibernate reports as not
					// loaded is written as null instead of being fetched here.
					if (Hibernate.isInitialized(referenceObject)) {
						LOG.debug(property.getName() + " is initialized");
						if (referenceObject == null) {
							writer.value(null);
						}
						else {
							if (referenceObject instanceof AbstractPersistentCollection) {
								((AbstractPersistentCollection) referenceObject).forceInitialization();
								
								if (referenceObject instanceof SortedMap) {
									referenceObject = new TreeMap<Object,Object>((SortedMap)referenceObject);	
								}
								else if (referenceObject instanceof SortedSet) {
									referenceObject = new TreeSet<Object>((SortedSet)referenceObject);
								}
								else if (referenceObject instanceof Set) {
									referenceObject = new HashSet<Object>((Set)referenceObject);
								}
								else if (referenceObject instanceof Map) {
									referenceObject = new HashMap<Object,Object>((Map)referenceObject);
								}
								else {
									referenceObject = new ArrayList<Object>((Collection)referenceObject);
								}
							}
							else if (!Hibernate.isInitialized(referenceObject)) {
								Hibernate.initialize(referenceObject);
							}

							json.convertAnother(referenceObject);
						}
					}
					else {
						json.value(null);
					}
				}
			}
		}

		writer.endObject();
	}
	
	/**
	 * Overrides the parent's short reference form so that a referenced object appears only as its
	 * id, for example {"id":7}. The referenced domain class parameter is not used.
	 */
	protected void asShortObject(Object refObj, JSON json,
			GrailsDomainClassProperty idProperty,
			GrailsDomainClass referencedDomainClass) throws ConverterException {
		JSONWriter writer = json.getWriter();
		writer.object();
		writer.key("id").value(extractValue(refObj, idProperty));
		writer.endObject();
	}
}
