/*
 * GrailsDataSource connects a SmartClient BasicDataSource to a Grails domain class through
 * Hibernate and GORM. execute wraps each request in one Hibernate transaction and passes it to the
 * superclass, which leads to the fetch, add, update and remove handlers here. Each handler
 * resolves the domain class from the data source's mappedBeanClass setting and asks the injected
 * security manager first, answering STATUS_LOGIN_REQUIRED when refused. Fetch turns the request
 * criteria into Hibernate criteria through buildCriteria and castCriteriaValue, then applies
 * paging, fetch modes and sorting. Add and update flatten nested request values into dotted
 * property paths, bind them, validate and save, and report field errors as resolved messages.
 */
package com.lordetor.grails.smartclient

import com.lordetor.grails.smartclient.security.ISecurityManager
import com.isomorphic.datasource.BasicDataSource
import com.isomorphic.datasource.DSField
import com.isomorphic.datasource.DSRequest
import com.isomorphic.datasource.DSResponse
import com.isomorphic.datasource.IType
import com.isomorphic.datasource.SimpleType
import com.isomorphic.datasource.ValidationContext
import com.isomorphic.log.Logger
import com.smartgwt.client.types.OperatorId

import grails.converters.JSON
import grails.orm.HibernateCriteriaBuilder
import grails.orm.PagedResultList

import org.codehaus.groovy.grails.commons.ApplicationHolder
import org.codehaus.groovy.grails.commons.GrailsDomainClass
import org.codehaus.groovy.grails.web.converters.ConverterUtil
import org.hibernate.FetchMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.Transaction
import org.springframework.beans.SimpleTypeConverter
import org.springframework.beans.TypeMismatchException
import org.springframework.orm.hibernate3.SessionFactoryUtils

class GrailsDataSource extends BasicDataSource {

    /**
     * One logger shared by all instances; buildCriteria indents its clause traces with it.
     */
    private static Logger log = new Logger(GrailsDataSource.class.name)

    /**
     * Must be injected before execute runs, because execute opens its Hibernate session from this
     * factory.
     */
    private SessionFactory sessionFactory
    /**
     * Every execute handler asks this before touching data; a false answer short-circuits into a
     * STATUS_LOGIN_REQUIRED response.
     */
    private ISecurityManager smartGwtSecurityManager

