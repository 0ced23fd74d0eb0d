/*
 * Generates SmartClient data source definitions from Grails domain classes and turns them into XML
 * files. generateDataSource maps a domain class's identifier, persistent properties and version to
 * field attribute maps through getFieldFromProperty and getPropertyType. It adds validator and
 * enum value nodes, then prints the tree as ".ds.groovy" Groovy markup, merged with any DataSource
 * nodes from the class's SmartClient config. outputDataSources later walks the source directory,
 * evaluates each ".groovy" file with StreamingMarkupBuilder and writes indented XML, copies other
 * files, and recurses into test_data. generateAppDomainInfoDS separately writes a client-only data
 * source and its test records listing enabled domain class names.
 */
package com.lordetor.grails.smartclient

import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

import org.codehaus.groovy.grails.commons.GrailsDomainClass
import org.codehaus.groovy.grails.commons.GrailsDomainClassProperty
import org.codehaus.groovy.grails.validation.ConstrainedProperty
import org.codehaus.groovy.grails.scaffolding.DomainClassPropertyComparator
import org.hibernate.FetchMode
import grails.persistence.Event

/**
 * Utilities for generating SmartClient code.
 */
public class GrailsSmartClientDataSourceUtil {

    /**
     * Writes the data source definition to dsWriter and a list of records to dsDataWriter. Neither
     * writer is closed here.
     */
    public static void generateAppDomainInfoDS(def domainClasses, Writer dsWriter, Writer dsDataWriter) {
        def builder = new NodeBuilder()
        def dsID = "_AppDomainInfo"

        def testFileName = "'shared/ds/test_data/${dsID}.data.xml'"
        def nodes = builder.DataSource(ID: dsID, clientOnly: true, testFileName: testFileName) {
            fields {
                field(name: "domainName", type: "text")
            }
        }

        nodes.print(new PrintWriter(dsWriter))

        // Reuses the same builder for a second tree, with one "_AppDomainInfo" node per domain
        // class that isSmartClientEnabled accepts.
        nodes = builder.List {
            domainClasses.findAll {GrailsSmartClientSharedUtil.isSmartClientEnabled(it)}.each { domainClass ->
                "$dsID" {
                    domainName(domainClass.name)
                }
            }
        }

        nodes.print(new PrintWriter(dsDataWriter, true))

    }

