/*
 * Stand-in for the SmartClient server (not served): runs a request by its operation type. Values
 * to add or update are validated field by field first, through getFieldType(name, context), and a
 * request with errors is answered with them instead of being run.
 */
package com.isomorphic.datasource

class BasicDataSource extends DataSource {

    DSResponse execute(DSRequest request) {
        switch (request.operationType) {
            case 'fetch': return executeFetch(request)
            case 'remove': return executeRemove(request)
            case ['add', 'update']:
                Map errors = validateValues(request)
                if (errors) {
                    return new DSResponse(status: DSResponse.STATUS_VALIDATION_ERROR, errors: errors)
                }
                return request.operationType == 'add' ? executeAdd(request) : executeUpdate(request)
        }
        throw new IllegalArgumentException("Unknown operation type '${request.operationType}'")
    }

    // An add checks every field, an update only the values it sends; a substituted value replaces the sent one.
    protected Map validateValues(DSRequest request) {
        Map record = request.values
        Map errors = [:]
        Collection names = request.operationType == 'add' ? fieldNames : record.keySet().findAll { getField(it) }
        names.each { String name ->
            ValidationContext context = new ValidationContext(currentDataSource: this, currentRecord: record, fieldName: name)
            IType type = getFieldType(name, context)
            if (type != null) {
                Object value = type.validateValue(record[name], context)
                if (context.errors) {
                    errors[name] = context.errors*.toString()
                } else if (value != null || record.containsKey(name)) {
                    record[name] = value
                }
            }
        }
        return errors
    }

    DSResponse executeFetch(DSRequest request) { unsupported(request) }

    DSResponse executeAdd(DSRequest request) { unsupported(request) }

    DSResponse executeUpdate(DSRequest request) { unsupported(request) }

    DSResponse executeRemove(DSRequest request) { unsupported(request) }

    private DSResponse unsupported(DSRequest request) {
        throw new UnsupportedOperationException("${config.ID} has no server side for '${request.operationType}'")
    }
}