    void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory
    }

    void setSmartGwtSecurityManager(ISecurityManager smartGwtSecurityManager) {
        this.smartGwtSecurityManager = smartGwtSecurityManager
    }

    /**
     * Only a SimpleType combined with a non-null validation context is wrapped in
     * GrailsSimpleType; any other type, or a call without context, is returned exactly as the
     * superclass resolved it.
     */
    protected IType getFieldType(String fieldName, ValidationContext context) {
        IType type = super.getFieldType(fieldName, context)
        if (type instanceof SimpleType && context != null) {
            return new GrailsSimpleType((SimpleType) type)
        }
        return type
    }

    //helper method to cast values into correct data type for criteria
    def castCriteriaValue(value, domainClass, fieldName) {
        // The target type is the declared type of the domain property with this field name, so the
        // criteria value matches what Hibernate expects for that column.
        Class targetType = domainClass.getPropertyByName(fieldName)?.getType()
        log.debug "castCriteriaValue(value: '${value}', fieldName: '${fieldName}')"
        log.debug "targetType: ${targetType.getName()}"
        def typeConverter = new SimpleTypeConverter()
        def rtnVal = value
        // Conversion happens only for a non-null value that isn't already of the property type. An
        // Integer 5 for a Long property takes the toLong shortcut and becomes 5L; a String "12"
        // for an Integer property goes through Spring's converter and becomes 12. If conversion
        // throws TypeMismatchException, the original value is returned unchanged.
        if (value != null && !targetType.isAssignableFrom(value.class)) {
            if (value instanceof Number && Long.equals(targetType)) {
                rtnVal = value.toLong()
            } else {
                try {
                    rtnVal = typeConverter.convertIfNecessary(value, targetType)
                } catch (TypeMismatchException tme) {

                }
            }
        }

        return rtnVal
    }

    /**
     * Builds up the criteria based on the Smart Client Request
     */
    def buildCriteria(HibernateCriteriaBuilder builder, GrailsDomainClass gdc, def criteria, int i = 1) {
        // Walks the SmartClient criteria tree. A List recurses into each element, and a Map is
        // either an AdvancedCriteria group or a single field clause added to the builder. The
        // integer i only sets the depth of the ".." indentation in the log output.
        if (criteria instanceof List) {
            // The increment deepens only the log indentation for the list's elements; it has no
            // effect on the query.
            i++
            return criteria.each {
                buildCriteria(builder, gdc, it, i)
            }
        } else if (criteria instanceof Map) {
            //get the criteria operator and the fieldname
            String operator = criteria.get("operator")

            // A group such as {operator: "or", criteria: [a, b]} calls the builder method named by
            // its operator, giving builder.or { a; b }, so the nested clauses are grouped inside
            // that junction.
            if(criteria.get("_constructor")?.equals("AdvancedCriteria") && criteria.get("criteria")){
                log.info ".." * i + "${criteria.get("operator")}"
                return builder."$operator" {
                    buildCriteria(builder, gdc, criteria.get("criteria"), i++)
                }
            }

            String fieldName = criteria.get("fieldName")
            // A map with no fieldName that is not a group adds nothing to the query.
            if (fieldName == null) {
                return null
            }

            def value = criteria.get("value")
            // The value is cast to the property's type before any operator uses it. A null value
            // stays null, which the null and range operators below rely on.
            if (value != null) {
                value = castCriteriaValue(value, gdc, fieldName)
                log.info "..".multiply(i) + "[$fieldName $operator $value]"
            }

            // Operators that match no case, and the field-pattern and iRegexp group that only
            // breaks, fall through to the unsupported-operator warning after the switch.
            switch (operator) {
                // A Groovy switch case holding a list matches when the operator is any of its
                // elements; ignoreCase is set only for iEquals.
                case [OperatorId.EQUALS.getValue(), OperatorId.IEQUALS.getValue()]:
                    return builder.eq(fieldName, value, [ignoreCase: operator == OperatorId.IEQUALS.getValue()])

                case OperatorId.NOT_EQUAL.getValue():
                    builder.ne(fieldName, value)
                    if (operator == OperatorId.INOT_EQUAL) {
                        return log.warn("Operator '$operator' is not supported by this DataSource, ignoring.")
                    }
                    return null

                case OperatorId.INOT_EQUAL.getValue():
                    // iNotEqual is expressed as a negated case-insensitive equality.
                    return builder.not { builder.eq(fieldName, value, [ignoreCase: true]) }

                case OperatorId.GREATER_THAN.getValue():
                    return builder.gt(fieldName, value)

                case OperatorId.LESS_THAN.getValue():
                    return builder.lt(fieldName, value)

                case OperatorId.GREATER_OR_EQUAL.getValue():
                    return builder.ge(fieldName, value)

                case OperatorId.LESS_OR_EQUAL.getValue():
                    return builder.le(fieldName, value)

                case OperatorId.CONTAINS.getValue():
                    // The like patterns wrap the value in SQL wildcards: a value "ab" gives "%ab%"
                    // for contains, "ab%" for startsWith and "%ab" for endsWith.
                    return builder.like(fieldName, "%${value}%")

                case OperatorId.STARTS_WITH.getValue():
                    return builder.like(fieldName, "${value}%")

                case OperatorId.ENDS_WITH.getValue():
                    return builder.like(fieldName, "%${value}")

                case OperatorId.ICONTAINS.getValue():
                    // ilike is the case-insensitive counterpart of the same three patterns.
                    return builder.ilike(fieldName, "%${value}%")

                case OperatorId.ISTARTS_WITH.getValue():
                    return builder.ilike(fieldName, "${value}%")

                case OperatorId.IENDS_WITH.getValue():
                    return builder.ilike(fieldName, "%${value}")

                case OperatorId.NOT_CONTAINS.getValue():
                    // Inside the not closure, the bare like and ilike calls resolve to the
                    // criteria builder, so the pattern is negated.
                    return builder.not { like(fieldName, "%${value}%") }

                case OperatorId.NOT_STARTS_WITH.getValue():
                    return builder.not { like(fieldName, "${value}%") }

                case OperatorId.NOT_ENDS_WITH.getValue():
                    return builder.not { like(fieldName, "%${value}") }

                case OperatorId.INOT_CONTAINS.getValue():
                    return builder.not { ilike(fieldName, "%${value}%") }

                case OperatorId.INOT_STARTS_WITH.getValue():
                    return builder.not { ilike(fieldName, "${value}%") }

                case OperatorId.INOT_ENDS_WITH.getValue():
                    return builder.not { ilike(fieldName, "%${value}") }

                case OperatorId.REGEXP.getValue():
                    // The regex clause is added to the builder; the log call's result is only the
                    // return value.
                    builder.rlike(fieldName, value)
                    return log.info("Please note that operator '$operator' is only supported by Oracle and MySQL")

                //todo - not implemented yet
                case [OperatorId.CONTAINS_FIELD.getValue(),
                        OperatorId.STARTS_WITH_FIELD.getValue(),
                        OperatorId.ENDS_WITH_FIELD.getValue(),
                        OperatorId.IREGEXP.getValue()]:
                    break

                case OperatorId.IS_NULL.getValue():
                    return builder.isNull(fieldName)

                case OperatorId.NOT_NULL.getValue():
                    return builder.isNotNull(fieldName)

                case OperatorId.IN_SET.getValue():
                    // inSet needs a List value. Any other value is printed and logged, and no
                    // clause is added.
                    if (value instanceof List) {
                        return builder.in(fieldName, value)

                    } else {
                        println("value provided for IN_SET field '$fieldName' is not an instance of List, ignoring")
                        return log.warn("value provided for IN_SET field '$fieldName' is not an instance of List, ignoring")
                    }

                case OperatorId.NOT_IN_SET.getValue():

                    if (value instanceof List) {
                        return builder.not { 'in'(fieldName, value) }

                    } else {
                        println("value provided for NOT_IN_SET field '$fieldName' is not an instance of List, ignoring")
                        return log.warn("value provided for NOT_IN_SET field '$fieldName' is not an instance of List, ignoring")
                    }

                case OperatorId.EQUALS_FIELD.getValue():
                    // The *Field operators compare two properties of the same row: value holds the
                    // other property's name, not a literal.
                    return builder.eqProperty(fieldName, value)

                case OperatorId.NOT_EQUAL_FIELD.getValue():
                    return builder.neProperty(fieldName, value)

                case OperatorId.GREATER_THAN_FIELD.getValue():
                    return builder.gtProperty(fieldName, value)

                case OperatorId.LESS_THAN_FIELD.getValue():
                    return builder.ltProperty(fieldName, value)

                case OperatorId.GREATER_OR_EQUAL_FIELD.getValue():
                    return builder.geProperty(fieldName, value)

                case OperatorId.LESS_OR_EQUAL_FIELD.getValue():
                    return builder.leProperty(fieldName, value)

                case OperatorId.BETWEEN.getValue():
                    // Exclusive between: start 1 and end 5 give gt 1 and lt 5, so rows with
                    // exactly 1 or 5 are left out. The bounds come from the criteria's start and
                    // end keys, not from value.
                    def start = castCriteriaValue(criteria.get("start"), gdc, fieldName)
                    def end = castCriteriaValue(criteria.get("end"), gdc, fieldName)
                    log.info "..".multiply(i) + "[$fieldName $operator $start and $end]"
                    return builder.and {
                        builder.gt(fieldName, start)
                        builder.lt(fieldName, end)
                    }

                case OperatorId.BETWEEN_INCLUSIVE.getValue():
                    def start = castCriteriaValue(criteria.get("start"), gdc, fieldName)
                    def end = castCriteriaValue(criteria.get("end"), gdc, fieldName)
                    log.info "..".multiply(i) + "[$fieldName $operator $start and $end]"
                    // Inclusive between picks its clause from which bounds are present. Only end
                    // 10 gives (field <= 10 or field is null). Only start 3 gives field >= 3. Both
                    // give between 3 and 10 with a not-null check. Neither adds no clause and
                    // returns null.
                    if (start == null && end != null) { // <= x
                        return builder.or {
                            le(fieldName, end)
                            isNull(fieldName)
                        }
                    } else if (start != null && end == null) { // >= x
                        return builder.ge(fieldName, start)

                    } else if (start != null && end != null) { // >= x && <= y
                        return builder.and {
                            builder.between(fieldName, start, end)
                            builder.isNotNull(fieldName)
                        }
                    }
                    return null

            }
            //If we get here it means the switch statement above has only executed the code to say the above operator is not supported.
            return log.warn("Operator '$operator' is not supported by this DataSource, ignoring.")
        } else //report that criteria has a problem
            return println("..".multiply(i) + "Criteria is not instance of Map or List '$criteria' - ${criteria.getClass().getName()}.")
    }

    /**
     * Opens a session from the injected factory, creating one if needed, and runs the whole
     * request inside one transaction. It commits on success, rolls back and rethrows on any
     * exception, and releases the session in every case.
     */
    @Override
    public DSResponse execute(DSRequest dsRequest) {
        DSResponse response = null
        //group all operations into a transaction - start
        Session session = SessionFactoryUtils.getSession(sessionFactory, true)
        Transaction tx = session.beginTransaction()
        try {
            // The superclass dispatch reaches the executeFetch, executeAdd, executeUpdate or
            // executeRemove handlers below, so their saves and deletes share this transaction.
            response = super.execute(dsRequest) //perform the request
            tx.commit() //commit transaction
        } catch (Exception e) {
            tx.rollback()
            throw e
        } finally {
            //group all operations into a transaction - end
            SessionFactoryUtils.releaseSession(session, sessionFactory)
        }
        return response
    }

    @Override
    public DSResponse executeFetch(DSRequest request) {
        // The domain class name comes from the data source's mappedBeanClass configuration; every
        // handler resolves its entity the same way.
        def entityName = request.getDataSource().config.mappedBeanClass
        DSResponse response = new DSResponse()
        response.setSuccess()
        //get the model Class
        def model = ApplicationHolder.application.getClassForName(entityName)
        GrailsDomainClass gdc = ConverterUtil.getDomainClass(entityName)
        if (!smartGwtSecurityManager.canExecuteFetch(gdc, request)) {
            response.setStatus(DSResponse.STATUS_LOGIN_REQUIRED)
            return response
        }
        // When the client asks for a larger window than the batch size, the batch grows to cover
        // it: startRow 0, endRow 150 and batch size 75 make the batch 150.
        if(request.isPaged() && (request.getEndRow() != DSRequest.ENDROW_UNSET && request.getEndRow() - request.getStartRow() > request.getBatchSize())) {
            request.setBatchSize(request.getEndRow() - request.getStartRow())
        }
        //create a new criteria
        HibernateCriteriaBuilder builder = model.createCriteria()
        //Get paging params
        def pagingParams = [:]
        if (request.isPaged()) {
            log.debug "Paging was requested - startRow: ${request.getStartRow()}, batchSize: ${request.getBatchSize()}"
            // With max and offset present, GORM's list returns a PagedResultList carrying the
            // unpaged totalCount; without them it returns a plain list of every match.
            pagingParams.max = (Integer) request.getBatchSize()
            pagingParams.offset = (Integer) request.getStartRow()
        } else {
            log.debug "Paging was not requested"
        }
        // The closure runs with the criteria builder as its delegate, so the bare fetchMode and
        // order calls below apply to this query.
        def queryResult = builder.list(pagingParams) {
            //build criteria statements
            if (request.getCriteria() != null) {
                buildCriteria(builder, gdc, request.getCriteria())
            }
            // Configure associations for eager fetching
            getFieldNames().each { fieldName ->
                DSField field = getField(fieldName)
                // A data source field may carry a fetchMode property naming a Hibernate FetchMode
                // constant, such as JOIN, which is resolved dynamically on FetchMode.
                if (field.getProperty('fetchMode') != null) {
                    println "GORM Data Source Adding fetchMode '${field.getProperty('fetchMode')}' for field '$fieldName'"
                    fetchMode fieldName, FetchMode."${field.getProperty('fetchMode')}"
                }
            }

            // sort results
            request.sortByFields.each { sortByField ->
                // if starts with -, sort in desc order
                if (sortByField.startsWith('-')) {
                    // A sort field with a leading minus sorts descending: "-name" gives order
                    // "name", desc.
                    order sortByField.substring(1).trim(), 'desc'
                } else {
                    order sortByField.trim(), 'asc'
                }
            }
        }

        // For a paged result, endRow is startRow plus the rows returned: startRow 20, 10 rows and
        // totalCount 57 give endRow 30 and totalRows 57.
        if (queryResult instanceof PagedResultList) {
            response.setData(queryResult)
            response.setStartRow(request.getStartRow())
            response.setEndRow(request.getStartRow() + queryResult.size())
            // totalCount is the unpaged result count
            response.setTotalRows(queryResult.totalCount)
            log.debug "Server side paging is active, ${queryResult.size()} results returned from total of ${queryResult.totalCount}"
        } else if (queryResult instanceof ArrayList) {
            // Without paging, the total row count is simply the size of the full result.
            response.setTotalRows(queryResult.size())
            response.setData(queryResult)
            log.debug "All results returned (${queryResult.size()})"
        }
        return response
    }

    @Override
    public DSResponse executeAdd(DSRequest request) {
        DSResponse response = new DSResponse()
        def entityName = request.getDataSource().config.mappedBeanClass
        GrailsDomainClass gdc = ConverterUtil.getDomainClass(entityName)
        if (!smartGwtSecurityManager.canExecuteAdd(gdc, request)) {
            response.setStatus(DSResponse.STATUS_LOGIN_REQUIRED)
            return response
        }
        // A fresh instance of the domain class receives the submitted values.
        def model = gdc.clazz
        def objForInsert = model.newInstance()
        def newObjJSString = ""
        // The values are rendered with the named 'smartclient' JSON configuration; the string is
        // only printed.
        JSON.use('smartclient') {
            def converter = new JSON(request.getValues()) // build JSON from request values
            newObjJSString = converter.toString()
        }
        println newObjJSString
        def newProps = [:]
        // Nested maps become dotted keys for Grails data binding, so {address: {city: "X"}} binds
        // as "address.city". Null values are dropped and are not bound.
        createFlattenedKeys(request.getValues(), newProps)
        newProps.each { println it }
        objForInsert.properties = newProps
        println "Calling validate()"
        // validate is called first so errors can be reported without saving; save itself fails and
        // adds errors when the object is invalid.
        objForInsert.validate()
        if (objForInsert.hasErrors()) {
            objForInsert.errors.fieldErrors.each { println it }
            objForInsert.errors.globalErrors.each { println it }
        } else {
            println "Calling save()"
            if (!objForInsert.save()) {
                objForInsert.errors.fieldErrors.each { println it }
                objForInsert.errors.globalErrors.each { println it }
            } else {
                response.setSuccess()
            }
        }
        // Either failure path leaves errors on the object. Each field error becomes a map entry
        // from the field name to its message, resolved through the application context with the
        // default locale.
        if (objForInsert.hasErrors()) {
            response.setStatus(DSResponse.STATUS_VALIDATION_ERROR)
            response.setErrors(objForInsert.errors.fieldErrors.collectEntries { [it.field, ApplicationHolder.application.mainContext.getMessage(it, Locale.default)] })
        }
        // The object is returned as data even when validation or save failed.
        response.setData(objForInsert)
        return response
    }

    @Override
    public DSResponse executeRemove(DSRequest dsRequest) {
        def entityName = dsRequest.getDataSource().config.mappedBeanClass
        DSResponse response = new DSResponse()
        response.setSuccess()
        // A refused remove stops here, before any lookup.
        if (!smartGwtSecurityManager.canExecuteRemove(ConverterUtil.getDomainClass(entityName), dsRequest)) {
            response.setStatus(DSResponse.STATUS_LOGIN_REQUIRED)
            return response
        }
        def primaryKey = getPrimaryKey()
        def model = ApplicationHolder.application.getClassForName(entityName)
        // The record is loaded by the request's primary key value; an unknown key ends in
        // STATUS_FAILURE without a delete.
        def objForRemove = model.get(dsRequest.getFieldValue(primaryKey))
        if (objForRemove == null) {
            response.setStatus(DSResponse.STATUS_FAILURE)
            return response
        }
        objForRemove.delete()
        // The response echoes the request criteria rather than the deleted object.
        response.setData(dsRequest.getCriteria())
        return response
    }

    /**
     * Fills target in place and returns null. Keys from nested maps are joined with dots, prefix
     * first. Null leaves are skipped, and an empty nested map adds no keys.
     */
    protected Object createFlattenedKeys(Map current, Map target, def prefix = "") {
        for (entry in current) {
            if (!(entry.value instanceof Map)) {
                if (entry.value != null) {
                    target["${prefix}${entry.key}"] = entry.value
                }
            } else {
                createFlattenedKeys(entry.value, target, "${prefix}${entry.key}.")
            }
        }
        return null
    }

    @Override
    public DSResponse executeUpdate(DSRequest request) {
        def entityName = request.getDataSource().config.mappedBeanClass
        DSResponse response = new DSResponse()
        // Update applies the same security gate, answering STATUS_LOGIN_REQUIRED before any
        // lookup.
        if (!smartGwtSecurityManager.canExecuteUpdate(ConverterUtil.getDomainClass(entityName), request)) {
            response.setStatus(DSResponse.STATUS_LOGIN_REQUIRED)
            return response
        }
        String primaryKey = getPrimaryKey()
        def model = ApplicationHolder.application.getClassForName(entityName)
        // The existing record is looked up by primary key; a missing record ends in STATUS_FAILURE
        // and nothing is bound.
        def objForUpdate = model.get(request.getFieldValue(primaryKey))
        if (objForUpdate == null) {
            response.setStatus(DSResponse.STATUS_FAILURE)
            return response
        }
        def newObjJSString = ""
        JSON.use('smartclient') {
            def converter = new JSON(request.getValues()) // build JSON from request values
            newObjJSString = converter.toString()
        }
        println newObjJSString
        def newProps = [:]
        createFlattenedKeys(request.getValues(), newProps)
        newProps.each { println it }
        // Only the non-null flattened keys are bound, so properties the request leaves out or
        // sends as null keep their stored values.
        objForUpdate.properties = newProps
        objForUpdate.validate()
        if (objForUpdate.hasErrors()) {
            objForUpdate.errors.fieldErrors.each { println it }
            objForUpdate.errors.globalErrors.each { println it }
        } else {
            if (!objForUpdate.save()) {
                objForUpdate.errors.fieldErrors.each { println it }
                objForUpdate.errors.globalErrors.each { println it }
            } else {
                response.setSuccess()
            }
        }
        // Errors are reported the same way as in executeAdd, mapping each field error to its
        // resolved message.
        if (objForUpdate.hasErrors()) {
            response.setStatus(DSResponse.STATUS_VALIDATION_ERROR)
            response.setErrors(objForUpdate.errors.fieldErrors.collectEntries { [it.field, ApplicationHolder.application.mainContext.getMessage(it, Locale.default)] })
        }
        response.setData(objForUpdate)
        return response
    }

	/**
	 * A static HTML script block kept as a Groovy triple-quoted string, so its backslash-escaped
	 * quotes stay inside the text.
	 */
	static final String LOGIN_REQUIRED_MARKER =
//[ISC_LoginPageHTML]//\'"]]>>isc_loginRequired
'''<SCRIPT>//\'"]]>>isc_loginRequired
//
// Embed this whole script block VERBATIM into your login page to enable
// SmartClient RPC relogin.

while (!window.isc && document.domain.indexOf(".") != -1) {
    try {
	
        if (parent.isc == null) {
            document.domain = document.domain.replace(/.*?\\./, \'\');
            continue;
        } 
        break;
    } catch (e) {
        document.domain = document.domain.replace(/.*?\\./, \'\');
    }
}

var isc = top.isc ? top.isc : window.opener ? window.opener.isc : null;
if (isc) isc.RPCManager.delayCall("handleLoginRequired", [window]);
</SCRIPT>'''
}