    public static void generateDataSource(GrailsDomainClass gdc, String dataSourceDir, def serverContextPath) {
        def lookupClass = gdc.getFullName()
        gdc.getMappedBy()

        // Event.allEvents holds the GORM event handler names, which are excluded together with the
        // version and id properties. The identifier and version are added back explicitly further
        // down, so each appears exactly once.
        def excludedProps = Event.allEvents.toList() << GrailsDomainClassProperty.VERSION << GrailsDomainClassProperty.IDENTITY

        def props = gdc.properties.findAll {
            !excludedProps.contains(it.name)
        }

        // The comparator is built reflectively from its first constructor with gdc as the single
        // argument, giving the same property order that scaffolding uses.
        Collections.sort(props, DomainClassPropertyComparator.constructors[0].newInstance([gdc] as Object[]))

        def serverConstructor = "spring:grailsDatasourceBean"

        def config = GrailsSmartClientSharedUtil.getSmartClientConfig(gdc)

        def dataURL = "sc/IDACall"

        def builder = new NodeBuilder()

        def nodes = builder.DataSource(ID: gdc.name, serverConstructor: serverConstructor, mappedBeanClass: lookupClass, dataURL: dataURL, "'xmlns:g'": "nativeType") {
            // The escaped dollar and quotes keep the message expression literal, so it is printed
            // into the file rather than interpolated now. For class Book, the title is
            // ${message(code:\'book.label\', default:\'Book\')}.
            title("\${message(code:\\'" + gdc.propertyName + ".label\\', default:\\'" + gdc.name + "\\')}")

            fields() {
                field(getFieldFromProperty(gdc, gdc.getIdentifier())) {
                    title("\${message(code:\\'" + gdc.propertyName + "." + gdc.getIdentifier().name + ".label\\', default:\\'" + gdc.getIdentifier().naturalName + "\\')}")
                }
                // Only persistent properties become fields; transient ones are left out of the
                // data source.
                props.findAll { it.isPersistent() }.each { property ->
                    field(getFieldFromProperty(gdc, property)) {
                        title("\${message(code:\\'" + gdc.propertyName + "." + property.name + ".label\\', default:\\'" + property.naturalName + "\\')}")
                        // This is null when the property declares no constraints, and
                        // getFieldFromProperty then treats it as required, read-only and hidden.
                        ConstrainedProperty cp = gdc.constrainedProperties[property.name]

                        // A validators element is emitted whenever requiresValidation matches,
                        // even if only constraints without a branch in generateValidators (such as
                        // size or url) apply, in which case it stays empty.
                        if(cp != null && requiresValidation(cp)) {
                            // Passing the builder makes the validator nodes attach to the field
                            // node currently being built.
                            generateValidators builder, cp
                        }
                        if (property.isEnum()) {
                            // Each enum constant becomes a value child, giving the field its
                            // allowed values.
                            valueMap() {
                                property.type.values().each {
                                    value(it)
                                }
                            }
                        }
                    }
                }
                if (gdc.getVersion() != null) {
                    field(getFieldFromProperty(gdc, gdc.getVersion()))
                }
            }
        }

        // With no config, or a config without DataSource nodes, a single file named after the
        // domain class is written.
        if (config == null || config.DataSource?.size() == 0) {
            def writer = new FileWriter(new File("$dataSourceDir/${gdc.name}.ds.groovy"))
            nodes.print(new PrintWriter(writer, true))
            writer.close()
        }
        else {
            // One file is written per configured DataSource, each merged with the same generated
            // tree. Several configs without an ID all target the domain class file name, so the
            // last one written remains.
            config.DataSource.each { dsConfig ->
                FileWriter writer = null
                if (dsConfig.attributes().ID == null) {
                    writer = new FileWriter(new File("$dataSourceDir/${gdc.name}.ds.groovy"))
                }
                else {
                    writer = new FileWriter(new File("$dataSourceDir/${dsConfig.attributes().ID}.ds.groovy"))
                }

                // merge the nodes from the config with the generated nodes
                def mergedDs = GrailsSmartClientSharedUtil.mergeNodes(nodes, dsConfig)
                mergedDs.print(new PrintWriter(writer, true))
                writer.close()
            }
        }
    }

    public static void outputDataSource(File file, String destDirPath) {

        // Only regular files whose name has a dot after the first character are handled.
        // Directories, extensionless files and names starting with a dot are skipped silently.
        if (file.isFile() && file.name.indexOf('.') > 0) {
            if (file.name.endsWith(".groovy")) {
                // Strips only the last extension, so "Book.ds.groovy" becomes "Book.ds" and is
                // written as "Book.ds.xml".
                def baseName = file.name[0..file.name.lastIndexOf('.') - 1]

                // The file's text is spliced into a bind closure and executed as Groovy code.
                // Converting the result to a String serialises the markup without indentation.
                String nodes = Eval.me("new groovy.xml.StreamingMarkupBuilder().bind{${file.getText()}}")
                def writer = new FileWriter(new File("$destDirPath/${baseName}.xml"))

                // re-serialise the generated markup with indentation
                TransformerFactory factory = TransformerFactory.newInstance()
                try {
                    factory.setAttribute("indent-number", 2)
                    Transformer transformer = factory.newTransformer()
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes")
                    transformer.setOutputProperty(OutputKeys.METHOD, "xml")
                    transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml")
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
                    transformer.transform(new StreamSource(new StringReader(nodes)), new StreamResult(writer))
                } catch (TransformerException e) {
                    writer.close()
                    throw e
                }

                writer.close()
            } else {
                // Any other file is copied as is through Ant's copy task, which by default skips a
                // destination that is newer than its source.
                new AntBuilder().copy(file: file.canonicalPath,
                               tofile: "$destDirPath/${file.name}")
            }
        }
    }

    /**
     * Converts every data source file in srcDirPath into destDirPath, then repeats the process for
     * a test_data subdirectory.
     */
    public static void outputDataSources(String srcDirPath, String destDirPath) {

        def dir = new File(srcDirPath)

        // A missing source directory only prints a message and produces no output.
        if (!dir.exists()) {
            println "No source directory for SmartClient datasources"
            return
        }

        def destDir = new File(destDirPath)

        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        // eachFile yields directories too, but outputDataSource ignores them, so subdirectories
        // other than test_data are never processed.
        dir.eachFile {file ->
            outputDataSource(file, destDirPath)
        }

        def srcTestDataDir = new File("$srcDirPath/test_data")

        if (srcTestDataDir.exists()) {

            println "Test data found, processing"

            def destTestDataDir = new File("$destDirPath/test_data")

            if (!destTestDataDir.exists()) {
                destTestDataDir.mkdir()
            }

            // The recursive call processes test_data the same way, including any test_data nested
            // inside it.
            outputDataSources(srcTestDataDir.path, destTestDataDir.path)
        }
    }

    /**
     * Adds one validator per supported applied constraint, each with an empty errorMessage
     * element. The three serverCustom validators name a method of ValidatorSupport, created with
     * lookupStyle "new".
     */
    private static void generateValidators(def builder, def cp) {
        builder.validators() {
            if (cp.hasAppliedConstraint(ConstrainedProperty.CREDIT_CARD_CONSTRAINT)) {
                "validator"(type: "serverCustom") {
                    "serverObject"(lookupStyle: "new", className: "com.lordetor.grails.smartclient.ValidatorSupport", methodName: "validateCreditCard")
                    "errorMessage" {}
                }
            }
            if (cp.hasAppliedConstraint(ConstrainedProperty.EMAIL_CONSTRAINT)) {
                "validator"(type: "serverCustom") {
                    "serverObject"(lookupStyle: "new", className: "com.lordetor.grails.smartclient.ValidatorSupport", methodName: "validateEmail")
                    "errorMessage" {}
                }
            }
            if (cp.hasAppliedConstraint(ConstrainedProperty.IN_LIST_CONSTRAINT)) {
                "validator"(type: "isOneOf") {
                    list() {
                        // In-list values are emitted as strings through toString.
                        cp.getInList().each {
                            "item"(it.toString())
                        }
                    }
                    "errorMessage" {}
                }
            }
            if (cp.hasAppliedConstraint(ConstrainedProperty.MATCHES_CONSTRAINT)) {
                "validator"(type: "regexp", expression: cp.getMatches()) {
                    "errorMessage" {}
                }
            }
            // Min and max share one range validator, typed floatRange when a scale constraint is
            // also present and integerRange otherwise. Bounds are added only when non-null, so
            // min:0 with max:10 and no scale gives type "integerRange", min "0", max "10".
            if (cp.hasAppliedConstraint(ConstrainedProperty.MIN_CONSTRAINT) ||
                    cp.hasAppliedConstraint(ConstrainedProperty.MAX_CONSTRAINT)) {
                def validatorParams = [:]
                if (cp.hasAppliedConstraint(ConstrainedProperty.SCALE_CONSTRAINT)) {
                    validatorParams.type = "floatRange"
                }
                else {
                    validatorParams.type = "integerRange"
                }
                if (cp.getMin() != null) {
                    validatorParams.min = cp.getMin().toString()
                }
                if (cp.getMax() != null) {
                    validatorParams.max = cp.getMax().toString()
                }

                "validator"(validatorParams) {
                    "errorMessage" {}
                }
            }
            // A scale constraint adds this precision validator as well, so a property with both
            // scale and min gets a floatRange and a floatPrecision validator.
            if (cp.hasAppliedConstraint(ConstrainedProperty.SCALE_CONSTRAINT)) {
                "validator"(type: "floatPrecision", precision: cp.getScale()) {
                    "errorMessage" {}
                }
            }
            if (cp.hasAppliedConstraint(ConstrainedProperty.VALIDATOR_CONSTRAINT)) {
                "validator"(type: "serverCustom") {
                    "serverObject"(lookupStyle: "new", className: "com.lordetor.grails.smartclient.ValidatorSupport", methodName: "validateCustomConstraint")
                    "errorMessage" {}
                }
            }
        }
    }

    /**
     * Returns true when any listed constraint is applied. The list is wider than the set
     * generateValidators emits nodes for.
     */
    private static def requiresValidation(ConstrainedProperty cp) {
        return cp.hasAppliedConstraint(ConstrainedProperty.CREDIT_CARD_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.EMAIL_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.RANGE_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.IN_LIST_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.URL_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.MATCHES_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.SIZE_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.MIN_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.MAX_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.MAX_SIZE_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.MIN_SIZE_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.SCALE_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.NOT_EQUAL_CONSTRAINT) ||
                cp.hasAppliedConstraint(ConstrainedProperty.VALIDATOR_CONSTRAINT)
    }

    /**
     * Builds the attribute map for one field node, starting with the name and the mapped
     * SmartClient type and adding flags from constraints and property kind.
     */
    private static def getFieldFromProperty(GrailsDomainClass domainClass, GrailsDomainClassProperty property) {
        ConstrainedProperty cp = domainClass.constrainedProperties[property.name]

        def fieldType = getPropertyType(property)
        def attributes = [name: property.name, type: fieldType]

        // With cp null, cp?.isBlank() is null and its negation is true, so unconstrained
        // properties are marked required. The identifier and version are always exempt.
        if (!cp?.isBlank() && domainClass.getIdentifier() != property && domainClass.getVersion() != property) {
            attributes.required = true
        }
        // The same null rule applies here, and identity, dateCreated and lastUpdated are always
        // read-only.
        if (!cp?.isEditable() || property.isIdentity() ||
                property.name == GrailsDomainClassProperty.DATE_CREATED ||
                property.name == GrailsDomainClassProperty.LAST_UPDATED) {
            attributes.canEdit = false
        }

        if (!cp?.isDisplay()) {
            attributes.hidden = true
        }
        if (property.isIdentity()) {
            attributes.primaryKey = true
        }

        // array properties hold multiple values
        if (property.type.isArray()) {
            attributes.multiple = true
        }

        // An empty type marks a property getPropertyType could not map. Only such properties are
        // checked for associations, and a non-association keeps the empty type.
        if (fieldType == "") {
            // associations to other domain classes are typed by the related domain class name

            if (property.manyToOne || property.oneToOne) {

                // To-one associations are typed by the referenced domain class name, with its full
                // class name as javaClass and the string form of FetchMode.SELECT.
                attributes.type = property.getReferencedDomainClass().name
                attributes.javaClass = property.getReferencedDomainClass().getFullName()
                attributes.fetchMode = FetchMode.SELECT.toString()

                // A referenced class without SmartClient generation only prints a warning; the
                // field is still emitted.
                if(!GrailsSmartClientSharedUtil.isSmartClientEnabled(property.getReferencedDomainClass())) {
                    println "---> Field type for field '${property.name}' is for the domain class '${property.getReferencedDomainClass().name}' but Data Source generation has not been enabled for this domain class."
                }
            }
            else if (property.oneToMany || property.manyToMany) {

                attributes.type = property.getReferencedDomainClass().name
                attributes.javaClass = property.getReferencedDomainClass().getFullName()
                // To-many associations are also marked multiple and detail.
                attributes.multiple = true
                attributes.detail = true
                attributes.fetchMode = FetchMode.SELECT.toString()

                if(!GrailsSmartClientSharedUtil.isSmartClientEnabled(property.getReferencedDomainClass())) {
                    println "---> Field type for field '${property.name}' is for the domain class '${property.getReferencedDomainClass().name}' but Data Source generation has not been enabled for this domain class."
                }
            }
        }

        return attributes
    }

    /**
     * The order of the tests decides the result. Boolean is checked before primitives, and
     * BigDecimal, Double and Float before the Number test, so Integer, Long and BigInteger give
     * "integer". Every primitive other than boolean, double and float also gives "integer".
     */
    private static String getPropertyType(GrailsDomainClassProperty property) {
        if (property.type == Boolean.class || property.type == Boolean.TYPE) {
            return "boolean"
        }
        if (property.type in [BigDecimal.class, Double.class, Float.class, Double.TYPE, Float.TYPE]) {
            return "float"
        }
        if (Number.isAssignableFrom(property.type) ||
                (property.type.isPrimitive() && property.type != Boolean.TYPE)) {
            return "integer"
        }
        if (property.type == String.class) {
            return "text"
        }
        if (property.type == java.util.Date.class ||
                property.type == java.sql.Date.class ||
                property.type == java.sql.Time.class ||
                property.type == Calendar.class) {
            return "date"
        }
        if (property.type == URL.class) {
            return "link"
        }
        if (property.isEnum()) {
            return "enum"
        }
        if (property.type == TimeZone.class) {
            return "text"
        }
        if (property.type == Locale.class) {
            return "text"
        }
        if (property.type == Currency.class) {
            return "text"
        }
        if (property.type == ([] as Byte[]).class || property.type == ([] as byte[]).class) {
            return "binary"
        }
        // The empty string tells getFieldFromProperty to try association handling.
        return ""

    }
}
